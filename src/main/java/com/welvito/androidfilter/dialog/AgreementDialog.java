/*
 * Shows the agreement layout in a framework AlertDialog whose confirm button just dismisses it,
 * reporting nothing back to the caller.
 */
package com.welvito.androidfilter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.welvito.androidfilter.R;

public class AgreementDialog extends AlertDialog {
    public AgreementDialog(Context context) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_agreement, null, false);
        setView(view);
        Button confirm = view.findViewById(R.id.agreement_dialog_confirm);
        confirm.setOnClickListener(v -> dismiss());
    }
}
