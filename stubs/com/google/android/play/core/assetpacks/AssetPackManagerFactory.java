/*
 * Stand-in for Play Asset Delivery's AssetPackManagerFactory (packs are delivered by the Play
 * Store, which is not here).
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {

    private AssetPackManagerFactory() {
    }

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context);
    }
}
