/*
 * Robolectric tests of the game activity's start. They check that it registers itself with the SDK
 * wrapper, so both login events can open their screens. They also check that the asset pack root
 * becomes the game_assets pack's data folder when that folder exists, and an empty string with a
 * warning when it does not.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;

import com.cocos.service.SDKWrapper;
import com.facebook.login.LoginManager;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.mu77.GameScript;
import com.mu77.service.GoogleSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void forgetAssetPackRoot() throws Exception {
        // The root is static and the test class loader is shared between tests.
        Field root = AssetPackHelper.class.getDeclaredField("sAssetPackRoot");
        // The field is reached by reflection and set to null with no instance, which works because
        // it is static. This way a root found in one test is not seen by the next.
        root.setAccessible(true);
        root.set(null, null);
    }

    @Test
    public void startHandsTheActivityToBothSdks() {
        GameScript script = new GameScript();
        // GameScript runs the activity through onCreate, so the wrapper must already hold that
        // same instance.
        assertSame(script.activity, SDKWrapper.shared().getActivity());

        ShadowActivity shadow = shadowOf(script.activity);
        script.send("google.login", "");
        // Each login event must start its sign-in screen for a result under that SDK's own request
        // code, which shows each SDK was given a usable activity.
        assertEquals(GoogleSDK.RC_GOOGLE_SIGN_IN, shadow.getNextStartedActivityForResult().requestCode);
        script.send("facebook.login", "");
        assertEquals(LoginManager.REQUEST_CODE, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void installedAssetPackGivesItsDataFolder() {
        Context context = RuntimeEnvironment.getApplication();
        File assets = AssetPackManager.assetsFolder(context, "game_assets");
        // mkdirs must create the folder anew. The expected root is that folder's absolute path
        // plus /data.
        assertTrue(assets.mkdirs());

        new GameScript();
        assertEquals(assets.getAbsolutePath() + "/data", AssetPackHelper.getAssetPackRoot());
    }

    @Test
    public void missingAssetPackLeavesNoRootAndWarns() {
        new GameScript();
        // With no pack folder the root reads as an empty string rather than null, and a warning
        // naming game_assets is logged under the AssetPackHelper tag.
        assertEquals("", AssetPackHelper.getAssetPackRoot());
        assertTrue(ShadowLog.getLogsForTag("AssetPackHelper").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.contains("getPackLocation(game_assets) is null")));
    }
}
