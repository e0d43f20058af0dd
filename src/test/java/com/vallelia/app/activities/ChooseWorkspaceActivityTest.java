package com.vallelia.app.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.classes.Project;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.vallelia.app.services.WidgetProviderTest.createWidget;
import static com.vallelia.app.services.WidgetProviderTest.shownProject;
import static com.vallelia.app.services.WidgetProviderTest.started;
import static com.vallelia.app.services.WidgetProviderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChooseWorkspaceActivityTest extends AppTestCase {

    @Test
    public void tappedProjectBecomesTheWidgetsProject() {
        login();
        project("Home");
        Project work = project("Work");
        int widget = createWidget(context);
        tap(context, widget, R.id.down);
        ChooseWorkspaceActivity activity = Robolectric.buildActivity(ChooseWorkspaceActivity.class, started(ChooseWorkspaceActivity.class)).setup().get();
        idle();

        ListView list = (ListView) activity.findViewById(R.id.listViewWorkspaces);
        assertEquals("Work", ((TextView) list.getChildAt(1).findViewById(R.id.workspaceName)).getText().toString());
        list.getChildAt(1).findViewById(R.id.mainItem).performClick();

        assertEquals(work.ID, Functions.getWidgetState(context, widget));
        assertEquals("Work", shownProject(context, widget));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingToChooseWithoutLoginOrProjects() {
        ChooseWorkspaceActivity loggedOut = Robolectric.buildActivity(ChooseWorkspaceActivity.class).setup().get();
        assertEquals("NOT_LOGGED_IN", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedOut.isFinishing());

        login();
        ChooseWorkspaceActivity empty = Robolectric.buildActivity(ChooseWorkspaceActivity.class).setup().get();
        assertEquals("PLEASE ADD A LIST FIRST", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }
}
