/*
 * Shows a battery optimization notice as an AlertDialog hosted by an otherwise empty activity with
 * its action bar hidden. The notice text comes from the layout, with its "[appname]" placeholder
 * replaced by the app name. The OK button, dismissing and cancelling each call finish(), so the
 * activity closes together with the dialog.
 */
package com.welvito.androidfilter.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welvito.androidfilter.R;

// Activity that only shows the battery optimization notice and closes with it
public class BatteryOptimizationDialog extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides whichever action bar the theme supplies, trying the AppCompat one first, so only
        // the dialog shows.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        else if (getActionBar() != null) getActionBar().hide();

        View view = getLayoutInflater().inflate(R.layout.dialog_disable_battery_optimization, null, false);
        TextView text = view.findViewById(R.id.text);
        // The placeholder text must be present in the layout's text; if it is not, the text stays
        // unchanged.
        text.setText(text.getText().toString().replace("[appname]", getString(R.string.app_name)));
        new AlertDialog.Builder(this)
                .setTitle("Battery optimization")
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Covers closes that bypass the OK button, so the activity never stays
                        // open behind a dialog that is gone.
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
