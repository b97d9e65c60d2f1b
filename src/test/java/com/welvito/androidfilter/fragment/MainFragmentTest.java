/*
 * Drives the main screen through Phone after registering on the screen itself. registered
 * dismisses the battery notice, registers with the key for site 1201, grants the account
 * permissions and waits for the main screen; filtering then starts the filter with VPN consent.
 * The tests cover starting and stopping, where a stop needs a pin, and the custom DNS dialog
 * behind a long tap and a pin, whose effect on VPNService is read by reflection. They also cover
 * deregistering.
 */
package com.welvito.androidfilter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.welvito.androidfilter.activity.PinActivity;
import com.welvito.androidfilter.dialog.AgreementDialog;
import com.welvito.androidfilter.dialog.CustomDNSDialog;
import com.welvito.androidfilter.service.PreferredProtocol;
import com.welvito.androidfilter.service.VPNService;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.proxy.ProxyLauncher;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;

import standin.AppRunner;
import standin.Phone;
import standin.VendorServer;

@RunWith(AppRunner.class)
public class MainFragmentTest {
    /** Registers through the screen. */
    private static Phone registered() {
        Phone phone = Phone.start();
        phone.dialogButton(true); // the battery notice
        phone.type("field_site_key", "SITEKEY1201CORPEXAMPLE01");
        phone.type("field_hostname", "my-phone");
        phone.tap("register");
        phone.permission(true, Manifest.permission.GET_ACCOUNTS);
        phone.permission(true, Manifest.permission.READ_CONTACTS);
        // Registration finishes asynchronously; up to 100 settles of 100 ms give it about ten
        // seconds before the phone is returned anyway.
        for (int i = 0; i < 100 && !phone.screen().contains("DNS Filter is Off"); i++)
            phone.settle(100);
        return phone;
    }

    /** Registers and starts the filter, granting the VPN consent. */
    private static Phone filtering() {
        Phone phone = registered();
        phone.tap("start_stop_button");
        phone.vpn(true);
        return phone;
    }

    private static void enterPin(Phone phone) {
        assertTrue(phone.top() instanceof PinActivity);
        // Any current pin is accepted, and Phone supplies them.
        phone.type("pin_dialog_pin", phone.pins().iterator().next());
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // A Class argument means a static field, read with a null receiver; otherwise the field is
        // declared on the object's runtime class, so inherited fields are not found.
        Field field = (object instanceof Class ? (Class<?>) object : object.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object instanceof Class ? null : object);
    }

    @Test
    public void startAsksVpnConsentAndStopNeedsThePin() throws Exception {
        Phone phone = registered();

        phone.tap("start_stop_button");
        assertTrue(phone.screen().contains("-- VPN connection request"));
        // Refusing consent leaves the filter off, and a second tap asks again.
        phone.vpn(false);
        assertTrue(phone.screen().contains("DNS Filter is Off"));
        phone.tap("start_stop_button");
        phone.vpn(true);
        assertTrue(phone.screen().contains("DNS Filter is On"));
        assertEquals("93.184.216.34", phone.dns("www.example.com", "A", false).answerSection.get(0).payloadData.toString());

        phone.tap("start_stop_button");
        assertTrue(phone.top() instanceof PinActivity);
        // Cancelling the pin leaves the filter running.
        phone.tap("pin_dialog_cancel");
        assertTrue(phone.screen().contains("DNS Filter is On"));
        phone.tap("start_stop_button");
        enterPin(phone);
        assertTrue(phone.screen().contains("DNS Filter is Off"));
    }

    @Test
    public void customDnsBehindThePinRestartsTheFilterWithTheChoice() throws Exception {
        Phone phone = filtering();
        // A long tap opens the custom DNS dialog, but only after the pin.
        phone.longTap("start_stop_button");
        enterPin(phone);
        assertTrue(phone.dialog() instanceof CustomDNSDialog);
        phone.type("dns1", "127.0.0.2");
        phone.type("dns2", "127.0.0.1:53");
        phone.tap("custom_dns_use_tls");
        // Tapping the reassign option flips it from the dialog's initial true, so the service sees
        // false.
        phone.tap("custom_dns_reassign_address");
        phone.tap("done");

        ProxyLauncher launcher = (ProxyLauncher) field(VPNService.instance, "proxyLauncher");
        // dns1 was typed without a port and dns2 with :53; both end up on port 53.
        assertEquals(List.of(new IPPortPair("127.0.0.2", 53, false), new IPPortPair("127.0.0.1", 53, false)), launcher.getUpstreamServers());
        assertEquals(PreferredProtocol.TLS, launcher.getProtocol());
        assertEquals(false, field(VPNService.instance, "reassignCurrentInterfaceAddress"));
        assertTrue(phone.screen().contains("DNS Filter is On"));
        // The restarted filter still answers with NO_ERROR.
        assertEquals(DnsMessage.RESPONSE_CODE.NO_ERROR, phone.dns("www.example.com", "A", false).responseCode);
    }

    @Test
    public void deregisterBehindThePinStopsUninstallsAndShowsRegistration() throws Exception {
        Phone phone = filtering();
        String clientId = Preferences.getClientID(phone.app);
        // The map object itself is kept, so its later removals show up in the checks below.
        Map<?, ?> agents = (Map<?, ?>) field(VendorServer.class, "agents");
        assertTrue(agents.containsKey(clientId));

        phone.tap("button_deregister");
        enterPin(phone);
        // Settles in 100 ms steps for up to about ten seconds until the agent is gone.
        for (int i = 0; i < 100 && agents.containsKey(clientId); i++) // the uninstall is fire-and-forget
            phone.settle(100);
        assertFalse(agents.containsKey(clientId));
        assertFalse(Preferences.isClientIDSet(phone.app));
        assertFalse(Util.isServiceRunning(phone.app, VPNService.class));
        assertTrue(phone.dialog() instanceof AgreementDialog);
        // The registration form's site key field is back on screen.
        assertTrue(phone.screen().contains("[field_site_key]"));
    }
}
