// Part of the Robolectric host (stand-in for the phone, see README): the runner of every test and of the start driver.
package standin;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric, looking like the device where the app's libraries ask: Retrofit then delivers its callbacks on the main
 * looper, as on a phone.
 */
public class AppRunner extends RobolectricTestRunner {
    static {
        System.setProperty("java.vm.name", "Dalvik");
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
