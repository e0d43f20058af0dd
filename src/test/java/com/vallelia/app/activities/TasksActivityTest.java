/*
 * Opens TasksActivity for a project and checks list order, the check button, taps, the add button
 * and swipe-to-delete, reading the list through the RecyclerView's laid-out rows. headlines idles
 * first so pending list updates are drawn. row finds a row by looking up its headline in that
 * list, so a headline must be on screen to be found. swipe reaches past the ItemTouchHelper to
 * call its callback directly in place of a touch gesture.
 */
package com.vallelia.app.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.adapters.TasksListRecylerViewAdapter;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TasksActivityTest extends AppTestCase {

    private TasksActivity open(Project project) {
        login();
        Intent intent = new Intent(context, TasksActivity.class).putExtra("ProjectID", project.ID);
        TasksActivity activity = Robolectric.buildActivity(TasksActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(TasksActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerViewTasks);
    }

    private static List<String> headlines(TasksActivity activity) {
        idle();
        RecyclerView list = list(activity);
        List<String> headlines = new ArrayList<>();
        // Only child views that are currently laid out are read, so rows scrolled off screen are
        // not included.
        for (int i = 0; i < list.getChildCount(); i++) {
            headlines.add(((TextView) list.getChildAt(i).findViewById(R.id.taskName)).getText().toString());
        }
        return headlines;
    }

    private static View row(TasksActivity activity, String headline) {
        // Looks up the index in the same child order; an unknown headline gives -1.
        return list(activity).getChildAt(headlines(activity).indexOf(headline));
    }

    /** Swipes the task's row away, as the list's ItemTouchHelper reports it. */
    public static void swipe(TasksActivity activity, String headline) throws Exception {
        RecyclerView list = list(activity);
        // The helper is taken as the list's first item decoration, which is where ItemTouchHelper
        // registers itself when attached.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // mCallback is private in ItemTouchHelper, so it is read by reflection; if the support
        // library names the field differently, this throws NoSuchFieldException.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // The holder comes from the row's current view, and onSwiped is called as if the row had
        // been swiped left.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(activity, headline));
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(holder, ItemTouchHelper.LEFT);
    }

    @Test
    public void showsOpenTasksInStoredSort() {
        Project project = project("Home");
        task(project, "Banana");
        task(project, "apple");
        task(project, "Cherry");
        // Status 1 marks the task done, so it must not appear among the listed headlines.
        Task done = task(project, "Aardvark");
        done.Status = 1;
        done.Commit(context);
        // Position 3 of Sort.GetSorts: by headline, ignoring case.
        Functions.setTasksSort(context, project.ID, 3);

        TasksActivity activity = open(project);

        // apple before Banana shows that the comparison ignores case.
        assertEquals(Arrays.asList("apple", "Banana", "Cherry"), headlines(activity));
    }

    @Test
    public void checkCompletesTaskOrMovesRepeatingTaskToNextDate() {
        Project project = project("Home");
        Task plain = task(project, "Plain");
        Task daily = new Task();
        daily.ProjectID = project.ID;
        daily.Headline = "Daily";
        daily.Date = new GregorianCalendar(2030, Calendar.MAY, 6, 9, 0).getTime();
        // The repetition is written directly as stored JSON; the check below expects it to move
        // 9:00 on 6 May 2030 to 9:00 on 7 May and keep status 0.
        daily.RecurringAlarm = "{\"Type\":1,\"Repetition\":1}";
        daily.Commit(context);
        TasksActivity activity = open(project);

        // The plain task is marked done with a completion date and leaves the list; the repeating
        // task stays listed under its new date.
        row(activity, "Plain").findViewById(R.id.checkButton).performClick();
        assertEquals(1, new Task().GetTask(context, plain.ID).Status);
        assertNotNull(new Task().GetTask(context, plain.ID).completedate);
        assertEquals(Arrays.asList("Daily"), headlines(activity));

        row(activity, "Daily").findViewById(R.id.checkButton).performClick();
        Task moved = new Task().GetTask(context, daily.ID);
        assertEquals(0, moved.Status);
        assertEquals(new GregorianCalendar(2030, Calendar.MAY, 7, 9, 0).getTime(), moved.Date);
        assertEquals(Arrays.asList("Daily"), headlines(activity));
    }

    @Test
    public void tapOpensTask() {
        Project project = project("Home");
        Task task = new Task();
        task.ProjectID = project.ID;
        // WorkspaceID 4 must be passed on in the intent along with the task ID.
        task.WorkspaceID = 4;
        task.Headline = "Call";
        task.Commit(context);
        TasksActivity activity = open(project);

        row(activity, "Call").performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(task.ID, next.getIntExtra("TaskID", 0));
        assertEquals(4, next.getIntExtra("WorkspaceID", 0));
    }

    @Test
    public void addOpensAddTaskForProject() {
        Project project = project("Home");
        TasksActivity activity = open(project);

        activity.findViewById(R.id.add).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(project.ID, next.getIntExtra("ProjectID", 0));
    }

    @Test
    public void swipeDeletesTask() throws Exception {
        Project project = project("Home");
        Task gone = task(project, "Gone");
        Task kept = task(project, "Kept");
        TasksActivity activity = open(project);
        swipe(activity, "Gone");

        assertNull(new Task().GetTask(context, gone.ID));
        assertEquals("Kept", new Task().GetTask(context, kept.ID).Headline);
        assertEquals(Arrays.asList("Kept"), headlines(activity));
    }

    @Test
    public void tapAfterSwipeReportsTheRowsCurrentPosition() throws Exception {
        Project project = project("Home");
        task(project, "Gone");
        task(project, "Kept");
        TasksActivity activity = open(project);
        final List<Integer> positions = new ArrayList<>();
        // This recording callback replaces the activity's own; reloadTasks rebinds the list so the
        // adapter uses it.
        activity.taskListCallback = new TasksListRecylerViewAdapter.TaskListCallback() {
            public void onTaskClick(Task task, View mainItem, int position, int checked) { positions.add(position); }
            public void onTaskLongClick(Task task, View mainItem, int position, int checked) { positions.add(position); }
            public void onTaskCheckClick(Task task, TasksListRecylerViewAdapter adapter, ImageView check, RelativeLayout mainItem, int position, int checked) { positions.add(position); }
        };
        activity.reloadTasks();
        assertEquals(Arrays.asList("Gone", "Kept"), headlines(activity));
        // After Gone is swiped, Kept slides from position 1 to 0; a tap, a long press and a check
        // tap must each report 0, the row's current position, not the one it was bound at.
        swipe(activity, "Gone");

        View kept = row(activity, "Kept");
        kept.performClick();
        kept.performLongClick();
        kept.findViewById(R.id.checkButton).performClick();
        assertEquals(Arrays.asList(0, 0, 0), positions);
    }

    @Test
    public void unknownProjectClosesWithToast() {
        login();
        Intent intent = new Intent(context, TasksActivity.class).putExtra("ProjectID", 99);
        // No idle is needed, because the missing project already finishes the screen with a toast
        // during setup.
        TasksActivity activity = Robolectric.buildActivity(TasksActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals("PLEASE ADD A LIST FIRST", ShadowToast.getTextOfLatestToast());
    }
}
