/*
 * Opens TaskActivity for tasks committed to the local store and checks the detail view, the
 * attachment strip and the case of a missing task. open logs in and idles the main looper after
 * setup, so the screen's loading work has finished before any assertion runs. attach commits one
 * attachment row for a task, which lets a test add attachments before or after the screen opens.
 */
package com.vallelia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.classes.Comment;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.TaskAssignedUsers;
import com.vallelia.app.classes.TaskAttachment;
import com.vallelia.app.classes.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskActivityTest extends AppTestCase {

    private TaskActivity open(int taskID) {
        login();
        Intent intent = new Intent(context, TaskActivity.class).putExtra("TaskID", taskID);
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void attach(Task task, String name) {
        TaskAttachment attachment = new TaskAttachment();
        attachment.TaskID = task.ID;
        attachment.Name = name;
        attachment.Commit(context);
    }

    @Test
    public void showsTaskWithAssigneeAndComments() {
        Task task = task(project("Home"), "Call Bea");
        task.Description = "About the trip";
        // Priority 2 is expected to display as the priority_critical string.
        task.Priority = 2;
        task.Date = new GregorianCalendar(2030, Calendar.MAY, 6, 14, 30).getTime();
        task.Commit(context);
        User bea = new User();
        bea.UserID = 7;
        bea.Name = "Bea";
        bea.Commit(context);
        TaskAssignedUsers assigned = new TaskAssignedUsers();
        assigned.TaskID = task.ID;
        assigned.UserID = 7;
        // Links user 7 to the task as assignee; the comment below refers to the same user only by
        // ID.
        assigned.Commit(context);
        Comment comment = new Comment();
        comment.TaskID = task.ID;
        comment.UserID = 7;
        comment.Comment = "Done soon";
        comment.Created = new Date();
        comment.Commit(context);

        TaskActivity activity = open(task.ID);

        assertEquals("Call Bea", text(activity, R.id.headline));
        assertEquals("About the trip", text(activity, R.id.description));
        // Matches only the year and the 24-hour time within the formatted date.
        assertTrue(text(activity, R.id.date).contains("2030 14:30"));
        assertEquals(context.getString(R.string.priority_critical), text(activity, R.id.priority));
        assertEquals("Bea", text(activity, R.id.user));
        ListView comments = (ListView) activity.findViewById(R.id.listViewComments);
        assertEquals(1, comments.getAdapter().getCount());
        // The comment's Name is filled in from user 7, since the Comment itself was committed with
        // only a user ID.
        assertEquals("Bea", ((Comment) comments.getAdapter().getItem(0)).Name);
    }

    @Test
    public void attachmentTapOpensGalleryAndChangeReloads() {
        Task task = task(project("Home"), "Photos");
        attach(task, "a.jpg");
        attach(task, "b.jpg");
        TaskActivity activity = open(task.ID);
        LinearLayout attachments = (LinearLayout) activity.findViewById(R.id.attachmentsList);

        // Taps the second attachment view (index 1).
        attachments.getChildAt(1).performClick();

        // The gallery is started for a result, with a Bundle "extra" holding the task ID and the
        // tapped position.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AttachmentActivity.class.getName(), next.intent.getComponent().getClassName());
        Bundle extra = next.intent.getBundleExtra("extra");
        assertEquals(task.ID, extra.getInt("TaskID"));
        assertEquals(1, extra.getInt("StartPosition"));

        // c.jpg is stored after the screen loaded, so three views after an OK result with "Update"
        // set show that the strip was reloaded from the store.
        attach(task, "c.jpg");
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, new Intent().putExtra("Update", true));
        assertEquals(3, attachments.getChildCount());
    }

    @Test
    public void unknownTaskClosesWithToast() {
        // ID 99 was never committed, so the screen closes at once with a toast.
        TaskActivity activity = open(99);

        assertTrue(activity.isFinishing());
        assertEquals("TASK NOT FOUND", ShadowToast.getTextOfLatestToast());
    }
}
