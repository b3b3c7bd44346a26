/*
 * Checks NativeHelper's two roles: static getters for app and device facts, and report methods
 * that each send a JSON argument to the script under an sdk.* event name. Several reports share
 * one event name, so the tests tell them apart by index in the order they were called.
 */
package com.mu77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

    @Test
    public void factsComeFromTheAppAndTheDevice() {
        GameScript script = new GameScript();
        Settings.Secure.putString(script.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A device answers the System table's android_id from the Secure table; Robolectric keeps
        // the two apart, so the test puts the id in both.
        Settings.System.putString(script.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // The version and channel expected here are fixed values of the app under test.
        assertEquals("1.0.0", NativeHelper.getVersionName());
        assertEquals("googleplay", NativeHelper.getChannelName());
        assertEquals("9774d56d682e549c", NativeHelper.getAndroidID());
        // The IMEI getter returns the Android id in upper case.
        assertEquals("9774D56D682E549C", NativeHelper.getIMEI());
    }

    @Test
    public void reportsReachTheScriptUnderTheirEvents() throws Exception {
        GameScript script = new GameScript();
        // A null last argument adds no extra key, as the last test checks.
        NativeHelper.handlerLoginSuccess("google", "uid-1", "tok", null);
        NativeHelper.handlerLoginCancel();
        NativeHelper.handlerLoginFail("no network");
        NativeHelper.handlerChangeAccount("google", "uid-2", "tok2", null);
        NativeHelper.handlerLogout();
        NativeHelper.handlerPaymentSuccess("google");
        NativeHelper.handlerPaymentFail("declined");
        NativeHelper.handlerPaymentCancel();
        NativeHelper.handlerPaymentOtherResult("google", 7, "body");
        NativeHelper.handlerShareResult("wechat");

        // Login success, cancel and fail all go under sdk.login_result, so indexes 0, 1 and 2
        // follow the call order above. A failure's text is kept under msg.
        List<JSONObject> logins = script.received("sdk.login_result");
        assertEquals("success uid-1 tok", logins.get(0).getString("result") + " "
                + logins.get(0).getString("uid") + " " + logins.get(0).getString("token"));
        assertEquals("cancel", logins.get(1).getString("result"));
        assertEquals("no network", logins.get(2).getString("msg"));
        assertEquals("uid-2", script.received("sdk.account_change").get(0).getString("uid"));
        // Logout sends an empty object, which prints as {}.
        assertEquals("{}", script.received("sdk.logout").get(0).toString());
        List<JSONObject> pays = script.received("sdk.pay_result");
        // The one-argument payment success still reports productType inapp.
        assertEquals("inapp", pays.get(0).getString("productType"));
        assertEquals("declined", pays.get(1).getString("result"));
        assertEquals("cancel", pays.get(2).getString("result"));
        JSONObject status = script.received("sdk.pay_status_result").get(0);
        // The other-result report puts its three arguments under platform, status and body in
        // sdk.pay_status_result.
        assertEquals("google 7 body", status.getString("platform") + " " + status.getInt("status") + " " + status.getString("body"));
        assertEquals("wechat", script.received("sdk.share_result").get(0).getString("msg"));
    }

    @Test
    public void nullFieldsAreLeftOutAndOtherKeysOverrideFixedOnes() throws Exception {
        GameScript script = new GameScript();
        NativeHelper.handlerLoginSuccess("facebook", "uid", null, null);
        NativeHelper.handlerPaymentSuccess("google", "pkg", "gem", "tok", "inapp",
                new JSONObject().put("result", "restored").put("orderId", "o-1"));

        JSONObject login = script.received("sdk.login_result").get(0);
        // A null token is left out of the JSON rather than written as null, and the same holds for
        // the null fourth argument.
        assertFalse(login.has("token"));
        assertFalse(login.has("other"));
        JSONObject pay = script.received("sdk.pay_result").get(0);
        // The extra object's keys are written after the fixed ones. Its result therefore replaces
        // the fixed value and its orderId is added, while productId keeps the passed gem.
        assertEquals("restored", pay.getString("result"));
        assertEquals("o-1", pay.getString("orderId"));
        assertEquals("gem", pay.getString("productId"));
    }
}
