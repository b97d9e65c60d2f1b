// Part of the Robolectric host (stand-in for the phone's VPN device, see README).
package standin;

import android.net.VpnService;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;

/**
 * VpnService.Builder under Robolectric: the String overloads take literal addresses (Robolectric's need an Android-only
 * parser), and establish() returns a tunnel: one end of a connected pair of loopback datagram sockets, which carries one
 * raw IP packet per datagram. The other end, {@link #farEnd}, is the device's side: what a run writes there enters the
 * tunnel, and the app's answers come out of it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The device's end of the tunnel last established. */
    public static volatile DatagramChannel farEnd;
    /** The app's end, held here: a channel that nothing holds is closed by the JVM's cleaner. */
    private static volatile DatagramChannel appEnd;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    /** Routes and DNS servers on loopback, where this machine's vendor stand-in lives, are left out: a VPN refuses them. */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        InetAddress route = InetAddress.getByName(address);
        return route.isLoopbackAddress() ? realBuilder : realBuilder.addRoute(route, prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        InetAddress server = InetAddress.getByName(address);
        return server.isLoopbackAddress() ? realBuilder : realBuilder.addDnsServer(server);
    }

    /** Like the real one, refuses a package that is not installed (the real one asks a system service Robolectric lacks). */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        DatagramChannel tunnel = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        DatagramChannel device = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        tunnel.connect(device.getLocalAddress());
        device.connect(tunnel.getLocalAddress());
        farEnd = device;
        appEnd = tunnel;
        // The socket's file descriptor, wrapped like a TUN device's (needs --add-opens java.base/sun.nio.ch)
        Method getFD = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
        getFD.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(tunnel));
    }
}
