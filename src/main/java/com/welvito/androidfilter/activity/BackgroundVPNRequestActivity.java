/*
 * A small activity that can be launched from outside any activity: requestVPNAccess packs the two
 * upstream servers and the client id into the intent, and startVPN later reads the same extras
 * back out of getIntent(). onCreate either starts the service at once, or waits for the system
 * consent screen's result in onActivityResult. The activity finishes on every path once the
 * service has been started or refused.
 */
package com.welvito.androidfilter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.welvito.androidfilter.service.VPNService;
import com.welvito.androidfilter.util.IPPortPair;

/**
 * Starts the VPN from the background: at once when the VPN consent exists, else after the user grants it.
 */
public class BackgroundVPNRequestActivity extends Activity {
    private static final int REQUEST_VPN_CONSENT = 1;

    public static void requestVPNAccess(Context context, IPPortPair dns1, IPPortPair dns2, String clientId) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this activity. The IPPortPair
        // values travel as Serializable extras, which is why startVPN casts them back.
        context.startActivity(new Intent(context, BackgroundVPNRequestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("dns1", dns1)
                .putExtra("dns2", dns2)
                .putExtra("clientId", clientId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when this app already holds the VPN consent.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            startVPN();
            finish();
        } else {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK)
            startVPN();
        // finish also runs on refusal or an unrelated request code, so the activity never outlives
        // the consent screen.
        finish();
    }

    private void startVPN() {
        Intent intent = getIntent();
        // A missing dns2 extra arrives here as null. The remaining options take the service's
        // default constants.
        VPNService.startService(this, (IPPortPair) intent.getSerializableExtra("dns1"), (IPPortPair) intent.getSerializableExtra("dns2"),
                intent.getStringExtra("clientId"), VPNService.DEFAULT_REASSIGN_CURRENT_INTERFACE_ADDRESS,
                VPNService.DEFAULT_PREPARE_BEFORE_STARTING_VPN, VPNService.DEFAULT_DNS_PROTOCOL);
    }
}
