// Stand-in for the phone under Robolectric (see README): it does the device's part, which Robolectric only records.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welvito.androidfilter.activity.MainActivity;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsmessage.Question;
import org.minidns.record.Record;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import vpn.TunnelUtils;

/**
 * Brings up each activity the app starts (the newest on top) and returns results to the one that asked, answers the
 * VPN consent screen and permission requests, runs each service the app starts and destroys it when it stops,
 * keeps the running-services list true, delivers broadcasts and fires alarms, and writes DNS queries into the tunnel.
 */
public class Phone {
    /** What VpnService.prepare hands out until the user grants the consent: the system's consent screen. */
    public static final Intent VPN_CONSENT = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Bundle restrictions = new Bundle();
    private final Map<String, Integer> permissionAnswers = new HashMap<>();
    private Activity consentAskedBy;
    private Intent consentIntent;
    private String lastToast;
    private int toastsSeen;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private Intent opened;
    private int startId;

    /** Starts the vendor stand-in and the app's launcher activity. */
    public static Phone start() {
        VendorServer.start();
        ShadowVpnService.setPrepareResult(VPN_CONSENT);
        Phone phone = new Phone();
        phone.launch(new Intent(phone.app, MainActivity.class));
        phone.settle(300);
        return phone;
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The top activity's open dialog, if any. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
                context = ((android.content.ContextWrapper) context).getBaseContext();
            if (shown.get(i).isShowing() && context == top())
                return shown.get(i);
        }
        return null;
    }

    public <T extends View> T view(String id) {
        int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        View view = dialog() != null ? dialog().findViewById(resId) : null;
        if (view == null && top() != null)
            view = top().findViewById(resId);
        if (view == null)
            throw new IllegalArgumentException("No view " + id + " on the screen");
        @SuppressWarnings("unchecked") T found = (T) view;
        return found;
    }

    public void type(String id, String text) {
        this.<EditText>view(id).setText(text);
        settle(200);
    }

    public void tap(String id) {
        view(id).performClick();
        settle(500);
    }

    public void longTap(String id) {
        view(id).performLongClick();
        settle(500);
    }

    public void back() {
        if (dialog() != null)
            dialog().onBackPressed();
        else
            top().onBackPressed();
        settle(200);
    }

    /** Turns the phone: the top activity is recreated, as on any configuration change. */
    public void rotate() {
        activities.get(activities.size() - 1).recreate();
        settle(200);
    }

    /** Taps a button of the open alert dialog. */
    public void dialogButton(boolean positive) {
        int which = positive ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE;
        Dialog dialog = dialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle(200);
    }

    /** The user's answer on the VPN consent screen. */
    public void vpn(boolean grant) {
        if (consentIntent == null)
            throw new IllegalStateException("The VPN consent screen is not shown");
        if (grant)
            ShadowVpnService.setPrepareResult(null);
        shadowOf(consentAskedBy).receiveResult(consentIntent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        consentIntent = null;
        consentAskedBy = null;
        settle(500);
    }

    /** The user's answer to a permission of the open request; the app hears once every permission asked has one. */
    public void permission(boolean grant, String name) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (grant)
            shadowOf(app).grantPermissions(name);
        else
            shadowOf(app).denyPermissions(name);
        permissionAnswers.put(name, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            Integer answer = permissionAnswers.get(request.requestedPermissions[i]);
            if (answer == null)
                return;
            results[i] = answer;
        }
        permissionAnswers.clear();
        answeredRequest = request;
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(500);
    }

    /** An app restriction set by the device's management (MDM). */
    public void mdm(String key, String value) {
        // Each entry's type comes from the value's text: "true" and "false" become booleans and
        // anything else a string. A real MDM sets each entry with the type that the app's
        // restrictions schema declares.
        if (value.equals("true") || value.equals("false"))
            restrictions.putBoolean(key, Boolean.parseBoolean(value));
        else
            restrictions.putString(key, value);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    /** Fires the alarm set for this action, or else sends the broadcast to the app's receivers. */
    public void broadcast(String action) throws ReflectiveOperationException {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            // Android would deliver the alarm's PendingIntent at its trigger time. Here the alarm
            // fires at once, whatever its time, and stays scheduled in the shadow. Its receiver is
            // a fresh instance whose onReceive runs on the calling thread.
            if (intent != null && action.equals(intent.getAction()) && intent.getComponent() != null) {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
                settle(500);
                return;
            }
        }
        app.sendBroadcast(new Intent(action));
        settle(500);
    }

    /** Writes a DNS query into the tunnel, as an app of the phone would, and returns the answer, or null. */
    public DnsMessage dns(String name, String type, boolean ipv6) throws Exception {
        DatagramChannel tunnel = ShadowVpnBuilder.farEnd;
        if (tunnel == null)
            throw new IllegalStateException("No VPN is established");
        int id = (int) (Math.random() * 65535);
        byte[] query = new Question(name, Record.TYPE.valueOf(type)).asMessageBuilder().setId(id).setRecursionDesired(true).build().toArray();
        // The packets use these fixed addresses, not the ones the app gave the VPN builder as an
        // app on a phone would.
        InetAddress device = InetAddress.getByName(ipv6 ? "fd00::2" : "192.168.0.134");
        InetAddress server = InetAddress.getByName(ipv6 ? "fd00::1" : System.getProperty("androidfilter.dns1", "203.0.113.36"));
        tunnel.write(ByteBuffer.wrap(TunnelUtils.INSTANCE.udpPacket(device, server, 40000 + id % 20000, 53, query)));
        tunnel.configureBlocking(false);
        ByteBuffer packet = ByteBuffer.allocate(65535);
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; step(20)) {
            packet.clear();
            if (tunnel.read(packet) <= 0)
                continue;
            int header = (packet.get(0) >> 4) == 4 ? 20 : 40;
            DnsMessage answer = new DnsMessage(java.util.Arrays.copyOfRange(packet.array(), header + 8, packet.position()));
            if (answer.id == id) {
                settle(200);
                return answer;
            }
        }
        return null;
    }

    /** The PINs the site's admin reads for the stored site. */
    public Set<String> pins() {
        return Util.getCurrentPins(Preferences.getSiteID(app));
    }

    /** Lets the app's threads and the main looper run for about this long (the main looper's clock keeps pace). */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step(20);
        } while (System.currentTimeMillis() < end);
    }

    private void step(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true)
                launch(intent);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true)
                runService(intent);
            // Only a stopSelf is noticed here. A service stopped with stopService stays in
            // services and in the running list, whereas Android would destroy it.
            for (Map.Entry<String, ServiceController<? extends Service>> service : new ArrayList<>(services.entrySet())) {
                if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                    services.remove(service.getKey());
                    service.getValue().destroy();
                    listRunning();
                    changed = true;
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().isFinishing()) {
                    boolean wasTop = i == activities.size() - 1;
                    activities.remove(i);
                    controller.pause().stop().destroy();
                    if (wasTop && !activities.isEmpty())
                        activities.get(activities.size() - 1).restart().resume();
                    changed = true;
                }
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            lastToast = ShadowToast.getTextOfLatestToast();
        }
    }

    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        // On Android this intent starts the system's consent activity. Here nothing starts, and
        // the activity that asked gets its result only when vpn() is called.
        if (component != null && component.equals(VPN_CONSENT.getComponent())) {
            consentAskedBy = top();
            consentIntent = intent;
            return;
        }
        // Android would resolve this intent and start a matching activity, even one of this app
        // when no component is set. Here the intent is only kept in opened, which screen() prints
        // once and then drops.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            opened = intent;
            return;
        }
        try {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!activities.isEmpty())
                activities.get(activities.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            activities.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) { // the system destroyed it when it stopped
            controller.destroy();
            controller = null;
        }
        try {
            if (controller == null) {
                @SuppressWarnings("unchecked") Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        listRunning();
    }

    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String service : services.keySet()) {
            // Each entry carries only the component. The pid, the started flag and the other
            // fields stay at their defaults, unlike the entries of Android's own list.
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** What the screen shows: the top activity's texts, hints and buttons, the open dialog, the last toast. */
    public String screen() {
        StringBuilder screen = new StringBuilder("== " + (top() == null ? "(home screen)" : top().getClass().getSimpleName()) + " ==\n");
        if (top() != null)
            describe(top().getWindow().getDecorView(), screen);
        if (consentIntent != null)
            screen.append("-- VPN connection request: allow this app to set up a VPN? (vpn grant | vpn deny)\n");
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        if (request != null && request != answeredRequest)
            screen.append("-- permission request: ").append(String.join(", ", request.requestedPermissions)).append(" (permission grant|deny <name>)\n");
        if (opened != null)
            screen.append("-- opened: ").append(opened.getAction()).append(' ').append(opened.getData()).append('\n');
        opened = null;
        if (dialog() != null) {
            screen.append("-- dialog --\n");
            describe(dialog().getWindow().getDecorView(), screen);
        }
        if (lastToast != null)
            screen.append("-- toast: ").append(lastToast).append('\n');
        lastToast = null;
        return screen.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? "[" + app.getResources().getResourceEntryName(view.getId()) + "] " : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append(id).append('"').append(edit.getText()).append("\" (").append(edit.getHint()).append(")\n");
        } else if (view instanceof CheckBox) {
            out.append(id).append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append(id).append('<').append(((Button) view).getText()).append(">\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(id).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
    }
}
