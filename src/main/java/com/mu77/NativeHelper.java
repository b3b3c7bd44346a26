/*
 * Static bridge between Android-side SDK callbacks and the game script. Each handler builds a
 * small JSON object and sends it through JsbBridgeWrapper as a named event, so the script tells
 * outcomes apart by event name plus the "result" field. The getters read the app version, the
 * channel config from the asset file service.json, and device identifiers, all through the
 * activity held by SDKWrapper. The parsed channel config is cached in a static field after the
 * first successful read. Most failures are logged and turned into an empty string rather than
 * thrown.
 */
package com.mu77;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeHelper {

    private static final String TAG = NativeHelper.class.getName();

    /**
     * Parsed service.json; it stays null while the file is missing, empty or invalid, so each
     * later getChannel call reads and parses the file again.
     */
    private static JSONObject channel;

    public static String getVersionName() {

        try {
            // A missing activity or package lookup error is caught below, making the method return
            // "".
            Context context = SDKWrapper.shared().getActivity();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getChannelName() {
        JSONObject channelJson = getChannel();
        // Null here means service.json was missing, empty or not valid JSON.
        if (channelJson == null)
            return "";


        // For {"channel":"gp"} this gives "gp"; for {} it gives "UNKNOWN".
        return channelJson.optString("channel", "UNKNOWN");
    }

    public static JSONObject getChannel() {
        if (channel != null) {
            return channel;
        }
        String json = getChannelStr();
        JSONObject res = null;
        // An empty string marks a missing or unreadable file, so parsing is skipped instead of
        // raising JSONException.
        if (!json.isEmpty()) {
            try {
                res = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "jsonerr", e);
            }
        }
        // Failure stores null, which lets the next call retry the read.
        channel = res;
        return channel;
    }

    private static String getChannelStr() {
        String gameConfigName = "service.json";
        // Lines are joined without separators; JSON tolerates this because newlines only separate
        // tokens.
        StringBuilder builder = new StringBuilder();
        // If getActivity returns null, the NullPointerException reaches the caller, since only
        // IOException is caught below.
        Context context = SDKWrapper.shared().getActivity();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(gameConfigName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            // Partial content is discarded so a read error yields "" rather than truncated JSON.
            builder.delete(0, builder.length());
        }
        // Trimming makes a whitespace-only file count as empty.
        return builder.toString().trim();
    }

    public static void handlerChangeAccount(String method, String uid, String token, JSONObject other){
    	// With Android's JSONObject, putting a null value removes the key, so null uid, token or
    	// other are simply left out of the event.
    	JSONObject res = new JSONObject();
        try {
            res.put("result", "success");
            res.put("method", method);
            res.put("uid", uid);
            res.put("token", token);
            res.put("other", other);
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        // Account switches use their own event name, while login outcomes share sdk.login_result.
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.account_change", res.toString());
    }

    public static void handlerLoginSuccess(String method, String uid, String token, JSONObject other){
        JSONObject res = new JSONObject();
        try {
            res.put("result", "success");
            res.put("method", method);
            res.put("uid", uid);
            res.put("token", token);
            res.put("other", other);
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        // Success, cancel and fail all send sdk.login_result; the script distinguishes them by the
        // "result" value.
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.login_result", res.toString());
    }

    public static void handlerLoginCancel(){
        JSONObject res = new JSONObject();
        try {
            res.put("result", "cancel");
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.login_result", res.toString());
    }

    public static void handlerLoginFail(String result){
        JSONObject res = new JSONObject();
        try {
            res.put("result", "fail");
            // A null result leaves "msg" out of the object.
            res.put("msg", result);
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.login_result", res.toString());
    }

    public static void handlerLogout(){
        // The event carries an empty object, "{}".
        JSONObject res = new JSONObject();
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.logout", res.toString());
    }

    public static void handlerPaymentSuccess(String method){
        // The overloads chain down to the six-argument form, filling in "" for packageName,
        // productId and token, "inapp" for productType, and null for other.
        handlerPaymentSuccess(method, "", "", "");
    }

    public static void handlerPaymentSuccess(String method, String packageName, String productId, String token){
        handlerPaymentSuccess(method, packageName, productId, token, "inapp");
    }

    public static void handlerPaymentSuccess(String method, String packageName, String productId, String token, String productType){
        handlerPaymentSuccess(method, packageName, productId, token, productType, null);
    }

    public static void handlerPaymentSuccess(String method, String packageName, String productId, String token, String productType, JSONObject other){
        JSONObject res = new JSONObject();
        try {
            res.put("result", "success");
            res.put("method", method);
            res.put("packageName", packageName);
            res.put("productId", productId);
            res.put("token", token);
            res.put("productType", productType);
            // Keys from other are copied to the top level after the fixed fields, so a matching
            // key overrides them; for example other {"result":"x"} replaces "success".
            if (other != null) {
                Iterator<String> ks = other.keys();
                while (ks.hasNext()) {
                    String key = ks.next();
                    res.put(key, other.get(key));
                }
            }
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.pay_result", res.toString());
    }

    public static void handlerPaymentFail(String result){
        JSONObject res = new JSONObject();
        try {
            // The caller's string is sent as the result verbatim, unlike the cancel handler, which
            // fixes it to "cancel".
            res.put("result", result);
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.pay_result", res.toString());
    }

    public static void handlerPaymentCancel(){
        JSONObject res = new JSONObject();
        try {
            res.put("result", "cancel");
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.pay_result", res.toString());
    }

    public static void handlerPaymentOtherResult(String platform, int code, String msg){
        JSONObject res = new JSONObject();
        try {
            res.put("platform", platform);
            // The code is stored as a JSON number under "status".
            res.put("status", code);
            res.put("body", msg);
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.pay_status_result", res.toString());
    }

    /**
     * Public mutable identifiers that this class never assigns; they stay "" until outside code
     * sets them.
     */
    public static String OAID = "";
    public static String VAID = "";
    public static String AAID = "";

    /**
     * Returns whatever value was last assigned to OAID.
     */
    public static String getOAID() {
        try {
            return OAID;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getVAID() {
        try {
            return VAID;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAAID() {
        try {
            return AAID;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAndroidID() {
        try {
            // The secure setting can be null, and that null is passed through unchanged.
            return Settings.Secure.getString(SDKWrapper.shared().getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getIMEI() {
        //获取手机IMEI码
        try {
            Context context = SDKWrapper.shared().getActivity();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Below Android 10, getImei is called by reflection, so a missing method or a
            // permission error surfaces as an exception and yields "".
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return (String) telephonyManager.getClass().getMethod("getImei").invoke(telephonyManager);
            }else{
                // From Android 10 on, the ANDROID_ID setting is returned in upper case; a null
                // value throws here and is caught, giving "".
                return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getShareType() {

        // No share type is reported; the result is the empty string.
        return "";
    }

    public static void handlerShareResult(String result){
        Log.d(TAG, "handlerShareResult = " + result );
        JSONObject res = new JSONObject();
        try {
            res.put("result", "success");
            // The "type" field marks the payload as a share result within sdk.share_result.
            res.put("type", "shareResult");
            res.put("msg", result);
        }catch(JSONException e){
            Log.e(TAG, e.toString());
        }
        JsbBridgeWrapper.getInstance().dispatchEventToScript("sdk.share_result", res.toString());
    }
}
