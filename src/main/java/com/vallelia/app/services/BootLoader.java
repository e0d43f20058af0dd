package com.vallelia.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Task;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Executed on device boot to setup alarms for that device
 */
public class BootLoader extends BroadcastReceiver {
    /**
     * This method sets up the alarms of all incomplete tasks with reminders
     * @param context The current applications context
     * @param intent Intent which is the sender of this request
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // One Calendar is reused for every task; Alarm.Set receives it after setTime, so each task
        // sees its own reminder time.
        Calendar calendar = Calendar.getInstance();

        // Retrieve all tasks that have reminders set
        ArrayList<Task> tasks = new Task().GetIncompleteReminderTasks(context);
        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);

            // If there is a task found through the reminders, apply them
            if (t != null && t.ReminderDate != null) {
                // A SelectedReminder of 0 means no reminder is scheduled, even when a reminder
                // date is present.
                if (t.SelectedReminder != 0) {
                    calendar.setTime(t.ReminderDate);
                    Alarm.Set(context, t, t.SelectedReminder, true, calendar, t.SelectedRepetition);
                }
            }
        }
    }
}
