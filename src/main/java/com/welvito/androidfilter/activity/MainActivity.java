package com.welvito.androidfilter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvito.androidfilter.R;
import com.welvito.androidfilter.adapter.RealtimeQueryAdapter;
import com.welvito.androidfilter.dialog.BatteryOptimizationDialog;
import com.welvito.androidfilter.fragment.MainFragment;
import com.welvito.androidfilter.fragment.RegisterFragment;
import com.welvito.androidfilter.receiver.AgentSyncReceiver;
import com.welvito.androidfilter.receiver.HeartbeatSyncReceiver;
import com.welvito.androidfilter.receiver.LocalDomainsSyncReceiver;
import com.welvito.androidfilter.util.preferences.Preferences;

/**
 * The launcher screen: the registration or the main screen above the live feed of DNS traffic.
 */
public class MainActivity extends AppCompatActivity {
    private RealtimeQueryAdapter queryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView queries = findViewById(R.id.queries);
        queries.setLayoutManager(new LinearLayoutManager(this));
        queryAdapter = new RealtimeQueryAdapter(getLayoutInflater(), queries);
        queries.setAdapter(queryAdapter);

        AgentSyncReceiver.scheduleAgentSync(this);
        LocalDomainsSyncReceiver.scheduleSync(this);
        HeartbeatSyncReceiver.scheduleHeartbeatSync(this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
            startActivity(new Intent(this, BatteryOptimizationDialog.class));

        updateContent();
    }

    /**
     * Shows the registration screen while no client id is stored, else the main screen. The fragments call it after
     * registering and deregistering, which may come while another activity is in front.
     */
    public void updateContent() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, Preferences.isClientIDSet(this) ? new MainFragment() : new RegisterFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        queryAdapter.destroy();
        super.onDestroy();
    }
}
