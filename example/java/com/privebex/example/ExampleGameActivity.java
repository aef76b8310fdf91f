/*
 * Drives the SDK bridge through the activity lifecycle. onCreate hands over the context, loads the
 * config asset and installs the built-in UI. Each later callback passes this activity to the
 * matching PriveBexSdkJsb hook, and the first onResume also starts bootstrap.
 */
package com.privebex.example;

import android.app.Activity;
import android.os.Bundle;

import com.privebex.sdk.cocos.PriveBexSdkJsb;

/**
 * Stands for the Cocos game's activity: it makes the calls the Cocos host makes, and no more.
 */
public class ExampleGameActivity extends Activity {
    public static final String CONFIG_ASSET = "data/sdk/privebex-sdk.json";
    /**
     * Set on the first onResume, so bootstrap runs once per activity instance rather than on every
     * return to the foreground.
     */
    private boolean bootstrapped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PriveBexSdkJsb.holdApplicationContext(this);
        PriveBexSdkJsb.init(CONFIG_ASSET);
        PriveBexSdkJsb.installBuiltinUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PriveBexSdkJsb.onActivityResumed(this);
        if (!bootstrapped) {
            bootstrapped = true;
            PriveBexSdkJsb.bootstrap();
        }
    }

    @Override
    protected void onPause() {
        // The pause, stop and destroy hooks run before the superclass call, while onResume calls
        // super first.
        PriveBexSdkJsb.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        PriveBexSdkJsb.onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PriveBexSdkJsb.onActivityDestroyed(this);
        super.onDestroy();
    }
}
