package com.vallelia.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IntroActivity, WebViewActivity and UpgradeActivity. */
public class ScreensTest extends AppTestCase {

    @Test
    public void introShowsPagesAndOpensLoginAndSignup() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();

        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(Color.parseColor("#31A9B9"), ((ColorDrawable) activity.findViewById(R.id.intro_background).getBackground()).getColor());
        activity.findViewById(R.id.buttonLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonSignup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webViewShowsPageUnderHeadlineAndUpCloses() {
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra("headline", "Forgot password")
                .putExtra("url", "https://www.todo-service.example/reset");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals("Forgot password", activity.getSupportActionBar().getTitle());
        assertEquals("https://www.todo-service.example/reset", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeTellsLimitAndButtonCloses() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

        assertTrue(((TextView) activity.findViewById(R.id.upgradeText)).getText().toString().contains(String.valueOf(Functions.maxFilesPerTask)));
        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
