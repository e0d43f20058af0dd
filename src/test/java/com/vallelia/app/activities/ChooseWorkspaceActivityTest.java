/*
 * Robolectric tests of ChooseWorkspaceActivity, which lists the user's projects and lets one be
 * chosen for a home-screen widget. The first test creates a widget with WidgetProviderTest
 * helpers, taps its down button, and builds the activity from the intent that tap started. It then
 * checks the widget's stored state and the project it shows. The other tests cover the logged-out
 * and no-project cases, and check that a long press on a row does not also count as a tap.
 */
package com.vallelia.app.activities;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.adapters.WorkspaceListAdapter;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Workspace;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vallelia.app.services.WidgetProviderTest.createWidget;
import static com.vallelia.app.services.WidgetProviderTest.shownProject;
import static com.vallelia.app.services.WidgetProviderTest.started;
import static com.vallelia.app.services.WidgetProviderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseWorkspaceActivityTest extends AppTestCase {

    @Test
    public void tappedProjectBecomesTheWidgetsProject() {
        login();
        project("Home");
        Project work = project("Work");
        int widget = createWidget(context);
        // Tapping the widget's down button launches this activity, and started returns that launch
        // intent so the activity gets the same extras a real tap would give.
        tap(context, widget, R.id.down);
        ChooseWorkspaceActivity activity = Robolectric.buildActivity(ChooseWorkspaceActivity.class, started(ChooseWorkspaceActivity.class)).setup().get();
        idle();

        ListView list = (ListView) activity.findViewById(R.id.listViewWorkspaces);
        assertEquals("Work", ((TextView) list.getChildAt(1).findViewById(R.id.workspaceName)).getText().toString());
        list.getChildAt(1).findViewById(R.id.mainItem).performClick();

        // Choosing a row stores the project ID as the widget's state and redraws the widget with
        // that project.
        assertEquals(work.ID, Functions.getWidgetState(context, widget));
        assertEquals("Work", shownProject(context, widget));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingToChooseWithoutLoginOrProjects() {
        ChooseWorkspaceActivity loggedOut = Robolectric.buildActivity(ChooseWorkspaceActivity.class).setup().get();
        // Without a login a toast is shown but the activity stays open. Once logged in but with no
        // projects, it shows a toast and finishes.
        assertEquals("NOT_LOGGED_IN", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedOut.isFinishing());

        login();
        ChooseWorkspaceActivity empty = Robolectric.buildActivity(ChooseWorkspaceActivity.class).setup().get();
        assertEquals("PLEASE ADD A LIST FIRST", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void longPressOnWorkspaceRowIsNotAlsoATap() {
        login();
        project("Home");
        ChooseWorkspaceActivity activity = Robolectric.buildActivity(ChooseWorkspaceActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewWorkspaces);
        Workspace team = new Workspace();
        team.Headline = "Team";
        final List<String> calls = new ArrayList<>();
        // The adapter is replaced with one holding a single workspace and a callback that records
        // each call, so the row's click and long-click handling can be observed directly.
        list.setAdapter(new WorkspaceListAdapter(activity, new ArrayList<>(Arrays.asList(team)), activity, new WorkspaceListAdapter.WorkspaceListCallback() {
            public void onWorkspaceClick(Workspace workspace, int position) { calls.add("tap"); }
            public void onWorkspaceLongClick(Workspace workspace, int position) { calls.add("long press"); }
        }));
        idle();

        View row = list.getChildAt(0).findViewById(R.id.mainItem);
        // The arguments are downTime, eventTime, action, x, y and metaState. The press starts at
        // time 0 and is released at 2000 ms.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling two seconds while the finger is down lets the long-press timeout fire before the
        // release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // Only "long press" may be recorded, meaning the release after a long press does not also
        // fire a tap.
        assertEquals(Arrays.asList("long press"), calls);
    }
}
