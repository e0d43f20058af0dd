/*
 * Receives the broadcasts behind task reminders and picks a branch by intent action. The task ID
 * from the NOTIFICATION_ID extra is looked up first, and an unknown task is reported to the error
 * API. SNOOZE moves the reminder forward and cancels the notification. CHECK completes the task or
 * advances a repeating one and refreshes any open task screens. Any other action, including none,
 * is the alarm firing: it posts a notification whose Check and Snooze buttons send the first two
 * actions back here, schedules the next recurrence through AlarmManager, and opens
 * ScheduleActivity with the upcoming times.
 */
package com.vallelia.app.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.vallelia.app.R;
import com.vallelia.app.activities.ProjectsActivity;
import com.vallelia.app.activities.ScheduleActivity;
import com.vallelia.app.activities.TaskActivity;
import com.vallelia.app.activities.TasksActivity;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Snooze;
import com.vallelia.app.classes.Task;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.JSON;
import com.vallelia.app.util.RequestTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduler for the Alarm to show the Task notification.
 */
public class Scheduler extends BroadcastReceiver {
    /**
     * The task ID is the extra's value and also serves as the notification ID and the
     * PendingIntent request code, which ties all of a task's alarms and its notification together.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A missing extra gives 0.
        int taskID = intent.getIntExtra(NOTIFICATION_ID, 0);
        Task task = new Task().GetTask(context, taskID);
        if (task == null){
            HashMap<String, String> values = new HashMap<>();
            values.put("Errors", "Error Scheduler Service, Task = null, TaskID=" + taskID);
            // The error text goes to the error endpoint as the value for the key Errors, and the
            // receiver waits for the request to finish.
            new RequestTask(context, Functions.getAPIUrl_SendError(), values, null).ExecuteSync();
        } else if ("SNOOZE".equals(action)) {
            //cancel notification and create new alarm with snooze time
            if (task.ReminderDate != null) {
                // This action-less intent matches the one the alarm path schedules, so setting it
                // replaces any pending recurrence alarm for this task with the snooze time.
                Intent notificationIntent = new Intent(context, Scheduler.class);
                notificationIntent.putExtra(NOTIFICATION_ID, task.ID);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Calendar c = Calendar.getInstance();
                // The offset is counted from now, from the user's snooze setting; a choice of 10
                // minutes schedules the reminder ten minutes from this moment.
                c.add(Calendar.MINUTE, Snooze.GetSnooze(context, Functions.getSnooze(context)).MinutesToAdd);
                task.ReminderDate = c.getTime();
                // Saving ReminderDate lets the boot receiver, which reads ReminderDate, set the
                // snoozed alarm again after a restart.
                task.Commit(context);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification that was posted under the same task ID.
                notificationManager.cancel(task.ID);
            }
        } else if ("CHECK".equals(action)){
            //Check Task and Cancel Notification
            if (Alarm.IsRepetition(task)) {
                // Repetition
                task.Checked = false;
                // A repeating task stays unchecked with Status 0, and its Date moves to the next
                // occurrence computed from the task.
                task.completedate = new Date();
                task.Date = Alarm.CalculateNextDate(task).getTime();
                task.Status = 0;
                task.Columns = "Status";
                task.Commit(context);
            } else {
                // No Repetition
                task.Checked = true;
                task.completedate = new Date();
                task.Status = 1;
                task.Columns = "Status";
                task.Commit(context);
            }

            if (Functions.getAlarm(context)) {
                // Only plays when the app's alarm preference is on; releasing the player on
                // completion frees it once the sound has played.
                MediaPlayer mp = MediaPlayer.create(context, R.raw.swipe);
                // The player is released once the sound has played.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }

            ProjectsActivity projectsActivity = ProjectsActivity.getInstance();
            if (projectsActivity != null) {
            }

            TasksActivity notesActivity = TasksActivity.getInstance();
            if (notesActivity != null) {
                // Open screens are reached through their static instances, and only those present
                // are reloaded.
                notesActivity.reloadTasks();
            }

            TaskActivity taskActivity = TaskActivity.getInstance();
            if (taskActivity != null) {
                taskActivity.reloadTask();
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification this task's reminder posted, whichever way the task was
            // completed.
            manager.cancel(task.ID);
        } else {
            if (task.Date != null){
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist from API 26 on; creating a channel that already
                // exists with the same values does nothing, so repeating this each time is
                // harmless.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = new NotificationChannel("scheduler", "scheduler", importance);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                final SimpleDateFormat dateFormatViewWithTime = new SimpleDateFormat( "EE, dd. MMMM yyyy HH:mm");

                Intent snooze = new Intent(context, Scheduler.class);
                snooze.setAction("SNOOZE");
                snooze.putExtra(Scheduler.NOTIFICATION_ID, task.ID);
                // Snooze and check share the request code task.ID, but their different actions
                // make them separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of
                // an existing one.
                PendingIntent pendingIntentSnooze = PendingIntent.getBroadcast(context, task.ID, snooze, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent check = new Intent(context, Scheduler.class);
                check.setAction("CHECK");
                check.putExtra(Scheduler.NOTIFICATION_ID, task.ID);
                PendingIntent pendingIntentCheck = PendingIntent.getBroadcast(context, task.ID, check, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, "scheduler")
                                .setSmallIcon(R.drawable.ic_check_white_36dp)
                                .setContentTitle(task.Headline)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(dateFormatViewWithTime.format(task.Date) + " " + context.getString(R.string.oClock)))
                                .setColor(ContextCompat.getColor(context, R.color.blue))
                                .addAction(R.drawable.ic_check_black_36dp, context.getString(R.string.checked), pendingIntentCheck)
                                .addAction(R.drawable.ic_snooze_black_36dp, context.getString(R.string.snooze), pendingIntentSnooze)
                                .setContentText(dateFormatViewWithTime.format(task.Date) + " " + context.getString(R.string.oClock));

                Intent taskIntent = new Intent(context, TaskActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing TaskActivity forward and delivers
                // the new extras to it.
                taskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                taskIntent.putExtra("Update", true);
                taskIntent.putExtra("RedirectToTask", true);
                taskIntent.putExtra("TaskID", task.ID);
                taskIntent.putExtra("WorkspaceID", task.WorkspaceID);

                PendingIntent contentIntent = PendingIntent.getActivity(context, task.ID, taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                try {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On API 24 and up, when the app lacks notification-policy access the
                        // ringer is set to normal; any exception from this is swallowed so the
                        // notification is still posted.
                        if (!notificationManager.isNotificationPolicyAccessGranted()) {
                            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        }
                    }
                } catch (Exception e){

                }

                // Android reads the pattern as wait 1000 ms, vibrate 1000 ms, then zero-length
                // pauses and pulses.
                mBuilder.setVibrate(new long[] {1000, 1000, 0, 0, 0});
                Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pattern_2);
                mBuilder.setSound(alarmSound);

                Notification notification = mBuilder.build();
                // With this flag, an update to a notification already showing does not sound or
                // vibrate again.
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                mNotificationManager.notify(task.ID, notification);
                // The activity is started only at the end, after nextDates has been filled.
                Intent i = new Intent(context, ScheduleActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("TaskID", task.ID);

                Intent notificationIntent = new Intent(context, Scheduler.class);
                notificationIntent.putExtra(NOTIFICATION_ID, task.ID);
                // Because this intent has no action, it is the same PendingIntent the SNOOZE
                // branch uses, so either path's alarm replaces the other's.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                ArrayList<String> nextDates = new ArrayList<String>();
                Alarm alarm = null;
                try {
                    // A null or empty RecurringAlarm means nothing is rescheduled and nextDates
                    // stays empty.
                    if (task.RecurringAlarm != null && task.RecurringAlarm.equals("") == false) {
                        alarm = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Calendar reminderSelectedDate = Calendar.getInstance();
                        // The reminder time, or else the task date, supplies only the hour and
                        // minute for weekly days.
                        reminderSelectedDate.setTime(task.ReminderDate != null ? task.ReminderDate : task.Date);
                        Calendar reminderToday = Calendar.getInstance();
                        Calendar nextReminderDate = Calendar.getInstance();
                        // Offsets are added to the current time, not to the task's date: an HOURS
                        // alarm with Repetition 3 fires three hours from now.
                        if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.MINUTES)) {
                            nextReminderDate.add(Calendar.MINUTE, alarm.Repetition);
                        } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.HOURS)) {
                            nextReminderDate.add(Calendar.HOUR_OF_DAY, alarm.Repetition);
                        } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.DAILY)) {
                            nextReminderDate.add(Calendar.DAY_OF_MONTH, alarm.Repetition);
                        } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.WEEKLY)) {
                            Calendar c = Calendar.getInstance();
                            List<Alarm.Day> days = alarm.Days;
                            if (days.size() > 0) {
                                Alarm.Day day;
                                Calendar n;
                                Calendar earliest = null;
                                for (int i2 = 0; i2 < days.size(); i2++) {
                                    day = days.get(i2);
                                    // Each weekday reuses the same PendingIntent, so the alarm is
                                    // only set for a day sooner than those before it, and the
                                    // soonest day stays scheduled.
                                    n = Alarm.GetNextDayOfWeek(day.day);
                                    // If today's weekday number is at or past the target's, the
                                    // target is pushed by Repetition minus one weeks; Repetition 2
                                    // adds 7 days, Repetition 1 adds none.
                                    if (c.get(Calendar.DAY_OF_WEEK) >= day.day) {
                                        n.add(Calendar.DAY_OF_MONTH, alarm.Repetition * 7 - 7);
                                    }
                                    n.set(Calendar.MINUTE, reminderSelectedDate.get(Calendar.MINUTE));
                                    n.set(Calendar.HOUR_OF_DAY, reminderSelectedDate.get(Calendar.HOUR_OF_DAY));

                                    if (earliest == null || n.before(earliest)) {
                                        earliest = n;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, n.getTimeInMillis(), pendingIntent);
                                        } else {
                                            alarmManager.set(AlarmManager.RTC_WAKEUP, n.getTimeInMillis(), pendingIntent);
                                        }
                                    }
                                    // Every weekday's time is listed in epoch milliseconds,
                                    // whether or not it was the one scheduled.
                                    nextDates.add(String.valueOf(n.getTimeInMillis()));
                                }
                            } else {
                                // A weekly alarm with no days falls back to a plain offset of
                                // Repetition weeks.
                                nextReminderDate.add(Calendar.WEEK_OF_YEAR, alarm.Repetition);
                            }
                        } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.MONTHLY)) {
                            nextReminderDate.add(Calendar.MONTH, alarm.Repetition);
                        } else if (alarm.Type == Alarm.GetRepetitionID(Alarm.RepetitionTypes.YEARLY)) {
                            nextReminderDate.add(Calendar.YEAR, alarm.Repetition);
                        }

                        // nextReminderDate was taken before this check, so when no branch advanced
                        // it (an unmatched Type or a Repetition of 0) it is not later than now and
                        // no alarm is set here.
                        if (nextReminderDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextReminderDate.getTimeInMillis(), pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, nextReminderDate.getTimeInMillis(), pendingIntent);
                            }
                        }

                        // The time is listed even when no alarm was set for it.
                        nextDates.add(String.valueOf(nextReminderDate.getTimeInMillis()));
                    }
                }catch (JSONException e ){
                }

                // Each entry is an epoch-millisecond string.
                i.putStringArrayListExtra("nextDates", nextDates);

                context.startActivity(i);
            } else {
                // A task without a Date gets no notification or rescheduling; only the error is
                // reported.
                HashMap<String, String> values = new HashMap<>();
                values.put("Errors", "Error Scheduler Service, TaskID=" + taskID + ", Date = null");
                new RequestTask(context, Functions.getAPIUrl_SendError(), values, null).ExecuteSync();
            }
        }
    }
}
