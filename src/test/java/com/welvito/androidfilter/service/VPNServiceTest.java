/*
 * Exercises VPNService's lifecycle under Robolectric: start, keep-alive, restart, stop, a start
 * from the system VPN settings, and restarts on revoke, network change and Private DNS. Setup
 * starts a Phone, marks VPN consent as given and registers an agent with VendorServer for a client
 * id, which start() passes to the service. Each step waits with settle and compares
 * VPNService.instance before and after, a new instance meaning the filter was restarted, then
 * assertFiltering checks that a DNS query through the tunnel is answered.
 */
package com.welvito.androidfilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.google.gson.JsonParser;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;
import com.welvito.androidfilter.util.vpnservice.ServiceCommand;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import standin.AppRunner;
import standin.Phone;
import standin.ShadowVpnBuilder;

/** VPNService's upkeep against the vendor stand-in, with the VPN consent already given. */
@RunWith(AppRunner.class)
public class VPNServiceTest {
    private Phone phone;
    private String clientId;

    @Before
    public void registeredPhoneWithConsent() throws Exception {
        phone = Phone.start();
        // A null prepare result means consent was given, so the service can establish its tunnel
        // without an activity.
        ShadowVpnService.setPrepareResult(null);
        HttpRequest register = HttpRequest.newBuilder(URI.create("https://api.agent-service.example/v1/user_agents/register"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"user_agent\":{},\"secret_key\":\"SITEKEY1201CORPEXAMPLE01\"}")).build();
        String body = HttpClient.newHttpClient().send(register, HttpResponse.BodyHandlers.ofString()).body();
        // Kept in a field only, not in Preferences; the system-settings test relies on that to see
        // its first start fail.
        clientId = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
    }

    private void start() {
        VPNService.startService(phone.app, new IPPortPair(System.getProperty("androidfilter.dns1"), 53, false),
                new IPPortPair(System.getProperty("androidfilter.dns2"), 53, false), clientId, true, false, PreferredProtocol.ADAPTIVE);
        // Gives the service time to establish the tunnel before any assertion.
        phone.settle(500);
    }

    /** The filter runs and answers in the tunnel. */
    private void assertFiltering() throws Exception {
        assertTrue(Util.isServiceRunning(phone.app, VPNService.class));
        assertEquals("93.184.216.34", phone.dns("www.example.com", "A", false).answerSection.get(0).payloadData.toString());
    }

    /** Tells every registered network callback, as the system does. */
    private void system(Consumer<ConnectivityManager.NetworkCallback> event) {
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Copied first so callbacks registered or removed while the events run do not disturb the
        // loop.
        new ArrayList<>(shadowOf(cm).getNetworkCallbacks()).forEach(event);
    }

    @Test
    public void startKeepAliveRestartAndStop() throws Exception {
        start();
        assertFiltering();
        VPNService running = VPNService.instance;
        // Keep-alive must leave both this tunnel object and the service instance unchanged.
        Object tunnel = ShadowVpnBuilder.farEnd;

        phone.app.startService(new Intent(phone.app, VPNService.class).setAction(VPNService.START_ACTION_KEEP_ALIVE));
        phone.settle(500);
        assertSame(running, VPNService.instance);
        assertSame(tunnel, ShadowVpnBuilder.farEnd);
        assertFiltering();

        // restartService replaces the instance, so the old reference is compared with the new one
        // after a longer settle.
        running.restartService();
        phone.settle(1000);
        assertNotSame(running, VPNService.instance);
        assertFiltering();

        VPNService.sendCommand(phone.app, ServiceCommand.STOP_SERVICE);
        phone.settle(500);
        assertFalse(Util.isServiceRunning(phone.app, VPNService.class));
    }

    @Test
    public void startFromTheSystemVpnSettingsNeedsAStoredClientId() throws Exception {
        // The action the system sends when the VPN is turned on from settings; with no client id
        // in Preferences the service must not stay running.
        Intent fromSettings = new Intent("android.net.VpnService").setClass(phone.app, VPNService.class);
        phone.app.startService(fromSettings);
        phone.settle(500);
        assertFalse(Util.isServiceRunning(phone.app, VPNService.class));

        Preferences.setClientID(phone.app, clientId);
        phone.app.startService(fromSettings);
        phone.settle(500);
        assertFiltering();
    }

    @Test
    public void revokeNetworkChangeAndPrivateDnsToggleRestartTheFilter() throws Exception {
        start();
        VPNService before = VPNService.instance;
        // Called directly as the system would on revoking the VPN; the service must come back as a
        // new instance.
        before.onRevoke();
        phone.settle(500);
        assertNotSame(before, VPNService.instance);
        assertFiltering();

        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        before = VPNService.instance;
        // An active network of TYPE_VPN is the service's own tunnel, so onAvailable for it must
        // not restart the filter.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true));
        system(callback -> callback.onAvailable(cm.getActiveNetwork()));
        phone.settle(1000);
        assertSame("its own VPN is no network change", before, VPNService.instance);

        // Switching to TYPE_WIFI is a real change, so the same callback now restarts the filter.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        system(callback -> callback.onAvailable(cm.getActiveNetwork()));
        phone.settle(1000);
        assertNotSame(before, VPNService.instance);
        assertFiltering();

        before = VPNService.instance;
        // Link properties with Private DNS on, delivered through onLinkPropertiesChanged, also
        // restart it.
        LinkProperties privateDns = new LinkProperties();
        privateDns.setUsePrivateDns(true);
        shadow.setLinkProperties(cm.getActiveNetwork(), privateDns);
        system(callback -> callback.onLinkPropertiesChanged(cm.getActiveNetwork(), privateDns));
        phone.settle(1000);
        assertNotSame(before, VPNService.instance);
        assertFiltering();
    }
}
