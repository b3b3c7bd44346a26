package com.cocos.game;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

/**
 * Initializes the asset pack (game_assets) root before the engine loads.
 */
public final class AssetPackHelper {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "AssetPackHelper";
    private static final String PACK_NAME = "game_assets";
    private static final String PACK_DATA_SUBDIR = "data";

    private static String sAssetPackRoot;

    static {
        try {
            System.loadLibrary("cocos");
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Sets the asset pack data root for engine file lookup. Call once before engine init.
     * Looks up the pack "game_assets" and passes its "data" directory to native code.
     */
    public static void setAssetPackRootBeforeEngineInit(Context context) {
        try {
            AssetPackLocation packLocation = AssetPackManagerFactory.getInstance(context).getPackLocation(PACK_NAME);
            // A null location means the pack is not available on the device. The root stays unset
            // and getAssetPackRoot returns "".
            if (packLocation == null) {
                // Only non-debuggable builds warn about a missing pack
                if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                    Log.w(TAG, "PAD getPackLocation(game_assets) is null (not from Play?). Install from Google Play for full resources, or build APK with USE_PAD_FOR_GGPLAY=false for local testing.");
                }
                return;
            }
            String packLocationStr = packLocation.assetsPath();
            if (packLocationStr == null || packLocationStr.isEmpty()) {
                return;
            }
            // Adds "data" with exactly one separator, e.g. "/x/assets" or "/x/assets/" both become
            // "/x/assets/data".
            String dataPath = packLocationStr.endsWith("/")
                    ? packLocationStr + PACK_DATA_SUBDIR
                    : packLocationStr + "/" + PACK_DATA_SUBDIR;
            // Stored before the native call, so the Java getter still reports the path if that
            // call throws.
            sAssetPackRoot = dataPath;
            setAssetPackPathFromJava(dataPath);
            Log.i(TAG, "PAD asset pack root set: " + dataPath);
        } catch (Throwable e) {
            Log.w(TAG, "AssetPackManager not available (e.g. not from Play)", e);
        }
    }

    /** Returns the asset pack data root set by setAssetPackRootBeforeEngineInit. */
    public static String getAssetPackRoot() {
        // Never returns null; "" means no root was set.
        return sAssetPackRoot != null ? sAssetPackRoot : "";
    }

    private static native void setAssetPackPathFromJava(String path);

}
