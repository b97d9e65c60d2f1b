package com.welvito.androidfilter.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    private static final String NOTIFICATION_CHANNEL_ID = "filter_status";
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    private static final Pattern IPV4_WITH_PORT = Pattern.compile("([^:]+)(?::(\\d{1,5}))?");
    private static final Pattern IPV6_WITH_PORT = Pattern.compile("\\[([0-9a-fA-F:.]+)](?::(\\d{1,5}))?|([0-9a-fA-F:.]*:[0-9a-fA-F:.]*)");

    /**
     * The six-digit PINs that open the PIN prompt now: the site's PIN of the current UTC day and of the day before,
     * so a PIN does not die at midnight. Each is an HMAC-SHA256, keyed by the site id, of the day number.
     */
    public static Set<String> getCurrentPins(int siteId) {
        long today = System.currentTimeMillis() / DAY_MILLIS;
        Set<String> pins = new HashSet<>();
        pins.add(pinOfDay(siteId, today));
        pins.add(pinOfDay(siteId, today - 1));
        return pins;
    }

    private static String pinOfDay(int siteId, long day) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ByteBuffer.allocate(4).putInt(siteId).array(), "HmacSHA256"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(day).array());
            return String.format(Locale.ROOT, "%06d", (ByteBuffer.wrap(hash).getInt() & 0x7FFFFFFF) % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A random UUID made on first use and kept in the preferences.
     */
    public static UUID getDeviceUUID(Context context) {
        String uuid = Preferences.getDeviceUUID(context);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Preferences.setDeviceUUID(context, uuid);
        }
        return UUID.fromString(uuid);
    }

    /**
     * Parses "address" or "address:port" ("[address]:port" for IPv6) of the given family. Returns null for blank
     * input, anything that is not a literal address of that family, or a port outside 1..65535.
     */
    public static IPPortPair validateInput(String input, boolean ipv6, boolean allowEmpty, int defaultPort) {
        if (input == null || input.trim().isEmpty())
            return null;
        Matcher matcher = (ipv6 ? IPV6_WITH_PORT : IPV4_WITH_PORT).matcher(input.trim());
        if (!matcher.matches())
            return null;
        String address = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
        int port = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : defaultPort;
        if (port < 1 || port > 65535 || !(ipv6 ? isIPv6Literal(address) : isIPv4Literal(address)))
            return null;
        return new IPPortPair(address, port, ipv6);
    }

    private static boolean isIPv4Literal(String address) {
        Matcher matcher = IPV4.matcher(address);
        if (!matcher.matches())
            return false;
        for (int i = 1; i <= 4; i++)
            if (Integer.parseInt(matcher.group(i)) > 255)
                return false;
        return true;
    }

    private static boolean isIPv6Literal(String address) {
        try {
            // With a colon in it, the text is parsed as a literal and never looked up.
            return address.contains(":") && InetAddress.getByName(address) instanceof Inet6Address;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Creates the channel of the service's notification (API 26+) and returns its id.
     */
    public static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    public static boolean isPrivateDNSActive(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        return linkProperties != null && linkProperties.isPrivateDnsActive();
    }

    /**
     * A random unique-local IPv6 address (fd00::/8).
     */
    public static String randomLocalIPv6Address() {
        SecureRandom random = new SecureRandom();
        StringBuilder address = new StringBuilder(String.format("fd%02x", random.nextInt(0x100)));
        for (int i = 0; i < 7; i++)
            address.append(String.format(":%x", random.nextInt(0x10000)));
        return address.toString();
    }
}
