/*
 * Tests the Facebook login through the script bridge. facebook.login must start a login screen
 * asking for email and public_profile. The result fed back to the activity goes through the
 * wrapper to the SDK and is reported under sdk.login_result as success, cancel or fail.
 */
package com.mu77.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cocos.service.SDKWrapper;
import com.facebook.login.LoginManager;
import com.mu77.GameScript;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginSDKTest {

    /** Sends facebook.login and answers the login screen with that result. */
    private void login(GameScript script, int resultCode, Intent result) {
        script.send("facebook.login", "");
        Intent screen = shadowOf(script.activity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("email", "public_profile"), screen.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // receiveResult answers the started screen the way the system would, which goes through
        // AppActivity.onActivityResult and the wrapper to the SDK.
        shadowOf(script.activity).receiveResult(screen, resultCode, result);
    }

    @Test
    public void loginReportsUserIdAndToken() throws Exception {
        GameScript script = new GameScript();
        login(script, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "10001").putExtra(LoginManager.EXTRA_TOKEN, "EAAB"));

        JSONObject result = script.single("sdk.login_result");
        assertEquals("success facebook 10001 EAAB", result.getString("result") + " " + result.getString("method")
                + " " + result.getString("uid") + " " + result.getString("token"));
    }

    @Test
    public void cancelErrorAndMissingActivityAreReported() throws Exception {
        GameScript script = new GameScript();
        login(script, Activity.RESULT_CANCELED, null);
        // A cancelled result without extras counts as cancel. One that carries an error extra
        // counts as fail, with the error as msg.
        login(script, Activity.RESULT_CANCELED, new Intent().putExtra(LoginManager.EXTRA_ERROR, "net::ERR_TIMED_OUT"));
        // Starting the wrapper again with a null activity makes the next login report "activity is
        // null" instead of starting a screen.
        SDKWrapper.shared().init(null, new FacebookLoginSDK());
        script.send("facebook.login", "");

        List<JSONObject> results = script.received("sdk.login_result");
        assertEquals("cancel", results.get(0).getString("result"));
        assertEquals("fail net::ERR_TIMED_OUT", results.get(1).getString("result") + " " + results.get(1).getString("msg"));
        assertEquals("activity is null", results.get(2).getString("msg"));
    }
}
