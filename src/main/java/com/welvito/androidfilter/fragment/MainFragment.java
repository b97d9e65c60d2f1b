/*
 * Drives the main screen: shows whether the VPN filter service runs and lets the user start, stop,
 * deregister or set custom DNS. Stopping, deregistering and custom DNS first open PinActivity with
 * the pending action stored in currentPinType; a local PIN-success broadcast then runs that action
 * and clears the field. isVPNServiceRunning is the shared flag, set by start and stop calls and
 * state broadcasts and re-read from the system in onResume, and updateStatus renders it.
 */
package com.welvito.androidfilter.fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.activity.MainActivity;
import com.welvito.androidfilter.activity.PinActivity;
import com.welvito.androidfilter.activity.PinType;
import com.welvito.androidfilter.api.API;
import com.welvito.androidfilter.dialog.CustomDNSDialog;
import com.welvito.androidfilter.service.PreferredProtocol;
import com.welvito.androidfilter.service.VPNService;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.Util;
import com.welvito.androidfilter.util.preferences.Preferences;
import com.welvito.androidfilter.util.vpnservice.ServiceCommand;

import java.util.Locale;

public class MainFragment extends Fragment {

    private TextView statusLabel;
    private Button startStopButton;
    /**
     * Local view of the service state; it can lag until a state broadcast or onResume refreshes
     * it.
     */
    private boolean isVPNServiceRunning;
    private ImageView statusImage;
    /**
     * Action waiting on a correct PIN; while null, a PIN success broadcast does nothing.
     */
    private PinType currentPinType = null;
    /**
     * Set only by the custom DNS dialog and cleared after a successful start, so they act as
     * one-shot overrides for the next startVPN.
     */
    private IPPortPair dns1FromCustomDNSDialog = null, dns2FromCustomDNSDialog = null;
    /**
     * dnsProtocol and reassignCurrentInterfaceAddress are read only when dns1FromCustomDNSDialog
     * is set, and are not reset after use.
     */
    private PreferredProtocol dnsProtocol = PreferredProtocol.ADAPTIVE;
    private boolean reassignCurrentInterfaceAddress;

    private BroadcastReceiver serviceStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(VPNService.BROADCAST_ACTION_SERVICE_STATE_CHANGED)) {
                // The broadcast must carry a state extra; lowercasing with Locale.ROOT makes the
                // match ignore case in any locale.
                String state = intent.getStringExtra("state").toLowerCase(Locale.ROOT);
                // Any other state leaves the flag untouched, but the status is still redrawn.
                switch (state) {
                    case "started":
                        isVPNServiceRunning = true;
                        break;
                    case "destroyed":
                    case "revoked":
                        isVPNServiceRunning = false;
                        break;
                }

                updateStatus();
            }
        }
    };

    // Runs the action that was waiting for the PIN to be entered correctly
    private BroadcastReceiver pinSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Deregistering stops the filter only if it runs, then tells the server, forgets the
            // client ID and lets MainActivity rebuild its content.
            if (currentPinType == PinType.DEREGISTER) {
                if (isVPNServiceRunning)
                    VPNService.sendCommand(requireContext(), ServiceCommand.STOP_SERVICE);

                isVPNServiceRunning = false;
                API.uninstallUserAgent(requireContext());
                Preferences.resetClientID(requireContext());
                ((MainActivity) getActivity()).updateContent();
            } else if (currentPinType == PinType.STOP) {
                VPNService.sendCommand(requireContext(), ServiceCommand.STOP_SERVICE);
                isVPNServiceRunning = false;
            } else if(currentPinType == PinType.CUSTOM_DNS) {
                if (isVPNServiceRunning)
                    VPNService.sendCommand(requireContext(), ServiceCommand.STOP_SERVICE);
                // The service is already stopped here, so closing the dialog without done leaves
                // the filter off.
                new CustomDNSDialog(MainFragment.this.requireContext(), new CustomDNSDialog.CustomDNSCallback() {
                    @Override
                    public void customDNSChosen(IPPortPair dns1ParsedPortPair, IPPortPair dns2ParsedPortPair, boolean reassignInterfaceAddress, PreferredProtocol protocol) {
                        MainFragment.this.dns1FromCustomDNSDialog = dns1ParsedPortPair;
                        MainFragment.this.dns2FromCustomDNSDialog = dns2ParsedPortPair;
                        MainFragment.this.reassignCurrentInterfaceAddress = reassignInterfaceAddress;
                        dnsProtocol = protocol;
                        startVPN();
                    }
                }).show();
            }

            // Clearing the field makes each PIN success run its action at most once.
            currentPinType = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        statusLabel = view.findViewById(R.id.text_status);
        startStopButton = view.findViewById(R.id.start_stop_button);
        statusImage = view.findViewById(R.id.image_status);

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPinType must be set before PinActivity starts, since the success
                // broadcast reads it.
                if (isVPNServiceRunning) {
                    currentPinType = PinType.STOP;
                    startActivity(new Intent(requireContext(), PinActivity.class).putExtra("type", currentPinType));
                } else {
                    startVPN();
                }

                // While the PIN is pending the flag is unchanged, so the label does not switch
                // yet.
                updateStatus();
            }
        });
        startStopButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                currentPinType = PinType.CUSTOM_DNS;
                startActivity(new Intent(requireContext(), PinActivity.class).putExtra("type", currentPinType));
                return true;
            }
        });

        view.findViewById(R.id.button_deregister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPinType = PinType.DEREGISTER;
                startActivity(new Intent(requireContext(), PinActivity.class).putExtra("type", currentPinType));
            }
        });

        return view;
    }

    /**
     * Without a valid dns1 this returns doing nothing. If VpnService.prepare yields null,
     * permission is already held and the service starts; otherwise the consent screen opens under
     * request code 1 and onActivityResult calls back here.
     */
    private void startVPN() {
        IPPortPair dns1ParsedPortPair = dns1FromCustomDNSDialog == null ? Util.validateInput(System.getProperty("androidfilter.dns1", "203.0.113.36"), false, false, 53) : dns1FromCustomDNSDialog;
        // The default dns2 passes true as validateInput's third argument where dns1 passes false,
        // and a null dns2 does not block the start.
        IPPortPair dns2ParsedPortPair = dns2FromCustomDNSDialog == null ? Util.validateInput(System.getProperty("androidfilter.dns2", "203.0.113.37"), false, true, 53) : dns2FromCustomDNSDialog;
        if(dns1ParsedPortPair != null) {
            Intent vpnPermissionIntent = VpnService.prepare(requireContext());
            if (vpnPermissionIntent == null) {
                // Custom values keep the dialog's reassign choice and protocol; defaults always
                // reassign and use VPNService.DEFAULT_DNS_PROTOCOL.
                if (dns1FromCustomDNSDialog != null) {
                    VPNService.startService(requireContext(), dns1ParsedPortPair, dns2ParsedPortPair, Preferences.getClientID(requireContext()), reassignCurrentInterfaceAddress, false, dnsProtocol);
                } else {
                    VPNService.startService(requireContext(), dns1ParsedPortPair, dns2ParsedPortPair, Preferences.getClientID(requireContext()), true, false, VPNService.DEFAULT_DNS_PROTOCOL);
                }
                isVPNServiceRunning = true;
                // Overrides are cleared only after a successful start, so a permission round trip
                // still uses them.
                dns2FromCustomDNSDialog = null;
                dns1FromCustomDNSDialog = null;
                startStopButton.setText("Stop");
            } else {
                // The user has to grant the VPN permission first; onActivityResult retries
                startActivityForResult(vpnPermissionIntent, 1);
            }
        }
    }

    private void updateStatus() {
        // For "DNS Filter is On" the last space is at index 13 and the length is 16, so the bold
        // span covers 13 to 16, the space plus On.
        var statusTextString = "DNS Filter is " + (isVPNServiceRunning ? "On" : "Off");
        var statusText = new SpannableStringBuilder(statusTextString);
        // Bold the trailing On/Off word
        statusText.setSpan(new StyleSpan(Typeface.BOLD), statusTextString.lastIndexOf(' '), statusTextString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startStopButton.setText(isVPNServiceRunning ? "Stop Filter" : "Start Filter");
        statusLabel.setText(statusText);
        if (isVPNServiceRunning)
            statusImage.setImageResource(R.drawable.ic_filter_on);
        else
            statusImage.setImageResource(R.drawable.ic_filter_off);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries only if permission is now granted; a refused consent goes to the superclass and
        // the filter stays off.
        if (requestCode == 1 && VpnService.prepare(requireContext()) == null)
            startVPN();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Receivers live from attach to detach, so broadcasts sent while the fragment is detached
        // are not seen.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(serviceStateBroadcastReceiver, new IntentFilter(VPNService.BROADCAST_ACTION_SERVICE_STATE_CHANGED));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(pinSuccessReceiver, new IntentFilter(PinActivity.BROADCAST_ACTION_PIN_SUCCESS));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(serviceStateBroadcastReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pinSuccessReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the real service state on each resume instead of trusting the flag, which start
        // and stop calls set without waiting for the service.
        isVPNServiceRunning = Util.isServiceRunning(requireContext(), VPNService.class);
        updateStatus();
    }
}
