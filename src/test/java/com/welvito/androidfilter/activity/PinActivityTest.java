/*
 * Drives PinActivity in STOP mode with site 1201 stored. It first types a six-digit code that is
 * not among the site's current pins. The field must clear, the device must vibrate for 200 ms, no
 * success broadcast may arrive and the activity must stay open. Then it types a current pin, and
 * exactly one BROADCAST_ACTION_PIN_SUCCESS must reach a local receiver as the activity finishes.
 */
package com.welvito.androidfilter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppRunner;

@RunWith(AppRunner.class)
public class PinActivityTest {
    @Test
    public void currentPinSendsPinCorrectAndAWrongOneBuzzesAndClears() {
        Context app = RuntimeEnvironment.getApplication();
        Preferences.setSiteID(app, 1201);
        AtomicInteger received = new AtomicInteger();
        // The receiver counts success broadcasts, so both the wrong entry and the right one can be
        // checked against the count.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.incrementAndGet();
            }
        }, new IntentFilter(PinActivity.BROADCAST_ACTION_PIN_SUCCESS));
        // Pins are computed from the site id, so they are read after the id has been stored.
        Set<String> pins = Util.getCurrentPins(Preferences.getSiteID(app));
        String wrong = "000000";
        // Counts up from 000000 until it finds a code outside the current set; if 000000 is not a
        // pin, the loop body never runs.
        for (int i = 1; pins.contains(wrong); i++)
            wrong = String.format("%06d", i);

        // The type extra selects the mode; STOP is the mode checked here.
        Intent start = new Intent(app, PinActivity.class).putExtra("type", PinType.STOP);
        try (ActivityController<PinActivity> controller = Robolectric.buildActivity(PinActivity.class, start).setup()) {
            PinActivity activity = controller.get();
            EditText field = activity.findViewById(R.id.pin_dialog_pin);

            field.setText(wrong);
            // The typed text is handled on the main looper, so the looper is idled before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", field.getText().toString());
            assertEquals(200, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
            assertEquals(0, received.get());
            assertFalse(activity.isFinishing());

            // Any current pin is accepted, so the iterator's first one is used.
            field.setText(pins.iterator().next());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, received.get());
            assertTrue(activity.isFinishing());
        }
    }
}
