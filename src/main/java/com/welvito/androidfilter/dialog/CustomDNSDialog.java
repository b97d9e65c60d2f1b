/*
 * Lets the user enter two DNS servers, choose whether to reassign the interface address and
 * whether to use TLS, then hands the parsed values to a CustomDNSCallback. Both fields are
 * prefilled from the androidfilter.dns1 and androidfilter.dns2 system properties, with built-in
 * fallbacks, and the reassign box starts checked. Pressing done parses both entries with
 * Util.validateInput; if either fails the dialog stays open, otherwise the callback runs and the
 * dialog closes.
 */
package com.welvito.androidfilter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.service.PreferredProtocol;
import com.welvito.androidfilter.util.IPPortPair;
import com.welvito.androidfilter.util.Util;

public class CustomDNSDialog extends AlertDialog {
    public CustomDNSDialog(Context context, CustomDNSCallback customDNSCallback) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_custom_dns, null, false);
        setView(view);
        EditText dns1 = view.findViewById(R.id.dns1);
        EditText dns2 = view.findViewById(R.id.dns2);
        CheckBox reassignInterfaceAddress = view.findViewById(R.id.custom_dns_reassign_address);
        CheckBox useTLS = view.findViewById(R.id.custom_dns_use_tls);
        reassignInterfaceAddress.setChecked(true);
        dns1.setText(System.getProperty("androidfilter.dns1", "203.0.113.36:53"));
        dns2.setText(System.getProperty("androidfilter.dns2", "203.0.113.37:53"));
        View done = view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPPortPair dns1ParsedPortPair = Util.validateInput(dns1.getText().toString(), false, false, 53);
                IPPortPair dns2ParsedPortPair = Util.validateInput(dns2.getText().toString(), false, false, 53);

                // A null from validateInput marks a bad entry; a bad dns2 blocks the callback just
                // as a bad dns1 does, signalled by a 200 ms vibration.
                if (dns1ParsedPortPair == null || dns2ParsedPortPair == null) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(200);
                } else {
                    // Leaving TLS unchecked selects ADAPTIVE rather than any fixed protocol.
                    PreferredProtocol protocol = useTLS.isChecked() ? PreferredProtocol.TLS : PreferredProtocol.ADAPTIVE;
                    customDNSCallback.customDNSChosen(dns1ParsedPortPair, dns2ParsedPortPair, reassignInterfaceAddress.isChecked(), protocol);
                    dismiss();
                }
            }
        });
    }

    public interface CustomDNSCallback {
        void customDNSChosen(IPPortPair dns1ParsedPortPair, IPPortPair dns2ParsedPortPair, boolean reassignInterfaceAddress, PreferredProtocol protocol);
    }
}
