package com.jallalix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity; the tap intent on alert notifications opens it.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate so the bridge loads the plugin.
        registerPlugin(SumfolioNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
