/*
 * Drives ScheduleActivity, the screen opened for a due task, through Robolectric and checks what
 * each of its buttons leaves behind in the task store, the notification manager and the alarm
 * manager. The dated helper commits a task due now, optionally with a daily repetition, and posts
 * a notification under the task's ID so each test can see whether the screen clears it. The open
 * helper then launches the screen for that task with an optional list of next due times. Both
 * helpers rely on the shadow services captured in services, which runs before every test.
 */
package com.vallelia.app.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Task;
import com.vallelia.app.services.Scheduler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import static com.vallelia.app.util.DatePickerTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleActivityTest extends AppTestCase {

    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void services() {
        // Every media source reports a 100 ms duration and no preparation delay, so the player the
        // screen creates can be prepared and started under Robolectric instead of failing on an
        // unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private Task dated(String headline, boolean daily) {
        Task task = task(project("Home"), headline);
        // Drops the milliseconds, e.g. 1700000000123 becomes 1700000000000, so later equality
        // checks against the date read back from the store do not hinge on milliseconds.
        task.Date = new Date(System.currentTimeMillis() / 1000 * 1000);
        if (daily) {
            Alarm alarm = new Alarm();
            alarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
            alarm.Repetition = 1;
            // The repetition is serialized by AddRecurringAlarm and kept as the task's
            // RecurringAlarm string; a one-off task gets no RecurringAlarm here.
            task.RecurringAlarm = alarm.AddRecurringAlarm(alarm);
        }
        task.Commit(context);
        // Posted under the task's ID so a test can assert that the screen's action cancels it.
        notifications.notify(task.ID, new Notification.Builder(context, "scheduler")
                .setSmallIcon(R.drawable.ic_check_white_36dp).build());
        return task;
    }

    /**
     * Each next due time travels as a decimal string of epoch milliseconds in the "nextDates" list
     * extra; setup() runs the screen through create, start and resume.
     */
    private ScheduleActivity open(Task task, long... nextDates) {
        ArrayList<String> dates = new ArrayList<>();
        for (long d : nextDates) {
            dates.add(String.valueOf(d));
        }
        Intent intent = new Intent(context, ScheduleActivity.class)
                .putExtra("TaskID", task.ID)
                .putStringArrayListExtra("nextDates", dates);
        return Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
    }

    @Test
    public void showsTaskWithNextDatesAndAlarmSound() {
        // Checks that the literal resource ID resolves to the raw alarm resource, so the test
        // stops here if the resource table is renumbered.
        assertEquals(context.getPackageName() + ":raw/alarm", context.getResources().getResourceName(2131558400));
        Task task = dated("Water the plants", true);
        // One day ahead; the screen is expected to list it in Date.toString form.
        long next = System.currentTimeMillis() + 24 * 3600 * 1000L;

        ScheduleActivity activity = open(task, next);
        idle();

        // The alarm sound must be playing once the screen's queued work has run.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mp).getState());
        assertEquals("Water the plants", ((TextView) activity.findViewById(R.id.headline)).getText().toString());
        // dated sets no description, so its view is expected to be hidden rather than shown empty.
        assertEquals(View.GONE, activity.findViewById(R.id.description).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.nextDates)).getText().toString().contains(new Date(next).toString()));
    }

    @Test
    public void checkCompletesTaskByItsRepetition() {
        Task daily = dated("Water the plants", true);
        Task once = dated("Call the bank", false);
        // Expected next due date for the daily task: one calendar day after its current date.
        Calendar next = Calendar.getInstance();
        next.setTime(daily.Date);
        next.add(Calendar.DATE, 1);

        ScheduleActivity first = open(daily);
        first.findViewById(R.id.buttonCheck).performClick();
        ScheduleActivity second = open(once);
        second.findViewById(R.id.buttonCheck).performClick();

        // The repeating task stays open (status 0) and moves by one day, while the one-off task is
        // marked done (status 1); both screens close and both posted notifications are gone.
        Task storedDaily = new Task().GetTask(context, daily.ID);
        assertEquals(0, storedDaily.Status);
        assertEquals(next.getTime(), storedDaily.Date);
        assertEquals(1, new Task().GetTask(context, once.ID).Status);
        assertTrue(first.isFinishing() && second.isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void snoozeOptionRearmsAlarm() {
        Task task = dated("Call the bank", false);
        ScheduleActivity activity = open(task);
        View option3 = activity.findViewById(R.id.buttonSnoozeOption3);
        // The snooze choices start hidden.
        assertEquals(View.INVISIBLE, option3.getVisibility());

        activity.findViewById(R.id.buttonSnooze).performClick();
        // Advances the main looper by 700 ms so the delayed reveal of the snooze options after
        // tapping snooze has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, option3.getVisibility());
        long now = System.currentTimeMillis();
        option3.performClick();

        // The third option re-arms the task's alarm about 15 minutes out; the check allows one
        // minute of drift between reading the clock and arming, and expects an intent with no
        // action that carries the task's ID.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertNull(fires.getAction());
        assertEquals(task.ID, fires.getIntExtra(Scheduler.NOTIFICATION_ID, 0));
        assertTrue(Math.abs(now + 15 * 60 * 1000L - alarm.triggerAtTime) < 60 * 1000L);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification(task.ID));
    }

    @Test
    public void newDateKeepsTheRepetitionChosen() {
        Task task = dated("Call the bank", false);
        ScheduleActivity activity = open(task);

        // Picks the second repetition entry (index 1) in the new-schedule dialog before saving;
        // the stored task must keep that choice and count as repeating.
        activity.findViewById(R.id.buttonNewSchedule).performClick();
        Dialog schedule = ShadowDialog.getLatestDialog();
        schedule.findViewById(R.id.repetition).performClick();
        pick(1);
        schedule.findViewById(R.id.buttonSave).performClick();

        Task stored = new Task().GetTask(context, task.ID);
        assertEquals(1, stored.SelectedRepetition);
        assertTrue(Alarm.IsRepetition(stored));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishesAndLeavesTaskOpen() {
        Task task = dated("Call the bank", false);
        ScheduleActivity activity = open(task);

        // Closing only dismisses the screen: the notification is cleared, but the task stays open
        // and no alarm is armed.
        activity.findViewById(R.id.close).performClick();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification(task.ID));
        assertEquals(0, new Task().GetTask(context, task.ID).Status);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
