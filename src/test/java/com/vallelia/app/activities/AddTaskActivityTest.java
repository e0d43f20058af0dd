/*
 * Robolectric tests that open AddTaskActivity for a project, fill in the task dialog it shows by
 * clicking its views, and then check the stored Task, the alarm set for its reminder, any toast,
 * and whether the activity finishes. Most tests log in and create projects through AppTestCase
 * helpers, then start the activity through open. They find each dialog with
 * ShadowDialog.getLatestDialog, and they choose priority, reminder and repetition entries with
 * pick. The schedule dialog's calendar is driven through dayCell, which searches the view tree for
 * one visible day.
 */
package com.vallelia.app.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;
import com.vallelia.app.services.Scheduler;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;

import static com.vallelia.app.util.DatePickerTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddTaskActivityTest extends AppTestCase {

    /**
     * The project is passed as the "ProjectID" int extra, and setup() takes the activity through
     * create, start and resume, so the task dialog already exists when this returns.
     */
    private AddTaskActivity open(int projectId) {
        Intent intent = new Intent(context, AddTaskActivity.class).putExtra("ProjectID", projectId);
        return Robolectric.buildActivity(AddTaskActivity.class, intent).setup().get();
    }

    /** The calendar's day cell showing the given date (the cell class is not public). */
    private static View dayCell(View view, CalendarDay date) throws Exception {
        // Day cells are matched by simple class name because the class cannot be referenced here.
        // setAccessible is needed because a public method on a non-public class cannot be invoked
        // reflectively from outside its package.
        if (view.getClass().getSimpleName().equals("DayView")) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // A cell must both carry the date and be visible, so a hidden cell with the same date
            // is skipped and the search goes on.
            return date.equals(getDate.invoke(view)) && view.getVisibility() == View.VISIBLE ? view : null;
        }
        // The search is depth-first and returns the first matching descendant, or null when no
        // cell matches, in which case the caller's performClick would throw.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dayCell(((ViewGroup) view).getChildAt(i), date);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void savesTaskWithPriorityDateReminderRepetitionAndArmsItsAlarm() throws Exception {
        login();
        Project project = project("Home");
        AddTaskActivity activity = open(project.ID);
        Dialog taskDialog = ShadowDialog.getLatestDialog();
        ((EditText) taskDialog.findViewById(R.id.edit_text)).setText("Pay rent");
        taskDialog.findViewById(R.id.priority).performClick();
        // The first priority entry is the one later read back as stored Priority 2.
        pick(0);

        taskDialog.findViewById(R.id.date).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        // The target is the 15th of next month, for example 15 March when the test runs in
        // February, so that moving the calendar forward once brings it into view.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 15);
        MaterialCalendarView calendar = (MaterialCalendarView) schedule.findViewById(R.id.calendarView);
        calendar.goToNext();
        // Idling the main looper for a second lets the calendar settle on the next month before
        // its cells are searched.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dayCell(calendar, CalendarDay.from(day)).performClick();
        schedule.findViewById(R.id.reminder).performClick();
        pick(1);
        schedule.findViewById(R.id.repetition).performClick();
        pick(1);
        schedule.findViewById(R.id.buttonSave).performClick();
        taskDialog.findViewById(R.id.save).performClick();

        Task saved = new Task().Get(context, project.ID).get(0);
        // The stored date is midnight of the chosen day, so the expected value drops the time of
        // day and the comparison below is made in whole minutes.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals("Pay rent", saved.Headline);
        assertEquals(2, saved.Priority);
        assertEquals(day.getTimeInMillis() / 60000, saved.Date.getTime() / 60000);
        assertEquals(1, saved.SelectedReminder);
        // Reminder entry 1 stores a reminder 10 minutes before the task date, for example 23:50 on
        // the 14th for a task on the 15th at 00:00.
        assertEquals(day.getTimeInMillis() - 10 * 60000, saved.ReminderDate.getTime());
        assertEquals(1, saved.SelectedRepetition);
        // Repetition entry 1 makes the next occurrence exactly one calendar day after the saved
        // date.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(saved.Date);
        nextDay.add(Calendar.DATE, 1);
        assertEquals(nextDay.getTimeInMillis(), Alarm.CalculateNextDate(saved).getTimeInMillis());

        // The alarm must fire at the reminder time and target Scheduler with the task's ID as
        // "notification-id", so the notification can be traced back to this task.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(saved.ReminderDate.getTime(), alarm.triggerAtTime);
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Scheduler.class.getName(), fires.getComponent().getClassName());
        assertEquals(saved.ID, fires.getIntExtra("notification-id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesTaskInTheListChosenInTheDialog() {
        login();
        Project home = project("Home");
        Project work = project("Work");
        open(home.ID);
        Dialog taskDialog = ShadowDialog.getLatestDialog();
        TextView list = (TextView) taskDialog.findViewById(R.id.project);
        assertEquals("Home", list.getText().toString());
        ((EditText) taskDialog.findViewById(R.id.edit_text)).setText("Send invoice");

        list.performClick();
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        // The assertion on the next line shows that the item at position 2 is "Work".
        shadowOf(lists.getListView()).performItemClick(2);
        assertEquals("Work", list.getText().toString());
        taskDialog.findViewById(R.id.save).performClick();

        // The task goes only to the list chosen in the dialog, not to the project the activity was
        // opened with.
        assertTrue(new Task().Get(context, home.ID).isEmpty());
        assertEquals("Send invoice", new Task().Get(context, work.ID).get(0).Headline);
    }

    @Test
    public void blankHeadlineSavesNothing() {
        login();
        Project project = project("Home");
        AddTaskActivity activity = open(project.ID);
        Dialog taskDialog = ShadowDialog.getLatestDialog();
        ((EditText) taskDialog.findViewById(R.id.edit_text)).setText("   ");

        taskDialog.findViewById(R.id.save).performClick();

        assertTrue(new Task().Get(context, project.ID).isEmpty());
        // A blank headline keeps the dialog open and the activity running, so the user can still
        // correct it.
        assertTrue(taskDialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showsNoDialogWithoutSessionAndClosesOnUnknownProject() {
        Project project = project("Home");
        open(project.ID);
        // Without a session no dialog is shown and only a toast appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("NOT_LOGGED_IN", ShadowToast.getTextOfLatestToast());

        login();
        // Only one project exists, so ID + 1 matches no project. The activity then closes and asks
        // for the widget to be reloaded.
        AddTaskActivity activity = open(project.ID + 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        assertEquals("PLEASE RELOAD YOUR WIDGET", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeUserAtAttachmentLimitIsSentToUpgrade() throws Exception {
        login();
        AddTaskActivity activity = open(project("Home").ID);
        ShadowActivity shadow = shadowOf(activity);
        View attach = ShadowDialog.getLatestDialog().findViewById(R.id.attachments);

        // Each round clicks attach, expects a chooser started for a result, and answers it with
        // RESULT_OK and a new empty file, until Functions.maxFilesPerTask files are attached.
        for (int i = 0; i < Functions.maxFilesPerTask; i++) {
            attach.performClick();
            Intent chooser = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            File file = new File(context.getCacheDir(), "file" + i + ".pdf");
            // createNewFile returns true only if the file did not exist yet, so each round
            // attaches a distinct file.
            assertTrue(file.createNewFile());
            shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // One more click past the limit starts UpgradeActivity with request code 1004 instead of a
        // chooser.
        attach.performClick();

        ShadowActivity.IntentForResult upgrade = shadow.getNextStartedActivityForResult();
        assertEquals(UpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
        assertEquals(1004, upgrade.requestCode);
    }
}
