// Part of the Robolectric host (stand-in for the phone's VPN, see README).
package standin;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's VpnService shadow, plus protect(DatagramSocket), which it lacks. Sockets need no protection here:
 * no route leads into the stand-in tunnel.
 */
@Implements(VpnService.class)
public class ShadowVpnService extends org.robolectric.shadows.ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
