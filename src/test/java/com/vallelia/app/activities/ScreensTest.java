/*
 * Opens three simple screens with Robolectric and checks their visible content and where their
 * buttons lead. It then checks that list adapters built around a screen do not keep it alive after
 * it is destroyed. Each test builds its own activity with setup(), so no state is shared between
 * the tests.
 */
package com.vallelia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.adapters.CommentsListAdapter;
import com.vallelia.app.adapters.NotificationsListAdapter;
import com.vallelia.app.adapters.PriorityListAdapter;
import com.vallelia.app.adapters.ProjectListRecylerViewAdapter;
import com.vallelia.app.adapters.UserListAdapter;
import com.vallelia.app.classes.Comment;
import com.vallelia.app.classes.Notifications;
import com.vallelia.app.classes.Priority;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.User;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IntroActivity, WebViewActivity and UpgradeActivity; a closed screen's list adapters. */
public class ScreensTest extends AppTestCase {

    @Test
    public void introShowsPagesAndOpensLoginAndSignup() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();

        // The intro pager must hold four pages on the given background colour.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(Color.parseColor("#31A9B9"), ((ColorDrawable) activity.findViewById(R.id.intro_background).getBackground()).getColor());
        // getNextStartedActivity consumes each started intent, so the second call sees only the
        // one from the signup button.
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

        // The headline extra becomes the action bar title and the URL extra is what the web view
        // loads; the Up item finishes the screen.
        assertEquals("Forgot password", activity.getSupportActionBar().getTitle());
        assertEquals("https://www.todo-service.example/reset", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeTellsLimitAndButtonCloses() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

        // The upgrade text must mention the file limit per task taken from
        // Functions.maxFilesPerTask.
        assertTrue(((TextView) activity.findViewById(R.id.upgradeText)).getText().toString().contains(String.valueOf(Functions.maxFilesPerTask)));
        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedScreenIsNotKeptByListAdapters() throws Exception {
        ActivityController<UpgradeActivity> screen = Robolectric.buildActivity(UpgradeActivity.class).setup();
        Activity activity = screen.get();
        // Each adapter receives the activity as both its first and third argument and is dropped
        // at once, so only a reference stored elsewhere by its constructor could still hold the
        // activity.
        new UserListAdapter(activity, new ArrayList<User>(), activity, null, 0, false, null, null);
        new CommentsListAdapter(activity, new ArrayList<Comment>(), activity, new ArrayList<User>());
        new PriorityListAdapter(activity, new ArrayList<Priority>(), activity, null, 0);
        new NotificationsListAdapter(activity, new ArrayList<Notifications>(), activity);
        new ProjectListRecylerViewAdapter(activity, new ArrayList<Project>(), activity, null);
        // After the local variable and the controller, which also holds the activity, are cleared,
        // only this weak reference remains.
        WeakReference<Activity> closed = new WeakReference<>(activity);
        activity = null;
        screen.pause().stop().destroy();
        screen = null;
        idle();

        // Makes up to 20 collection attempts 20 ms apart, about 400 ms in all, because System.gc()
        // is only a request; the loop stops as soon as the activity has been collected.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(closed.get());
    }
}
