/*
 * Gates the start of the game screen on a stored privacy-consent flag. On creation it reads an int
 * from private shared preferences. A value of 1 forwards straight to AppActivity and finishes this
 * activity. Any other value builds a dialog that can't be cancelled, from a bundled text asset,
 * and turns three bracketed titles inside that text into underlined links that open web pages.
 * Agreeing stores 1 and forwards, while disagreeing only closes the activity, so the dialog
 * appears again on the next launch.
 */
package com.mu77.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.Explode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cocos.game.AppActivity;
import com.mu77.cms.global.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PrivacyActivity extends Activity {

    /**
     * File name of the preferences. Together with the key below it, this locates the consent flag,
     * so changing either one makes earlier consent unreadable and the dialog shows again.
     */
    final static String SharedPreferencesPrivacy = "CardMonster";
    static String SharedPreferencesKey = "CardMonster_H5";
    /**
     * Only showPrivacyFrame assigns this, and both click handlers dismiss it, so they rely on the
     * dialog having been created first.
     */
    Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The choice is made before any content view is set, so when consent is stored this
        // activity shows nothing of its own.
        if (checkAgreePrivacy()) {
            nextGame();
        } else {
            showPrivacyFrame();
        }
        Log.d(getClass().getName(), "========================");
    }

    private boolean checkAgreePrivacy() {
        SharedPreferences settings = getSharedPreferences(SharedPreferencesPrivacy, MODE_PRIVATE);
        // A missing key defaults to 0, so a fresh install, or any stored value other than 1,
        // counts as not agreed.
        int value = settings.getInt(SharedPreferencesKey, 0);
        return (value == 1);
    }

    public void setAgreePrivacy(int v) {
        SharedPreferences share = getSharedPreferences(SharedPreferencesPrivacy, MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(SharedPreferencesKey, v);
        // commit writes synchronously, so the flag is on disk before nextGame finishes this
        // activity.
        editor.commit();
    }

    /**
     * Reads the stream as UTF-8, line by line, and appends "\n" after every line. "\r\n" endings
     * therefore become "\n", and a last line without a newline gains one. A read error is printed,
     * and the text read so far is returned.
     */
    public String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * try-with-resources closes the asset stream once reading ends. It returns null when the asset
     * can't be opened.
     */
    public String loadPrivacy(String psName) {
        try (InputStream inputStream = this.getAssets().open(psName)) {
            return getString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onClickAgree(View view) {
        Log.d(getClass().getName(), "onClickAgree..");
        dialog.dismiss();
        setAgreePrivacy(1);
        nextGame();
    }

    private void nextGame() {
        //gotoGame
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // finish removes this activity from the back stack, so pressing Back in the game does not
        // return to the consent screen.
        finish();
    }

    public void onClickDisagree(View view) {
        Log.d(getClass().getName(), "onClickDisagree..");
        dialog.dismiss();
        finish();
    }

    private void _openUrl(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void _doAutoLinkClick(String linkStr) {
        Toast.makeText(this, linkStr, Toast.LENGTH_SHORT).show();
        // Matches on the exact title text. Any other text only shows the toast.
        switch (linkStr) {
            case "《游戏用户服务协议》":
                _openUrl("https://www.game-studio.example/agreement_m.html");
                break;
            case "《游戏用户隐私政策》":
                _openUrl("http://www.game-studio.example/privacy.html");
                break;
            case "《第三方信息共享清单》":
                _openUrl("https://www.game-studio.example/third_part.html");
                break;
        }
    }

    /**
     * Marks every occurrence of linkStr, working from the end. lastIndexOf finds the last one, a
     * span covers it, then the method recurses on the text before it. Example: content "A《X》B《X》"
     * with link "《X》" (length 3) spans 5..8, recurses on "A《X》B" and spans 1..4, then finds
     * nothing in "A" and stops. Prefix indices equal builder indices because strContent is the
     * text the builder was made from.
     */
    public void addHyperLinkStr(SpannableStringBuilder builder, final String strContent, final String linkStr) {
        int posLink = strContent.lastIndexOf(linkStr);
        if (posLink >= 0) {
            int spanEnd = posLink + linkStr.length();
            try {
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        _doAutoLinkClick(linkStr);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Overrides the default link colour with blue and forces an underline each
                        // time the span is drawn.
                        ds.setColor(Color.parseColor("#0000FF"));
                        ds.setUnderlineText(true);
                    }

                }, posLink, spanEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                addHyperLinkStr(builder, strContent.substring(0, posLink), linkStr);
            } catch (Exception e) {
                // Logs the start and end offsets of the span that failed before printing the
                // exception.
                Log.d("appapctivity", "addHyperLinkStr.." + posLink + ".." + spanEnd);
                e.printStackTrace();
            }
        }

    }

    public void showPrivacyFrame() {
        try {
            String privacyText = loadPrivacy("privacy.txt");
            View view_alert = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
            TextView tv_title = view_alert.findViewById(R.id.tv_title);
            tv_title.setText("游戏服务协议");
            TextView tv_content = view_alert.findViewById(R.id.tv_content);

            // The builder's character indices match privacyText, which is why the same string is
            // passed to each addHyperLinkStr call.
            SpannableStringBuilder spannableString = new SpannableStringBuilder(privacyText);

            addHyperLinkStr(spannableString, privacyText, "《游戏用户服务协议》");
            addHyperLinkStr(spannableString, privacyText, "《游戏用户隐私政策》");
            addHyperLinkStr(spannableString, privacyText, "《第三方信息共享清单》");
            // Without LinkMovementMethod, taps on the text never reach ClickableSpan.onClick.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(spannableString);

            // setCancelable(false) stops Back and outside taps from dismissing the dialog, so only
            // agree or disagree closes it.
            dialog = new AlertDialog.Builder(this, R.style.AppTheme)
                    .setView(view_alert)
                    .setCancelable(false)
                    .create();

            dialog.getWindow().setEnterTransition(new Explode().setDuration(300));
            dialog.getWindow().setExitTransition(new Explode().setDuration(300));
            dialog.show();

            // The size is set after show(). Each dimension is two thirds of the screen, multiplied
            // before dividing in integer math, for example 1080x1920 gives 720x1280.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = dm.widthPixels * 2 / 3;
            params.height = dm.heightPixels * 2 / 3;
            dialog.getWindow().setAttributes(params);
            // Replaces the default window background with a transparent one behind the inflated
            // view.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        } catch (Exception e) {
            Log.d("appapctivity", "ShowPrivacyFrame");
            e.printStackTrace();
        }
    }
}
