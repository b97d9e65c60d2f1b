/*
 * Launches MainActivity under AppRunner with no client ID stored, and checks that the registration
 * screen's site key field and register button exist. The controller is closed by
 * try-with-resources after the checks.
 */
package com.welvito.androidfilter;

import static org.junit.Assert.assertNotNull;

import com.welvito.androidfilter.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.AppRunner;

@RunWith(AppRunner.class)
public class StartTest {
    @Test
    public void unregisteredAppShowsTheRegistrationScreen() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertNotNull(activity.findViewById(R.id.field_site_key));
            assertNotNull(activity.findViewById(R.id.register));
        }
    }
}
