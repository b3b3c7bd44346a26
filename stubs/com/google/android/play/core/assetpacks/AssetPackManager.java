/*
 * Stand-in for Play Asset Delivery's AssetPackManager. A pack counts as installed when the folder
 * <files dir>/assetpacks/<pack name>/assets is on the device's storage.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;

import java.io.File;

public class AssetPackManager {

    private final Context context;

    AssetPackManager(Context context) {
        this.context = context;
    }

    /** The folder that holds an installed pack's assets; a pack is installed by creating it. */
    public static File assetsFolder(Context context, String packName) {
        // Google's API has no such method; here a pack counts as installed once this folder
        // exists.
        return new File(new File(new File(context.getFilesDir(), "assetpacks"), packName), "assets");
    }

    /** Null when the pack is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File assets = assetsFolder(context, packName);
        return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
    }
}
