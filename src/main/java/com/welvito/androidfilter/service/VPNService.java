/*
 * Runs the filtering DNS proxy behind Android's VPN API as a foreground service. Requests arrive
 * through startService, with upstreams, client ID and options, or through sendCommand to stop or
 * restart. onStartCommand stores changed settings, checks VPN permission and, once both upstreams
 * are known, replaces any running ProxyLauncher. The static instance lets other components reach
 * the running service. A ConnectivityChangeDetector created in onCreate calls restartService on
 * network or private DNS changes. After destroy, the stop flag keeps this instance from starting
 * again, so restarts go through a fresh start request.
 */
package com.welvito.androidfilter.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.activity.BackgroundVPNRequestActivity;
import com.welvito.androidfilter.activity.MainActivity;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.LogFactory;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;
import com.welvito.androidfilter.util.proxy.ProxyLauncher;
import com.welvito.androidfilter.util.vpnservice.ServiceCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * VPN service that runs the DNS proxy as a foreground service.
 */
public class VPNService extends VpnService {

	public static final String BROADCAST_ACTION_SERVICE_STATE_CHANGED = "com.welvito.androidfilter.SERVICE_STATE_CHANGED";
	public static final boolean USE_FOREGROUND_SERVICE = true;

	public static final boolean DEFAULT_REASSIGN_CURRENT_INTERFACE_ADDRESS = true;

	public static final PreferredProtocol DEFAULT_DNS_PROTOCOL = PreferredProtocol.ADAPTIVE;
	public static final boolean DEFAULT_PREPARE_BEFORE_STARTING_VPN = false;

	private static final String BASE_NOTIFICATION_TEXT = "Your DNS queries are being filtered.";

	/**
	 * Set by destroy and never reset on this instance. It blocks further proxy starts and the
	 * restart in onRevoke.
	 */
	private boolean stop = false;
	/**
	 * Makes destroy do its teardown only once, however many paths call it.
	 */
	private boolean destroyed = false;
	private NotificationCompat.Builder notification;
	private ProxyLauncher proxyLauncher;
	private ConnectivityChangeDetector connectivityChangeDetector; // purely as a method to watch network changes

	/**
	 * Public so LocalDomainsSyncReceiver can read it. destroy keeps it, and also dns1 and dns2, so
	 * restartingService can reuse them after teardown.
	 */
	public String clientId;
	private IPPortPair dns1;
	private IPPortPair dns2;
	/**
	 * Rebuilt from dns1 then dns2 whenever a start request changes settings, then handed to the
	 * ProxyLauncher.
	 */
	private List<IPPortPair> upstreamServers;
	private static final String LOG_TAG = "[VpnService]";
	/**
	 * Set in onCreate and cleared in onDestroy. Receivers use it to tell whether the service is running.
	 */
	public static VPNService instance;
	private static final int NOTIFICATION_ID = 1;
	private boolean reassignCurrentInterfaceAddress = DEFAULT_REASSIGN_CURRENT_INTERFACE_ADDRESS;
	private PreferredProtocol dnsProtocol = DEFAULT_DNS_PROTOCOL;

	public static final String START_ACTION_KEEP_ALIVE = "com.welvito.androidfilter.KEEP_ALIVE";

	/**
	 * Builds the notification once and reuses it afterwards; tapping it opens MainActivity.
	 * Android 12 requires a mutability flag on PendingIntents, hence FLAG_MUTABLE there.
	 */
	private void createNotification() {
		if(notification == null) {
			int flags;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_MUTABLE;
			} else {
				flags = 0;
			}
			notification = new NotificationCompat.Builder( this, Util.createNotificationChannel( this ) )
					.setSmallIcon( R.mipmap.ic_launcher )
					.setContentTitle( "AndroidFilter" )
					.setAutoCancel( false )
					.setOngoing( true ).setContentText( null ).setContentIntent(
							PendingIntent.getActivity(this, 0,
									new Intent(this, MainActivity.class), flags));
		}

	}

	/**
	 * Issues a fresh start request with the stored upstreams and client ID but default options, so
	 * an earlier protocol choice falls back to ADAPTIVE. The result of prepare is ignored here;
	 * step 3 of onStartCommand asks for permission if it is still missing.
	 */
	private void restartingService() {
		LogFactory.writeMessage( this, LOG_TAG, "Restarting the service" );
		VpnService.prepare(this);
		startService( this, dns1, dns2, clientId, DEFAULT_REASSIGN_CURRENT_INTERFACE_ADDRESS, DEFAULT_PREPARE_BEFORE_STARTING_VPN, DEFAULT_DNS_PROTOCOL );
	}

	/**
	 * The command extra makes onStartCommand skip the settings path. Both STOP_SERVICE and
	 * RESTART_SERVICE tear down and stop this instance.
	 */
	public static void sendCommand(final Context context, final ServiceCommand command) {
		LogFactory.writeMessage( context, LOG_TAG, "Sending command '" + command + "' to the service" );
		final Intent service = new Intent( context, VPNService.class );
		service.putExtra( "command", command );
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			context.startForegroundService( service );
		} else {
			context.startService( service );
		}
	}

	/**
	 * Starts the service with the given upstream servers, client ID and options.
	 */
	public static void startService(final Context context, final IPPortPair dns1, final IPPortPair dns2,
									final String clientId, final boolean reassignCurrentInterfaceAddress,
									final boolean prepare, final PreferredProtocol dnsProtocol) {
		// These extra keys must match the ones onStartCommand reads. From Android 8 a service
		// started this way must call startForeground soon, which onStartCommand does first.
		final Intent service = new Intent( context, VPNService.class );
		service.putExtra( "dns1", dns1 );
		service.putExtra( "dns2", dns2 );
		service.putExtra( "clientId", clientId );
		service.putExtra( "reassignAddress", reassignCurrentInterfaceAddress );
		service.putExtra( "prepare", prepare );
		service.putExtra( "protocol", dnsProtocol );
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			context.startForegroundService( service );
		} else {
			context.startService( service );
		}
	}

	private void updateNotification() {
		createNotification();
		final NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText( BASE_NOTIFICATION_TEXT );
		notification.setStyle( bigText );
		// From Android 14 the three-argument form is used, with the service types declared in the
		// manifest.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ) {
			startForeground( NOTIFICATION_ID, notification.build() );
		} else {
			startForeground( NOTIFICATION_ID, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
		}
	}

	public void destroy() {
		// stop is set before anything is torn down. The detector goes first, so no network change
		// can trigger a restart during teardown. dns1, dns2 and clientId are left untouched, which
		// restartingService relies on.
		if(destroyed) return;
		stop = true;
		connectivityChangeDetector.destroy();
		connectivityChangeDetector = null;
		if (proxyLauncher != null) {
			proxyLauncher.stop();
		}
		proxyLauncher = null;
		upstreamServers = null;
		stopForeground( true );
		destroyed = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogFactory.writeMessage( this, LOG_TAG, "onCreate() called" );
		// Published before anything else, so receivers and detector callbacks see a running
		// service.
		instance = this;
		updateNotification();
		// The detector records the current network without notifying, so only later changes lead
		// to restartService.
		connectivityChangeDetector = new ConnectivityChangeDetector(this, new ConnectivityChangeDetector.ChangeListener() {
			@Override
			public void networkChanged(ConnectivityChangeDetector.NetworkType oldNetwork, ConnectivityChangeDetector.NetworkType newNetwork) {
				LogFactory.writeMessage( VPNService.this, LOG_TAG, "Connectivity changed from '" + oldNetwork + "' to '" + newNetwork + "'. Restarting the service in 10ms." );
				restartService();
			}

			@Override
			public void privateDNSToggled(boolean isPrivateDNSActive) {
				LogFactory.writeMessage(VPNService.this, LOG_TAG, "PrivateDNS toggled, restarting service");
				restartService();
			}
		});
		LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance( this );
		Intent intent = new Intent( BROADCAST_ACTION_SERVICE_STATE_CHANGED ).putExtra( "state", "STARTED" );
		broadcast.sendBroadcast( intent );
	}

	@Override
	public void onDestroy() {
		LogFactory.writeMessage( this, LOG_TAG, "Destroying service" );
		LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance( this );
		Intent intent = new Intent( BROADCAST_ACTION_SERVICE_STATE_CHANGED ).putExtra( "state", "DESTROYED" );
		broadcast.sendBroadcast( intent );
		destroy();
		// Cleared only if it still points at this object, so an old instance's late onDestroy does
		// not unpublish a newer one created by a restart.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public void onRevoke() {
		LogFactory.writeMessage( this, LOG_TAG, "The VPN was revoked (onRevoke())" );
		LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance( this );
		Intent intent = new Intent( BROADCAST_ACTION_SERVICE_STATE_CHANGED ).putExtra( "state", "REVOKED" );
		broadcast.sendBroadcast( intent );
		// After a deliberate stop nothing is restarted. Otherwise a start request is posted to the
		// main looper for 10 ms later and this instance stops. The posted call still reads this
		// object's stored dns1, dns2 and clientId.
		if (!stop) {
			LogFactory.writeMessage( this, LOG_TAG, "Restarting the service in 10 milliseconds" );
			new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
				@Override
				public void run() {
					restartingService();
				}
			}, 10L );
			stopSelf();
		}
	}

	/**
	 * Processes a VPNService start request. This is where the majority of the logic lies.
	 *
	 * @param intent  intent provided by activity
	 * @param flags   unused
	 * @param startId unused
	 * @return VpnService start type
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Comes first so startForeground is called on every start, including the early returns.
		updateNotification();
		if (stop) return START_NOT_STICKY;
		LogFactory.writeMessage( this, LOG_TAG, "onStartCommand() called", intent );

		// Starts with this action carry no settings, so the upstreams and the stored client ID are
		// filled in as extras for the settings path below.
		if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase( VpnService.SERVICE_INTERFACE )) {
			// service started by settings
			// if there is no set clientId, stop service and do not activate VPN (return START_NOT_STICKY)
			String clientId = Preferences.getClientIDOrNull(this);
			if (clientId == null) {
				stopSelf();
				return START_NOT_STICKY;
			} else {
				// prepare intent with clientId and primary and secondary DNS addresses
				intent.putExtra("dns1", new IPPortPair(System.getProperty("androidfilter.dns1", "203.0.113.36"), 53, false));
				intent.putExtra("dns2", new IPPortPair(System.getProperty("androidfilter.dns2", "203.0.113.37"), 53, false));
				intent.putExtra("clientId", clientId);
			}
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals(START_ACTION_KEEP_ALIVE)) {
			// keep alive mechanism
			LogFactory.writeMessage(this, LOG_TAG, "Periodic keep alive, returning without executing logic", intent);
			// Keep-alive starts only refresh the foreground notification above and keep the
			// service sticky.
			return START_STICKY;
		}


		boolean restart = false;
		// True only when the extra is present and true. A null intent, as in a sticky restart by
		// the system, never prepares.
		boolean prepare = intent != null && intent.hasExtra( "prepare" ) && intent.getBooleanExtra( "prepare", DEFAULT_PREPARE_BEFORE_STARTING_VPN );
		/* STEP 1: START PREPARE; DETERMINE IF WE NEED TO PROCESS FURTHER DATA IN INTENT OR IF WE CAN STOP TO BACKGROUND */
		if (prepare) {
			Intent prepareIntent = VpnService.prepare(this);
			// A non-null intent means VPN permission is not granted. No activity is shown from
			// here; the service tears down.
			if (prepareIntent != null) {
				destroy();
				stopSelf();
				return START_NOT_STICKY;
			}
		}
		/* STEP 2: START SERVICE COMMANDS; DETERMINE IF WE NEED TO PROCESS FURTHER DATA IN INTENT OR IF WE CAN STOP TO BACKGROUND */
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data == null) {
				// This indicates that nothing should be created
			} else {
				if (intent.hasExtra("reassignAddress")) {
					this.reassignCurrentInterfaceAddress = intent.getBooleanExtra("reassignAddress", DEFAULT_REASSIGN_CURRENT_INTERFACE_ADDRESS);
				}
				if (intent.hasExtra("command")) {
					ServiceCommand command = (ServiceCommand) intent.getSerializableExtra("command");
					// Both commands only tear down. stop is then true, so step 3 is skipped and
					// START_NOT_STICKY is returned; any restart comes from restartService's
					// delayed start request.
					switch (command) {
						case STOP_SERVICE:
						case RESTART_SERVICE: {
							destroy();
							stopSelf();
							break;
						}
					}
				} else {
					// Starts from the current values. Each supplied value that differs from the
					// stored one is stored and sets restart.
					PreferredProtocol dnsProtocol = this.dnsProtocol;
					IPPortPair dns1 = null, dns2 = null;
					if (data.containsKey("dns1")) {
						dns1 = (IPPortPair) data.getSerializable("dns1");
					}
					if (data.containsKey("dns2")) {
						dns2 = (IPPortPair) data.getSerializable("dns2");
					}
					String clientId = data.getString("clientId", null);
					if (data.containsKey("protocol")) {
						dnsProtocol = (PreferredProtocol) data.getSerializable("protocol");
					}
					if (dns1 != null && !dns1.equals(this.dns1)) {
						this.dns1 = dns1;
						restart = true;
					}
					if (dns2 != null && !dns2.equals(this.dns2)) {
						this.dns2 = dns2;
						restart = true;
					}
					if (clientId != null && !clientId.equals(this.clientId)) {
						this.clientId = clientId;
						restart = true;
					}
					if (dnsProtocol != this.dnsProtocol) {
						this.dnsProtocol = dnsProtocol;
						restart = true;
					}
					// Example: the first request on a new instance finds the fields null, so dns1
					// differs, restart is true and the list gets two entries. An identical second
					// request finds nothing changed and a proxy running, and returns without
					// touching it.
					if (!restart && proxyLauncher != null) {
						return START_STICKY;
					}
					upstreamServers = new ArrayList<>();
					if (this.dns1 != null) {
						upstreamServers.add( this.dns1 );
					}
					if (this.dns2 != null) {
						upstreamServers.add( this.dns2 );
					}

				}
			}
		}
		/* STEP 3: START PROXY; ONLY REACHES IF onStartCommand was NOT employed a STOP_SERVICE OR RESTART_SERVICE COMMAND */
		if (!stop && dns1 != null && dns2 != null) {
			LogFactory.writeMessage( this, LOG_TAG, "Using upstream servers: " + upstreamServers );
			if (proxyLauncher != null) {
				LogFactory.writeMessage( this, LOG_TAG, "VPN is already active, stopping." );
				proxyLauncher.stop();
			}
			// Permission is checked again before the tunnel is built. If it is missing, the
			// background activity asks the user and this instance stops.
			if(VpnService.prepare(this) != null) {
				BackgroundVPNRequestActivity.requestVPNAccess(this, dns1, dns2, clientId);
				destroy();
				stopSelf();
			} else {
				proxyLauncher = new ProxyLauncher(this, upstreamServers, dnsProtocol);
				proxyLauncher.startProxy();
				LogFactory.writeMessage(this, LOG_TAG, "Starting VPN thread.");
				updateNotification();
			}
		}

		// Sticky unless this request tore the service down.
		return !stop ? START_STICKY : START_NOT_STICKY;
	}

	/**
	 * Works in two steps. The RESTART_SERVICE command tears down and stops the service, then 500
	 * ms later a fresh start request is issued from the stored settings. The delay lets the stop
	 * command be handled first.
	 */
	public void restartService() {
		// Stops the service via a service command
		VPNService.sendCommand(this, ServiceCommand.RESTART_SERVICE);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				restartingService();
			}
		}, 500L);
	}
}
