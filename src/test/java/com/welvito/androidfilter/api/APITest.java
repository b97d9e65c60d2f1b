/*
 * Calls the API class against VendorServer and checks both the answers and what ends up in
 * Preferences. Requests run asynchronously, and Retrofit posts their callbacks to the main looper.
 * Each helper therefore puts its callback's result into an AtomicReference, and await idles the
 * looper until the reference is filled. register returns a response, a refusal reason or a
 * Throwable, and registered also stores what the registration screen would. sentHostname reads
 * VendorServer's agents map by reflection.
 */
package com.welvito.androidfilter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.api.model.useragent.HeartbeatResponse;
import com.welvito.androidfilter.api.model.useragent.RegisterResponse;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppRunner;
import standin.VendorServer;

@RunWith(AppRunner.class)
public class APITest {
    /**
     * Robolectric's application context, passed to every API and Preferences call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIn() {
        // Runs before each test, since every test sends requests.
        VendorServer.start();
    }

    /** Idles the main looper, where Retrofit posts callbacks, until the answer is in. */
    private static Object await(AtomicReference<Object> answer) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; the assertion below fails the test if
        // nothing has arrived by then.
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    private Object register(String siteKey) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        // All three callbacks write to the same reference, so callers tell the outcomes apart by
        // type: RegisterResponse, String or Throwable.
        API.requestClientID(context, siteKey, new API.RegisterCallback() {
            @Override public void registerResponse(RegisterResponse response) { answer.set(response); }
            @Override public void registerFailed(String reason) { answer.set(reason); }
            @Override public void registerRequestFailed(Throwable t) { answer.set(t); }
        });
        return await(answer);
    }

    /** Stores what RegisterFragment stores. */
    private String registered(String siteKey) throws InterruptedException {
        RegisterResponse response = (RegisterResponse) register(siteKey);
        Preferences.setClientID(context, response.getId());
        Preferences.setGdprFlag(context, response.getGdpr());
        Preferences.setHostname(context, "phone-7");
        return response.getId();
    }

    private Object heartbeat() throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        // The client ID comes from Preferences, so registered must have run first.
        API.syncHeartbeat(context, Preferences.getClientID(context), new API.SyncHeartbeatCallback() {
            @Override public void onSuccess(HeartbeatResponse response) { answer.set(response); }
            @Override public void onFailure(Throwable t) { answer.set(t); }
        });
        return await(answer);
    }

    /** The hostname the stand-in was last sent for this agent. */
    private static String sentHostname(String clientId) throws Exception {
        Field field = VendorServer.class.getDeclaredField("agents");
        field.setAccessible(true);
        // get(null) reads the static map, keyed by client ID; the agent's own hostname field is
        // then looked up on its runtime class, reusing the field variable.
        Object agent = ((Map<?, ?>) field.get(null)).get(clientId);
        (field = agent.getClass().getDeclaredField("hostname")).setAccessible(true);
        return (String) field.get(agent);
    }

    @Test
    public void registerWithKeyOrAutomatically() throws Exception {
        RegisterResponse response = (RegisterResponse) register("SITEKEY1201CORPEXAMPLE01");
        assertEquals(1201, response.getSiteID());
        // Registration alone, with no sync, stores the site's local domains and resolvers.
        assertEquals(Set.of("corp.example"), Preferences.getLocalDomains(context));
        assertEquals(Set.of("127.0.0.3"), Preferences.getLocalResolvers(context));

        // An unknown key reaches registerFailed, and the reason holds the server's message.
        String refused = (String) register("SITEKEY0000UNKNOWN000000");
        assertTrue(refused, refused.contains("Invalid site key"));

        // A null key asks for auto-registration.
        assertEquals(1201, ((RegisterResponse) register(null)).getSiteID()); // site 1201 allows auto-register
    }

    @Test
    public void autoRegisterRefusedWhenExpiredOrNotAllowed() throws Exception {
        Path original = VendorServer.dataFile;
        // The vendor.data system property names the original site data, which is read as text so
        // that copies can swap the status word.
        String sites = Files.readString(Path.of(System.getProperty("vendor.data")));
        try {
            // Each variant goes to a new temp file assigned to dataFile, and finally restores the
            // original path for later tests.
            VendorServer.dataFile = Files.writeString(Files.createTempFile("sites", ".json"),
                    sites.replace("\"allowed\"", "\"expired\""));
            // Refusals come back as the app's own string resources, so the expected text is looked
            // up through the context.
            assertEquals(context.getString(R.string.autoregister_error_expired), register(null));
            VendorServer.dataFile = Files.writeString(Files.createTempFile("sites", ".json"),
                    sites.replace("\"allowed\"", "\"off\""));
            assertEquals(context.getString(R.string.autoregister_not_authorized), register(null));
        } finally {
            VendorServer.dataFile = original;
        }
    }

    @Test
    public void syncStoresTheAnswerAndSendsNoHostnameUnderGdpr() throws Exception {
        // One pass per site, 1201 then 1202; the GDPR flag stored at registration decides which
        // site the checks expect.
        for (String key : new String[] {"SITEKEY1201CORPEXAMPLE01", "SITEKEY1202LANEXAMPLE002"}) {
            String clientId = registered(key);
            boolean gdpr = Preferences.getGdprFlag(context);
            // Site id, local domains and user id are cleared, so any value seen afterwards must
            // come from updateAgentInfo.
            Preferences.setSiteID(context, 0);
            Preferences.setLocalDomains(context, Set.of());
            Preferences.setUserId(context, null);

            AtomicReference<Object> answer = new AtomicReference<>();
            // answer::set takes whatever the callback passes; await only needs it to be non-null.
            API.updateAgentInfo(context, answer::set);
            await(answer);
            assertEquals(gdpr ? 1202 : 1201, Preferences.getSiteID(context));
            assertEquals(Set.of(gdpr ? "lan.example" : "corp.example"), Preferences.getLocalDomains(context));
            assertNotNull(Preferences.getUserId(context));
            // Under GDPR the server holds an empty hostname instead of the stored phone-7.
            assertEquals(gdpr ? "" : "phone-7", sentHostname(clientId));
        }
    }

    @Test
    public void heartbeatSucceedsUntilUninstalled() throws Exception {
        registered("SITEKEY1201CORPEXAMPLE01");
        // A heartbeat straight after registering succeeds.
        assertTrue(((HeartbeatResponse) heartbeat()).getSuccess());

        API.uninstallUserAgent(context);
        Object after = null;
        // Up to 50 heartbeats are sent until one fails, because the uninstall may not have been
        // handled yet.
        for (int i = 0; i < 50 && !(after instanceof Throwable); i++) // the uninstall is fire-and-forget
            after = heartbeat();
        // The last outcome must be a Throwable mentioning 404; String.valueOf shows what arrived
        // instead if it is not.
        assertTrue(String.valueOf(after), after instanceof Throwable && ((Throwable) after).getMessage().contains("404"));
    }
}
