/*
 * Drives the app's broadcast receivers under Robolectric against VendorServer, one test per
 * broadcast: boot completed, package replaced, and the agent-sync, heartbeat and local-domains
 * alarm actions. Most tests first register an agent over HTTP with registeredAgent and store its
 * id as the client id, then send the broadcast through Phone and wait with settle for background
 * work. Outcomes are read from Preferences, from the shadow AlarmManager via alarms, from whether
 * VPNService is running, and from a DNS query through the tunnel via answer. The local-domains
 * test swaps VendorServer.dataFile and restores it in finally.
 */
package com.welvito.androidfilter.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.welvito.androidfilter.activity.BackgroundVPNRequestActivity;
import com.welvito.androidfilter.service.PreferredProtocol;
import com.welvito.androidfilter.service.VPNService;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.vpnservice.ServiceCommand;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import standin.AppRunner;
import standin.Phone;
import standin.VendorServer;

/** The boot and package-replaced receivers and the three alarms, each from its own broadcast, against the vendor stand-in. */
@RunWith(AppRunner.class)
public class ReceiversTest {
    /**
     * The exact set alarms() must return after a boot: one alarm per sync receiver and no others,
     * since assertEquals compares whole sets.
     */
    private static final Set<String> ALARMS = Set.of(AgentSyncReceiver.ACTION_SYNC_AGENT,
            LocalDomainsSyncReceiver.ACTION_SYNC_LOCAL_DOMAINS, HeartbeatSyncReceiver.ACTION_SYNC_HEARTBEAT);
    /**
     * Robolectric's application for the current test; Preferences and system services are read
     * through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test because registeredAgent posts to VendorServer.
     */
    @Before
    public void startStandIn() {
        VendorServer.start();
    }

    /**
     * Registers a new agent and returns the id field of the JSON reply; the later assertions
     * expect site 1201 for an agent registered with this key.
     */
    private static String registeredAgent() throws Exception {
        HttpRequest register = HttpRequest.newBuilder(URI.create("https://api.agent-service.example/v1/user_agents/register"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"user_agent\":{},\"secret_key\":\"SITEKEY1201CORPEXAMPLE01\"}")).build();
        String body = HttpClient.newHttpClient().send(register, HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
    }

    /**
     * Collects the action of the intent saved in each PendingIntent the shadow AlarmManager holds;
     * as a set, two alarms with one action count once.
     */
    private Set<String> alarms() {
        Set<String> actions = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        return actions;
    }

    private static String answer(Phone phone) throws Exception {
        return phone.dns("www.example.com", "A", false).answerSection.get(0).payloadData.toString();
    }

    @Test
    public void bootWithAClientIdSchedulesTheAlarmsAndStartsTheVpn() throws Exception {
        Preferences.setClientID(app, registeredAgent());
        Phone phone = new Phone(); // after boot: the app is not open, the VPN consent was given before
        // A null prepare result means VPN consent was already given, so the boot path can start
        // the VPN without showing an activity.
        ShadowVpnService.setPrepareResult(null);
        // One boot broadcast must both schedule every alarm and start VPNService, checked with no
        // settle in between.
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ALARMS, alarms());
        assertTrue(Util.isServiceRunning(app, VPNService.class));
        assertEquals("93.184.216.34", answer(phone));
    }

    @Test
    public void bootRegistersWithTheMdmKeyOrWithoutItWhenRefused() throws Exception {
        Phone phone = new Phone();
        // Registration at boot with a first key; the assertions below show the app still
        // registered, on site 1201, and stored no site key.
        phone.mdm("registerAtBoot", "true");
        phone.mdm("siteKey", "SITEKEY0000UNKNOWN000000");
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Registration and the agent sync run in the background, so the test waits a second before
        // reading Preferences.
        phone.settle(1000);
        assertTrue(Preferences.isClientIDSet(app));
        assertEquals(1201, Preferences.getSiteID(app)); // auto-registered
        assertFalse(Preferences.isSiteKeySet(app));
        assertNotNull(Preferences.getUserId(app)); // agent info synced
        assertEquals(ALARMS, alarms());
        assertFalse(Util.isServiceRunning(app, VPNService.class));

        // Clearing the client id makes the next boot register again; the second key has
        // surrounding spaces and is expected to be stored trimmed, with site 1202.
        Preferences.resetClientID(app);
        phone.mdm("siteKey", " SITEKEY1202LANEXAMPLE002 ");
        phone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        phone.settle(1000);
        assertEquals(1202, Preferences.getSiteID(app));
        assertEquals("SITEKEY1202LANEXAMPLE002", Preferences.getSiteKey(app));
    }

    @Test
    public void packageReplacedStartsTheVpnOnceTheUserConsents() throws Exception {
        Preferences.setClientID(app, registeredAgent());
        Phone phone = new Phone();
        // Phone.VPN_CONSENT as the prepare result means consent is still needed, so the broadcast
        // opens BackgroundVPNRequestActivity instead of starting the VPN until phone.vpn(true)
        // grants it.
        ShadowVpnService.setPrepareResult(Phone.VPN_CONSENT);
        phone.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(phone.top() instanceof BackgroundVPNRequestActivity);
        phone.vpn(true);
        assertTrue(Util.isServiceRunning(app, VPNService.class));
        assertEquals("93.184.216.34", answer(phone));
    }

    @Test
    public void agentSyncAlarmStoresTheSiteInfo() throws Exception {
        Preferences.setClientID(app, registeredAgent());
        Phone phone = Phone.start();
        // Site id and local domains are cleared first, so the asserted 1201 and corp.example can
        // only come from the sync this broadcast triggers.
        Preferences.setSiteID(app, 0);
        Preferences.setLocalDomains(app, Set.of());
        phone.broadcast(AgentSyncReceiver.ACTION_SYNC_AGENT);
        phone.settle(1000);
        assertEquals(1201, Preferences.getSiteID(app));
        assertEquals(Set.of("corp.example"), Preferences.getLocalDomains(app));
    }

    @Test
    public void heartbeatAlarmReachesTheServer() throws Exception {
        Preferences.setClientID(app, registeredAgent());
        Phone phone = Phone.start();
        phone.broadcast(HeartbeatSyncReceiver.ACTION_SYNC_HEARTBEAT);
        phone.settle(1000);
        // The receiver's log line is the only sign of the server's reply, so Robolectric's
        // captured logs are searched for the exact message under the receiver's tag.
        assertTrue(ShadowLog.getLogsForTag("[HeartbeatSyncReceiver]").stream()
                .anyMatch(log -> log.msg.equals("Heartbeat sync response: HeartbeatResponse(success=true)")));
    }

    @Test
    public void localDomainsAlarmSyncsAndRestartsTheVpnOnlyForANewerUpdate() throws Exception {
        String clientId = registeredAgent();
        Preferences.setClientID(app, clientId);
        Phone phone = Phone.start();
        ShadowVpnService.setPrepareResult(null);
        // Started directly with the resolvers from the androidfilter.dns1 and dns2 system
        // properties, so a running instance exists to compare across syncs.
        VPNService.startService(app, new IPPortPair(System.getProperty("androidfilter.dns1"), 53, false),
                new IPPortPair(System.getProperty("androidfilter.dns2"), 53, false), clientId, true, false, PreferredProtocol.ADAPTIVE);
        phone.settle(500);
        // Restored in finally because the other tests share VendorServer.
        Path original = VendorServer.dataFile;
        try {
            // updated_at is the data file's time: newer than any seen before
            VendorServer.dataFile = Files.copy(original, Files.createTempFile("sites", ".json"), StandardCopyOption.REPLACE_EXISTING);
            // A copy is stamped rather than the shared file, so its modified time can be moved
            // freely.
            Files.setLastModifiedTime(VendorServer.dataFile, FileTime.from(Instant.now()));
            // First pass, the update is newer: site 1201 is stored and VPNService is replaced by a
            // new instance. Second pass, same file time: the reset site id stays 0 and the same
            // instance keeps running. DNS must answer in both.
            for (boolean newer : new boolean[] {true, false}) {
                VPNService running = VPNService.instance;
                // Reset before each broadcast so the asserted site id shows whether this
                // broadcast's sync stored anything.
                Preferences.setSiteID(app, 0);
                phone.broadcast(LocalDomainsSyncReceiver.ACTION_SYNC_LOCAL_DOMAINS);
                phone.settle(1500);
                assertEquals(newer ? 1201 : 0, Preferences.getSiteID(app));
                if (newer)
                    assertNotSame(running, VPNService.instance);
                else
                    assertSame(running, VPNService.instance);
                assertEquals("93.184.216.34", answer(phone));
            }
            // A filter the user stopped stays stopped
            VPNService.sendCommand(app, ServiceCommand.STOP_SERVICE);
            phone.settle(500);
            // A minute ahead makes this update newer than the last pass, so only the stopped state
            // keeps the VPN from restarting.
            Files.setLastModifiedTime(VendorServer.dataFile, FileTime.from(Instant.now().plusSeconds(60)));
            phone.broadcast(LocalDomainsSyncReceiver.ACTION_SYNC_LOCAL_DOMAINS);
            phone.settle(1500);
            assertFalse(Util.isServiceRunning(app, VPNService.class));
        } finally {
            VendorServer.dataFile = original;
        }
    }
}
