/*
 * Checks that a boot-completed broadcast re-creates reminder alarms from stored tasks.
 * reminderTask stores a task whose Date and ReminderDate are the same time, with the given
 * reminder choice and status. After the broadcast has been processed, the test reads the scheduled
 * alarms from Robolectric's AlarmManager shadow.
 */
package com.vallelia.app.services;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BootLoaderTest extends AppTestCase {

    private Task reminderTask(Project project, String headline, int selectedReminder, int status, Date reminder) {
        Task task = task(project, headline);
        task.Date = reminder;
        task.ReminderDate = reminder;
        task.SelectedReminder = selectedReminder;
        task.Status = status;
        task.Commit(context);
        return task;
    }

    @Test
    public void bootRearmsOnlyOpenTasksWithReminders() {
        // The reminder is two hours ahead with milliseconds cleared, so the alarm's trigger time
        // can be compared exactly.
        Calendar reminder = Calendar.getInstance();
        reminder.add(Calendar.HOUR_OF_DAY, 2);
        reminder.set(Calendar.MILLISECOND, 0);
        Project home = project("Home");
        // Only the first task is open (status 0) with a reminder selected (1); the second has
        // status 1 and the third has no reminder, so exactly one alarm is expected.
        Task open = reminderTask(home, "Water the plants", 1, 0, reminder.getTime());
        reminderTask(home, "Call the bank", 1, 1, reminder.getTime());
        reminderTask(home, "Read a book", 0, 0, reminder.getTime());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The alarm's intent carries the task ID under Scheduler.NOTIFICATION_ID, the key the
        // Scheduler reads when the alarm fires.
        assertEquals(open.ID, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra(Scheduler.NOTIFICATION_ID, 0));
        assertEquals(reminder.getTimeInMillis(), alarms.get(0).triggerAtTime);
    }
}
