/*
 * Robolectric tests of ProjectsActivity's project list, a RecyclerView of rows that each show a
 * project headline and task count. The tests check the redirect of a logged-out user, that a
 * tapped row opens TasksActivity for its project, that a reused cell shows only its own project's
 * count, and that a tap is ignored while the list waits to be rebound.
 */
package com.vallelia.app.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.classes.Project;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectsActivityTest extends AppTestCase {

    @Test
    public void loggedOutUserIsSentToIntroInNewTask() {
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // A logged-out user is sent to IntroActivity in a cleared new task, and this activity
        // finishes.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsProjectsAndTapOpensItsTasks() {
        login();
        project("Home");
        Project work = project("Work");
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewProjects);
        List<String> shown = new ArrayList<>();
        int workRow = -1;
        // Rows are read by headline rather than by index, so the checks do not depend on the order
        // of the projects.
        for (int i = 0; i < list.getChildCount(); i++) {
            String headline = ((TextView) list.getChildAt(i).findViewById(R.id.workspaceName)).getText().toString();
            shown.add(headline);
            if (headline.equals("Work")) {
                workRow = i;
            }
        }
        assertEquals(2, shown.size());
        assertTrue(shown.contains("Home"));

        list.getChildAt(workRow).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
        // The tapped project's ID is passed to TasksActivity as the "ProjectID" int extra.
        assertEquals(work.ID, next.getIntExtra("ProjectID", 0));
    }

    @Test
    public void reusedCellShowsOnlyItsOwnProjectsCount() {
        login();
        Project home = project("Home");
        task(home, "Buy milk");
        project("Work");
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewProjects);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder cell = list.getChildViewHolder(list.getChildAt(0));
        TextView count = (TextView) cell.itemView.findViewById(R.id.workspaceSubheadline);
        // One cell is bound first to "Home", which has one task, and then to "Work", which has
        // none. The count must change from "1 task" to "", so binding clears the previous count
        // instead of leaving it in place.
        adapter.bindViewHolder(cell, 0);
        assertEquals("1 task", count.getText().toString());
        adapter.bindViewHolder(cell, 1);
        assertEquals("", count.getText().toString());
    }

    @Test
    public void tapOnCellAwaitingRebindIsIgnored() {
        login();
        project("Home");
        ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerViewProjects);
        // After notifyDataSetChanged and before the next layout pass, RecyclerView reports no
        // adapter position for its rows. A click in that window must start nothing.
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
