/*
 * Checks, under Robolectric, that google.login sent from the game script starts the sign-in screen
 * for a result with RC_GOOGLE_SIGN_IN, an email request and the server_client_id string. It also
 * checks that what that screen returns reaches the script as sdk.login_result. The helper login
 * plays that screen. Each test builds its own GameScript, and the second runs four logins on one
 * script and reads their results in order.
 */
package com.mu77.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cocos.service.SDKWrapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.mu77.GameScript;
import com.mu77.cms.global.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    /** Sends google.login and answers the sign-in screen with that result. */
    private void login(GameScript script, Intent result) {
        script.send("google.login", "");
        // Takes the screen started during the send; if none was started it is null and the next
        // line fails the test.
        ShadowActivity.IntentForResult screen = shadowOf(script.activity).getNextStartedActivityForResult();
        assertEquals(GoogleSDK.RC_GOOGLE_SIGN_IN, screen.requestCode);
        assertTrue(screen.intent.getBooleanExtra(GoogleSignInClient.EXTRA_REQUEST_EMAIL, false));
        assertEquals(script.activity.getString(R.string.server_client_id),
                screen.intent.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID));
        // Robolectric matches the intent to the request code it was started with, so the activity
        // always gets RESULT_OK for RC_GOOGLE_SIGN_IN; outcomes differ only in the extras of
        // result.
        shadowOf(script.activity).receiveResult(screen.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void loginReportsUserIdAndIdToken() throws Exception {
        GameScript script = new GameScript();
        login(script, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "1178").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "eyJ"));

        JSONObject result = script.single("sdk.login_result");
        assertEquals("success google 1178 eyJ", result.getString("result") + " " + result.getString("method")
                + " " + result.getString("uid") + " " + result.getString("token"));
    }

    @Test
    public void statusCodesAndMissingIdAreMapped() throws Exception {
        GameScript script = new GameScript();
        login(script, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 12501));
        login(script, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 10));
        login(script, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7).putExtra(GoogleSignIn.EXTRA_STATUS_MESSAGE, "NETWORK_ERROR"));
        login(script, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "player@example.com"));
        // Fed straight to SDKWrapper with request code 9002 after the logins; the count of four
        // below requires it to add no sdk.login_result.
        SDKWrapper.shared().onActivityResult(9002, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "x"));

        List<JSONObject> results = script.received("sdk.login_result");
        assertEquals(4, results.size());
        assertEquals("cancel", results.get(0).getString("result"));
        assertTrue(results.get(1).getString("msg").startsWith("DEVELOPER_ERROR(10): "));
        // No status message was given, so the message ends with 10, a colon and nothing after it,
        // the same code: message form that gives 7: NETWORK_ERROR below.
        assertTrue(results.get(1).getString("msg").endsWith("原消息: 10: "));
        assertEquals("fail 7: NETWORK_ERROR", results.get(2).getString("result") + " " + results.get(2).getString("msg"));
        assertEquals("player@example.com", results.get(3).getString("uid"));
        assertEquals("", results.get(3).getString("token"));
    }
}
