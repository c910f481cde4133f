// Stand-in for Capacitor's BridgeActivity (Capacitor's Android library is not served here): builds the
// bridge from bridgeBuilder in onCreate and hands the activity's lifecycle to the plugins.
package com.getcapacitor;

import android.os.Bundle;
import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    protected final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = bridgeBuilder.create();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void registerPlugin(Class<? extends Plugin> plugin) {
        bridgeBuilder.addPlugin(plugin);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (bridge != null) bridge.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bridge != null) bridge.onStop();
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        super.onDestroy();
    }
}
