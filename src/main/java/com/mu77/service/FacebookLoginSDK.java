/*
 * Connects the Facebook login SDK to the game's script side through a bridge event. init creates a
 * callback manager, registers login callbacks that report success, cancellation or failure through
 * NativeHelper, and listens for the "facebook.login" script event to start a login. The login
 * result comes back in the host activity's onActivityResult, which must be forwarded to this class
 * so the callback manager can dispatch it to the registered callbacks. init therefore has to run
 * before either the event or a result arrives.
 */
package com.mu77.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mu77.NativeHelper;

import java.util.Arrays;

public class FacebookLoginSDK implements SDKWrapper.SDKInterface {
    private final static String TAG = "FacebookLoginSDK";

    /**
     * Static, so a later init replaces it. onActivityResult ignores results until init has set it.
     */
    private static CallbackManager callbackManager;

    @Override
    public void init(Context context) {
        Log.d(TAG, "init FacebookLoginSDK");
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (loginResult != null && loginResult.getAccessToken() != null) {
                            String facebookId = loginResult.getAccessToken().getUserId();
                            String token = loginResult.getAccessToken().getToken();

                            // A null id or token is sent as an empty string, so the receiver
                            // always gets non-null values.
                            NativeHelper.handlerLoginSuccess("facebook", facebookId==null?"":facebookId, token==null?"":token, null);
                        } else {
                            NativeHelper.handlerLoginFail("LoginResult is null");
                        }
                    }

                    @Override
                    public void onCancel() {
                        NativeHelper.handlerLoginCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        NativeHelper.handlerLoginFail(error != null ? error.getMessage() : "unknown");
                    }
                });

        JsbBridgeWrapper.getInstance().addScriptEventListener("facebook.login", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "facebook.login");
                doFacebookLogin();
            }
        });
    }

    private void doFacebookLogin() {
        // A login needs a live activity, so without one a failure is reported at once.
        if (SDKWrapper.shared().getActivity() == null) {
            NativeHelper.handlerLoginFail("activity is null");
            return;
        }
        // Asks for the email and public_profile read permissions. The outcome reaches the
        // callbacks above only after onActivityResult is forwarded.
        LoginManager.getInstance().logInWithReadPermissions(SDKWrapper.shared().getActivity(), Arrays.asList("email", "public_profile"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
