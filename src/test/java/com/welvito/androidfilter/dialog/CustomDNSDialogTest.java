/*
 * Shows a CustomDNSDialog on a bare Activity and records the values its callback receives. Two bad
 * primary servers are tried: an octet above 255 and a port of 0. Each must start the vibrator,
 * keep the dialog open and leave the callback uncalled. A valid address with a port then reaches
 * the callback together with the untouched second server and options, and the dialog closes.
 */
package com.welvito.androidfilter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.service.PreferredProtocol;
import com.welvito.androidfilter.util.IPPortPair;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AppRunner;

@RunWith(AppRunner.class)
public class CustomDNSDialogTest {
    @Test
    public void badServerBuzzesAndStaysGoodServersReachTheCallback() {
        try (ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup()) {
            List<Object> chosen = new ArrayList<>();
            CustomDNSDialog dialog = new CustomDNSDialog(controller.get(),
                    (dns1, dns2, reassign, protocol) -> chosen.addAll(List.of(dns1, dns2, reassign, protocol)));
            dialog.show();
            EditText dns1 = dialog.findViewById(R.id.dns1);
            Vibrator vibrator = controller.get().getSystemService(Vibrator.class);

            for (String bad : new String[] {"300.1.2.3", "1.2.3.4:0"}) {
                dns1.setText(bad);
                dialog.findViewById(R.id.done).performClick();
                assertTrue(bad, shadowOf(vibrator).isVibrating());
                assertTrue(dialog.isShowing());
                assertTrue(chosen.isEmpty());
                // Moves the looper on a second, so each bad entry is judged by its own vibration.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the buzz ends
            }

            dns1.setText("9.9.9.9:5353");
            dialog.findViewById(R.id.done).performClick();
            assertEquals(List.of(new IPPortPair("9.9.9.9", 5353, false), new IPPortPair("127.0.0.2", 53, false),
                    true, PreferredProtocol.ADAPTIVE), chosen);
            assertFalse(dialog.isShowing());
        }
    }
}
