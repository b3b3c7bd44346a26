/*
 * Tests PrivacyActivity as a gate on first launch. It shows an agreement dialog whose text holds
 * blue, underlined links. Agreeing stores 1 under CardMonster_H5 in the CardMonster preferences,
 * starts AppActivity and finishes. A later launch finds that value and goes straight on, while
 * disagreeing only finishes.
 */
package com.mu77.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.mu77.cms.global.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private SharedPreferences prefs() {
        // The same file name and mode the activity must use, or the asserts would not see its
        // writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CardMonster", Context.MODE_PRIVATE);
    }

    @Test
    public void dialogShowsPrivacyTextWithItsThreeLinks() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("游戏服务协议", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // All clickable spans in the content are gathered; only the first is clicked below.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // privacy.txt names the privacy policy twice: every occurrence becomes a link.
        assertEquals(4, spans.length);
        for (ClickableSpan span : spans) {
            String link = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            assertTrue(link, Arrays.asList("《游戏用户服务协议》", "《游戏用户隐私政策》", "《第三方信息共享清单》").contains(link));
            TextPaint paint = new TextPaint();
            span.updateDrawState(paint);
            // Drawing any link onto a plain TextPaint must give blue with an underline.
            assertEquals(Color.BLUE, paint.getColor());
            assertTrue(paint.isUnderlineText());
        }

        ClickableSpan agreement = spans[0];
        String link = text.subSequence(text.getSpanStart(agreement), text.getSpanEnd(agreement)).toString();
        // Clicking a link must show a toast with the link's own text and start a VIEW intent for
        // an http address.
        agreement.onClick(content);
        assertEquals(link, ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("http"));
    }

    @Test
    public void agreeStoresAgreementStartsGameAndLaterLaunchesSkipTheDialog() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();

        // The stored value must be 1; the 0 is only the fallback for a missing key.
        assertEquals(1, prefs().getInt("CardMonster_H5", 0));
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Reset clears the remembered dialog, so the null check below sees only dialogs from the
        // second launch.
        ShadowDialog.reset();
        PrivacyActivity again = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(AppActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void disagreeClosesWithoutStoring() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();

        assertTrue(activity.isFinishing());
        // contains, not getInt, tells a missing key apart from a stored value.
        assertFalse(prefs().contains("CardMonster_H5"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
