/*
 * Process-wide singleton that keeps the current activity and a list of SDKs. init replaces the
 * list and starts each SDK with the activity. onActivityResult passes each result to every SDK, in
 * list order.
 */
package com.cocos.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the game activity for the SDKs, starts each SDK it is given and forwards activity results
 * to them.
 */
public class SDKWrapper {

    public interface SDKInterface {
        void init(Context context);

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static final SDKWrapper instance = new SDKWrapper();

    private Activity activity;
    private final List<SDKInterface> sdks = new ArrayList<>();

    public static SDKWrapper shared() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * A second init drops the earlier SDKs, so only the latest set gets results. The activity is
     * stored and passed to each SDK as it is, even when null, as the Facebook test does.
     */
    public void init(Activity activity, SDKInterface... sdkList) {
        this.activity = activity;
        sdks.clear();
        sdks.addAll(Arrays.asList(sdkList));
        for (SDKInterface sdk : sdks) {
            sdk.init(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKInterface sdk : sdks) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }
}
