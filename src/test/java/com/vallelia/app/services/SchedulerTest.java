/*
 * Drives the reminder flow through Robolectric shadows. reminderTask stores a task due in an hour
 * and arms its alarm with Alarm.Set; fire takes the next scheduled alarm, checks that it belongs
 * to the task, fires it and returns the notification posted under the task's ID; press sends one
 * of that notification's action intents. Tests then inspect the re-armed alarm, the started alarm
 * screen and the stored task. The alarm and notification handles are shared fields set up before
 * each test.
 */
package com.vallelia.app.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.activities.ScheduleActivity;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Task;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SchedulerTest extends AppTestCase {

    /**
     * One minute in milliseconds; assertNear accepts any difference below it.
     */
    private static final long MINUTE = 60 * 1000L;

    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void services() {
        // Robolectric's media player needs information for each data source; this provider gives
        // every source a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * With daily set, a recurring alarm repeating every 1 day is attached and SelectedRepetition
     * is set to 1 before the commit, so both the stored task and the armed alarm carry the
     * repetition.
     */
    private Task reminderTask(String headline, boolean daily) {
        Task task = task(project("Home"), headline);
        Calendar reminder = Calendar.getInstance();
        reminder.add(Calendar.HOUR_OF_DAY, 1);
        task.Date = reminder.getTime();
        task.ReminderDate = reminder.getTime();
        task.SelectedReminder = 1;
        if (daily) {
            Alarm alarm = new Alarm();
            alarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
            alarm.Repetition = 1;
            task.RecurringAlarm = alarm.AddRecurringAlarm(alarm);
            task.SelectedRepetition = 1;
        }
        task.Commit(context);
        // Arms the first alarm at the reminder time, passing the task's reminder and repetition
        // choices.
        Alarm.Set(context, task, task.SelectedReminder, true, reminder, task.SelectedRepetition);
        return task;
    }

    /** Fires the task's alarm as AlarmManager would and returns the notification it posts. */
    private Notification fire(Task task) {
        // The first pending alarm must belong to this task, which catches an alarm left over from
        // an earlier step.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(task.ID, shadowOf(alarm.operation).getSavedIntent().getIntExtra(Scheduler.NOTIFICATION_ID, 0));
        alarms.fireAlarm(alarm);
        idle();
        // The Scheduler is expected to post the notification under the task ID.
        return shadowOf(notifications).getNotification(task.ID);
    }

    /**
     * Finds the action whose PendingIntent carries the given intent action, sends it and runs the
     * main looper; if no action matches, the test fails.
     */
    private void press(Notification notification, String action) throws Exception {
        for (Notification.Action a : notification.actions) {
            if (action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                a.actionIntent.send();
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    /**
     * Times are compared within a minute because the expected value comes from the clock, read
     * before or after the code under test ran.
     */
    private static void assertNear(long expected, long actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < MINUTE);
    }

    @Test
    public void firedAlarmNotifiesOpensAlarmScreenAndRearmsRepetition() {
        Task task = reminderTask("Water the plants", true);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        Notification notification = fire(task);

        assertNotNull(notification);
        // The notification uses the scheduler channel, is titled with the task headline and offers
        // CHECK and then SNOOZE, in that order.
        assertEquals("scheduler", notification.getChannelId());
        assertEquals("Water the plants", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length);
        assertEquals("CHECK", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("SNOOZE", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        // Firing also starts the alarm screen for this task.
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(ScheduleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(task.ID, started.getIntExtra("TaskID", 0));

        // The daily repetition re-arms a plain alarm with no action for the same task about one
        // day ahead, and the alarm screen gets that trigger time in milliseconds, as a string, as
        // the first entry of nextDates.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        Intent nextIntent = shadowOf(next.operation).getSavedIntent();
        assertNull(nextIntent.getAction());
        assertEquals(task.ID, nextIntent.getIntExtra(Scheduler.NOTIFICATION_ID, 0));
        assertNear(tomorrow.getTimeInMillis(), next.triggerAtTime);
        assertEquals(String.valueOf(next.triggerAtTime), started.getStringArrayListExtra("nextDates").get(0));

        // A one-off task leaves no alarm after it fires.
        Task once = reminderTask("Call the bank", false);
        assertNotNull(fire(once));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void weeklyTaskOnSeveralDaysIsRearmedForTheSoonest() {
        // The task starts without repetition and is then given a weekly recurrence on the weekdays
        // of tomorrow and three days from now; on a Monday those are Tuesday and Thursday, and the
        // next alarm must be Tuesday at the reminder's hour and minute.
        Task task = reminderTask("Water the plants", false);
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Alarm alarm = new Alarm();
        alarm.RepetitionType = Alarm.RepetitionTypes.WEEKLY;
        alarm.Repetition = 1;
        alarm.Days = Arrays.asList(new Alarm.Day(tomorrow.get(Calendar.DAY_OF_WEEK)), new Alarm.Day(inThreeDays.get(Calendar.DAY_OF_WEEK)));
        task.RecurringAlarm = alarm.AddRecurringAlarm(alarm);
        task.Commit(context);

        fire(task);

        Calendar reminder = Calendar.getInstance();
        reminder.setTime(task.ReminderDate);
        tomorrow.set(Calendar.HOUR_OF_DAY, reminder.get(Calendar.HOUR_OF_DAY));
        tomorrow.set(Calendar.MINUTE, reminder.get(Calendar.MINUTE));
        // Both sides are divided by 60000, so only whole minutes are compared and seconds and
        // milliseconds are dropped.
        assertEquals(tomorrow.getTimeInMillis() / 60000, alarms.getNextScheduledAlarm().triggerAtTime / 60000);
    }

    @Test
    public void repeatingTaskWithoutReminderIsRearmed() {
        Task task = task(project("Home"), "Water the plants");
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        task.Date = earlier.getTime();
        Alarm alarm = new Alarm();
        alarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
        alarm.Repetition = 1;
        task.RecurringAlarm = alarm.AddRecurringAlarm(alarm);
        task.SelectedRepetition = 1;
        task.Commit(context);
        // The alarm is set with reminder choice 0 for a time an hour ago; the daily repetition
        // must still give a next alarm about one day from now.
        Alarm.Set(context, task, 0, true, earlier, 1);

        assertNotNull(fire(task));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertNear(tomorrow.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void checkActionCompletesTaskByItsRepetition() throws Exception {
        // CHECK on a daily task keeps it open and moves its stored Date forward one day; on a
        // one-off task it sets Status to 1; in both cases the notification is removed.
        Task daily = reminderTask("Water the plants", true);
        Calendar next = Calendar.getInstance();
        next.setTime(new Task().GetTask(context, daily.ID).Date);
        next.add(Calendar.DATE, 1);
        press(fire(daily), "CHECK");

        Task stored = new Task().GetTask(context, daily.ID);
        assertEquals(0, stored.Status);
        assertEquals(next.getTime(), stored.Date);
        assertNull(shadowOf(notifications).getNotification(daily.ID));

        Task once = reminderTask("Call the bank", false);
        press(fire(once), "CHECK");

        assertEquals(1, new Task().GetTask(context, once.ID).Status);
        assertNull(shadowOf(notifications).getNotification(once.ID));
    }

    @Test
    public void snoozeActionRearmsBySnoozeSetting() throws Exception {
        // A Snooze setting of 3 is expected to delay the alarm by 30 minutes.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("Snooze", 3).commit();
        Task task = reminderTask("Call the bank", false);
        Notification notification = fire(task);
        long now = System.currentTimeMillis();

        press(notification, "SNOOZE");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // getNextScheduledAlarm removed the alarm it returned, so a null peek shows the snooze
        // alarm was the only one pending.
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(task.ID, shadowOf(alarm.operation).getSavedIntent().getIntExtra(Scheduler.NOTIFICATION_ID, 0));
        // The new trigger time and the task's stored ReminderDate are both about 30 minutes from
        // when the snooze was pressed.
        assertNear(now + 30 * MINUTE, alarm.triggerAtTime);
        assertNear(now + 30 * MINUTE, new Task().GetTask(context, task.ID).ReminderDate.getTime());
        assertNull(shadowOf(notifications).getNotification(task.ID));
    }
}
