/*
 * Exercises the registration screen through Phone and checks what gets stored and shown. Each test
 * starts at the form once the battery notice is dismissed, fills fields, taps register and grants
 * the account permissions. until settles the phone in 100 ms steps, for up to ten seconds, while a
 * condition is false; answer waits for the toast that replaces the request notice. The tests cover
 * typed keys, an answer arriving after rotation, hostname fallbacks, an MDM key, errors and
 * auto-registration.
 */
package com.welvito.androidfilter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;

import com.welvito.androidfilter.dialog.AgreementDialog;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import standin.AppRunner;
import standin.Phone;
import standin.VendorServer;

@RunWith(AppRunner.class)
public class RegisterFragmentTest {
    /**
     * A valid key for site 1202, which has the GDPR flag and the local domain lan.example.
     */
    private static final String KEY_1202 = "SITEKEY1202LANEXAMPLE002";

    private static Phone registrationScreen() {
        Phone phone = Phone.start();
        phone.dialogButton(true); // the battery notice
        return phone;
    }

    private static void grantAccounts(Phone phone) {
        phone.permission(true, Manifest.permission.GET_ACCOUNTS);
        phone.permission(true, Manifest.permission.READ_CONTACTS);
    }

    /** Lets the phone run until the condition holds (a first HTTPS handshake may take a few seconds). */
    private static void until(Phone phone, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            phone.settle(100);
    }

    /** The toast that answers the registration request. */
    private static String answer(Phone phone) {
        // While the request is out, the latest toast reads 'Requesting client ID ...', so any
        // other text is the answer.
        until(phone, () -> !ShadowToast.getTextOfLatestToast().equals("Requesting client ID ..."));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void typedKeyRegistersStoresAndShowsMainScreen() {
        Phone phone = registrationScreen();
        Context app = phone.app;
        assertTrue(phone.dialog() instanceof AgreementDialog);
        // Back does not dismiss the agreement; only confirming closes it.
        phone.back(); // it cannot be cancelled
        assertTrue(phone.dialog() instanceof AgreementDialog);
        phone.tap("agreement_dialog_confirm");
        assertTrue(phone.dialog() == null);
        phone.tap("howToFindKey");
        // Phone lists started intents among its screen lines, and this one is the page the help
        // link opens.
        assertTrue(phone.screen().contains("-- opened: android.intent.action.VIEW https://app.vendor.example/deployments/user-agents/install"));

        phone.type("field_site_key", KEY_1202);
        phone.type("field_hostname", "my-phone");
        // Spaces and leading or trailing dots are stripped, giving home.lan and office.example,
        // and the site's own lan.example is kept alongside them.
        phone.type("field_local_domains", " home.lan, .office.example.");
        phone.tap("register");
        grantAccounts(phone);
        until(phone, () -> Preferences.getUserId(app) != null); // only the agent-info sync stores it

        assertNotNull(Preferences.getUserId(app));
        assertNotNull(Preferences.getClientIDOrNull(app));
        assertEquals(1202, Preferences.getSiteID(app));
        // Site 1202 carries the GDPR flag.
        assertTrue(Preferences.getGdprFlag(app));
        assertEquals("my-phone", Preferences.getHostname(app));
        assertEquals(KEY_1202, Preferences.getSiteKey(app));
        assertEquals(Set.of("lan.example", "home.lan", "office.example"), Preferences.getLocalDomains(app));
        assertTrue(phone.screen().contains("DNS Filter is Off"));
    }

    @Test
    public void answerAfterTheScreenIsGoneStillRegisters() {
        Phone phone = registrationScreen();
        phone.type("field_site_key", KEY_1202);
        phone.type("field_hostname", "my-phone");
        // The empty entries make this first list invalid, as in the last test, so register is
        // clicked again after the field is corrected.
        phone.type("field_local_domains", "home.lan,,");
        phone.tap("register");
        grantAccounts(phone);
        phone.type("field_local_domains", "home.lan");
        // Clicked on the view directly instead of through tap, and rotated at once.
        phone.view("register").performClick();
        phone.rotate(); // the screen that asked is gone before the answer comes
        until(phone, () -> Preferences.getUserId(phone.app) != null);
        // The corrected domains plus lan.example are stored, so the answer was applied even though
        // its screen had been recreated.
        assertEquals(Set.of("lan.example", "home.lan"), Preferences.getLocalDomains(phone.app));
    }

    @Test
    public void emptyHostnameTakesTheDeviceIdentifier() {
        // The serial is set before start, so an empty hostname field can fall back to it.
        ShadowBuild.setSerial("SERIAL4711");
        Phone phone = registrationScreen();
        phone.type("field_site_key", KEY_1202);
        phone.tap("register");
        // With READ_PHONE_STATE denied, registration stops; once it is granted, register is tapped
        // again.
        phone.permission(false, Manifest.permission.READ_PHONE_STATE);
        assertTrue(phone.screen().contains("-- permission request: android.permission.READ_PHONE_STATE")); // asked again
        phone.permission(true, Manifest.permission.READ_PHONE_STATE);
        phone.tap("register");
        grantAccounts(phone);
        until(phone, () -> Preferences.isClientIDSet(phone.app));
        assertEquals("SERIAL4711", Preferences.getHostname(phone.app));
        assertTrue(phone.screen().contains("DNS Filter is Off"));
    }

    @Test
    public void mdmKeyRegistersOnResumeWithoutTyping() {
        // ANDROID_ID is set before start; with an MDM key and no typed hostname, it becomes the
        // hostname.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Phone phone = Phone.start();
        // Supplies siteKey through Phone's MDM hook while the notice is still up; no field is
        // typed.
        phone.mdm("siteKey", KEY_1202);
        phone.dialogButton(true); // the battery notice closes, the registration screen resumes
        until(phone, () -> Preferences.isClientIDSet(phone.app));
        assertEquals(1202, Preferences.getSiteID(phone.app));
        assertEquals("9774d56d682e549c", Preferences.getHostname(phone.app));
        assertTrue(phone.screen().contains("DNS Filter is Off"));
    }

    @Test
    public void errorsShowTheirMessagesThenALongTapAutoRegisters() throws Exception {
        Phone phone = registrationScreen();
        // A key of the wrong length is rejected with a toast before any permission is asked.
        phone.type("field_site_key", "SITEKEY1201");
        phone.tap("register");
        assertEquals("The sitekey is invalid", ShadowToast.getTextOfLatestToast());

        phone.type("field_site_key", "SITEKEY0000UNKNOWN000000");
        phone.type("field_hostname", "my-phone");
        // The empty entry between the commas makes the list invalid, even though the key passes
        // the format check.
        phone.type("field_local_domains", "corp.example,,lan.example");
        phone.tap("register");
        grantAccounts(phone);
        assertEquals("The local domains are invalid", ShadowToast.getTextOfLatestToast());

        phone.type("field_local_domains", "corp.example");
        phone.tap("register");
        // The server's JSON error body is shown verbatim after the prefix.
        assertEquals("ClientID request failed: {\"error\":true,\"message\":\"Invalid site key\"}", answer(phone));

        Path data = VendorServer.dataFile;
        // The site data is swapped for a copy with the status changed, and finally restores it so
        // the last step and later tests see the original.
        VendorServer.dataFile = Files.writeString(Files.createTempFile("sites", ".json"),
                Files.readString(data).replace("\"allowed\"", "\"expired\""));
        try {
            // An empty key with a long tap asks for auto-registration.
            phone.type("field_site_key", "");
            phone.longTap("register");
            assertEquals("ClientID request failed: Auto-registration has expired for this site", answer(phone));
            VendorServer.dataFile = Path.of("/nonexistent/sites.json"); // the stand-in drops the connection unanswered
            phone.longTap("register");
            // With the connection dropped, the toast names the I/O error in parentheses instead of
            // a server message.
            assertTrue(answer(phone).startsWith("ClientID request failed (unexpected end of stream"));
        } finally {
            VendorServer.dataFile = data;
        }
        // None of the failures stored a client ID.
        assertFalse(Preferences.isClientIDSet(phone.app));
        // With the original data back, auto-registration succeeds for site 1201.
        phone.longTap("register");
        until(phone, () -> Preferences.isClientIDSet(phone.app));
        assertEquals(1201, Preferences.getSiteID(phone.app)); // the site that allows auto-registering
        assertTrue(phone.screen().contains("DNS Filter is Off"));
    }
}
