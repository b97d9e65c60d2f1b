/*
 * Checks three rules under Robolectric: the daily PINs from Util.getCurrentPins against a
 * reference computed here, how Util.validateInput parses resolver addresses, and how
 * Preferences.getLocalDomains joins the server's and the user's local domains.
 */
package com.welvito.androidfilter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvito.androidfilter.util.preferences.Preferences;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppRunner;

@RunWith(AppRunner.class)
public class UtilTest {
    /**
     * Milliseconds per day; epoch milliseconds divided by it give the UTC day number.
     */
    private static final long DAY = 86_400_000L;

    /** The documented rule: HMAC-SHA256 keyed by the site id over the UTC day number, six digits. */
    private static String pinOfDay(int siteId, long day) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the site id's four big-endian bytes, for 1201 that is 00 00 04 B1; the
        // message is the day number's eight bytes.
        mac.init(new SecretKeySpec(ByteBuffer.allocate(4).putInt(siteId).array(), "HmacSHA256"));
        // The first four bytes of the MAC with the sign bit cleared, then reduced modulo 1000000
        // and zero-padded to six digits.
        int n = ByteBuffer.wrap(mac.doFinal(ByteBuffer.allocate(8).putLong(day).array())).getInt() & 0x7FFFFFFF;
        return String.format(Locale.ROOT, "%06d", n % 1000000);
    }

    @Test
    public void pinsAreTheSitesPinsOfTodayAndYesterdayByUtcDay() throws Exception {
        long day;
        Set<String> pins;
        do { // taken again if the call straddled midnight
            day = System.currentTimeMillis() / DAY;
            pins = Util.getCurrentPins(1201);
        } while (System.currentTimeMillis() / DAY != day);

        // So at 00:00 UTC today's PIN becomes yesterday's, still valid for one more day.
        assertEquals(Set.of(pinOfDay(1201, day), pinOfDay(1201, day - 1)), pins);
        for (String pin : pins)
            assertTrue(pin, pin.matches("\\d{6}"));
    }

    @Test
    public void validateInputTakesLiteralAddressesOfTheFamilyWithAValidPort() {
        // Read from the asserts: surrounding spaces are trimmed, a port after a colon (inside
        // brackets for IPv6) replaces the default 53, and ports 0 and 65536 are refused.
        assertEquals(new IPPortPair("1.2.3.4", 53, false), Util.validateInput(" 1.2.3.4 ", false, false, 53));
        assertEquals(new IPPortPair("1.2.3.4", 5353, false), Util.validateInput("1.2.3.4:5353", false, false, 53));
        assertEquals(new IPPortPair("2001:db8::1", 853, true), Util.validateInput("[2001:db8::1]:853", true, false, 53));
        assertEquals(new IPPortPair("2001:db8::1", 53, true), Util.validateInput("2001:db8::1", true, false, 53));

        // With the IPv6 flag false, names, out-of-range octets, blanks, null and IPv6 literals all
        // give null; with it true, IPv4 literals, bracketed or IPv4-mapped, give null.
        for (String bad : new String[] {"300.1.2.3", "1.2.3.4:0", "1.2.3.4:65536", "dns.example", " ", null,
                "2001:db8::1"})
            assertNull(bad, Util.validateInput(bad, false, true, 53));
        for (String bad : new String[] {"1.2.3.4", "[1.2.3.4]:53", "::ffff:1.2.3.4", "[2001:db8::1]:0"})
            assertNull(bad, Util.validateInput(bad, true, true, 53));
    }

    @Test
    public void localDomainsJoinTheServersAndTheUsersSets() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing stored yet gives an empty set, not null; corp.example, in both sets, appears
        // once in the join.
        assertEquals(Set.of(), Preferences.getLocalDomains(context));
        Preferences.setLocalDomains(context, Set.of("corp.example"));
        Preferences.setLocalUserDomains(context, Set.of("home.lan", "corp.example"));
        assertEquals(Set.of("corp.example", "home.lan"), Preferences.getLocalDomains(context));
    }
}
