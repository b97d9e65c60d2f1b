/*
 * With a client ID already stored, starting the app leads through the battery optimisation notice
 * to MainActivity, with the filter off and no agreement dialog. The test then gathers the action
 * of each scheduled alarm's saved intent and expects the three sync actions. Last, it exempts the
 * package from battery optimisation and checks that a fresh MainActivity starts no further
 * activity.
 */
package com.welvito.androidfilter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.welvito.androidfilter.dialog.BatteryOptimizationDialog;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.AppRunner;
import standin.Phone;

@RunWith(AppRunner.class)
public class MainActivityTest {
    @Test
    public void registeredAppShowsMainScreenSetsAlarmsAndBatteryNotice() {
        Preferences.setClientID(RuntimeEnvironment.getApplication(), "0b7f4e1c-6a0e-4a53-9d43-1c2f3e4d5a6b");
        Phone phone = Phone.start();

        // Without an exemption, the notice dialog is on top before the main screen.
        assertTrue(phone.top() instanceof BatteryOptimizationDialog);
        String notice = phone.<TextView>view("text").getText().toString();
        assertTrue(notice, notice.startsWith("For AndroidFilter to keep filtering"));
        phone.dialogButton(true);
        assertTrue(phone.top() instanceof MainActivity);
        assertNull(phone.dialog()); // no agreement once registered
        assertTrue(phone.screen().contains("DNS Filter is Off"));

        Set<String> alarms = new HashSet<>();
        // The actions are gathered into a set, so this checks which actions are scheduled, not how
        // many alarms there are.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(phone.app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(Set.of("com.welvito.androidfilter.SYNC_AGENT_INFO", "com.welvito.androidfilter.SYNC_HEARTBEAT",
                "com.welvito.androidfilter.SYNC_LOCAL_DOMAINS_INFO"), alarms);

        // exempt from battery optimisation: no notice
        shadowOf(phone.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(phone.app.getPackageName(), true);
        // A new MainActivity is built so that the exemption is read when it starts.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Null means this start queued no activity, so no notice was opened.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
