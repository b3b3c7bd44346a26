/*
 * Game activity that sets the asset pack root before anything else in onCreate, then registers
 * itself with the SDK wrapper together with a Google and a Facebook SDK. Every activity result is
 * passed on to the wrapper, which hands it to those SDKs.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.service.SDKWrapper;
import com.mu77.service.FacebookLoginSDK;
import com.mu77.service.GoogleSDK;

/**
 * The game activity: sets the asset pack root before the engine starts, then starts the SDKs.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AssetPackHelper.setAssetPackRootBeforeEngineInit(this);
        super.onCreate(savedInstanceState);
        // The order of the SDKs here is the order in which each one is started and later receives
        // activity results.
        SDKWrapper.shared().init(this, new GoogleSDK(), new FacebookLoginSDK());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
    }
}
