/*
 * Shows the alarm screen for one task when its reminder fires: it turns the display on over the
 * lock screen and, when the alarm setting is on, plays a sound and vibrates. onCreate loads the
 * task from the TaskID extra and the upcoming fire times from nextDates, and only then does init
 * bind the views and handlers. Every action ends the same way: persist or reschedule, remove the
 * notification keyed by task.ID through closeNotification, and finish. Actions that change the
 * task also call reloadApp so open task screens refresh. Snoozing reposts the Scheduler broadcast
 * through AlarmManager without touching the stored task.
 */
package com.vallelia.app.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import com.vallelia.app.R;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Snooze;
import com.vallelia.app.classes.Task;
import com.vallelia.app.services.Scheduler;
import com.vallelia.app.util.DatePicker;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Hind;
import com.vallelia.app.util.TextView_Medium;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

//This view shows at the alarm time the respective notification description
public class ScheduleActivity extends AppCompatActivity {

    /**
     * Application context set in onCreate, used for storage, system services and sounds; activity
     * keeps this instance and is passed to the date dialog alongside it.
     */
    Context context;
    Activity activity;
    /**
     * Loaded in onCreate from taskID; stays null when the extra is missing or not positive, and
     * every handler wired in init assumes it is set.
     */
    Task task;
    int taskID;
    /**
     * Fire times as strings of epoch milliseconds from the nextDates extra; null when that extra
     * is absent.
     */
    ArrayList<String> nextDates;
    //Autoplay sound
    MediaPlayer mp;
    /**
     * selectedScheduleDate and selectedReminderDate are only reset in onDelete; the onSave
     * callback has parameters with these same names, which shadow the fields there.
     */
    boolean selectedScheduleDate=false;
    Calendar scheduleSelectedDate,reminderSelectedDate;
    int selectedReminderDate=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window win = getWindow();
        // Lets the screen show above the keyguard and dismiss it, wake the display and keep it on
        // while this activity is shown.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blue));
        }
        setContentView(R.layout.activity_schedule);

        context = getApplicationContext();
        activity=this;
        //Prepare the alarm sound
        mp = new MediaPlayer();
        try {
            // Points the player at a bundled resource by its android.resource URI; an IOException
            // is only logged and preparation still goes ahead.
            mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
        }catch (IOException e){
            e.printStackTrace();
        }
        // After one full playback the player is reset and released, so it cannot be started a
        // second time.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        // Preparation runs in the background; init has this same player start once it is prepared.
        mp.prepareAsync();
        //Get Saved Schedule Values
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without the key taskID stays 0, the positive check below fails and no task is
            // loaded.
            if (extras.containsKey("TaskID"))
                taskID = extras.getInt("TaskID");

            if (taskID>0)
                task=new Task().GetTask(context,taskID);
            try {
                // A missing key yields null, and any exception is swallowed, leaving nextDates
                // null.
                nextDates=extras.getStringArrayList("nextDates");
            }catch(Exception e){}
        }
        // With no task, init is skipped, so no text is filled in and no button has a handler.
        if (task!=null)
            init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The alarm sound stops with the screen.
        mp.release();
    }

    /**
     * Fills the views from task, wires every handler and, when the alarm setting is on, starts the
     * vibration and the prepared sound; called once from onCreate after the task is loaded.
     */
    public void init(){
        TextView_Hind tvnextDates = (TextView_Hind)findViewById(R.id.nextDates);
        String nD="";
        Calendar nDateCalendar = Calendar.getInstance();
        // Each entry is parsed as epoch milliseconds and printed with Date.toString, one per line;
        // an entry that is not a long throws NumberFormatException. The calendar only round-trips
        // the value.
        for (int i=0;i<nextDates.size();i++) {
            Date d = new Date(Long.parseLong(nextDates.get(i))); // Timestamp is MILLISECONDS
            nDateCalendar.setTime(d);
            nD+=nDateCalendar.getTime()+"\n";
        }
        tvnextDates.setText(nD);

        TextView_Medium headline = (TextView_Medium)findViewById(R.id.headline);
        TextView_Hind description = (TextView_Hind)findViewById(R.id.description);
        Button buttonCheck = (Button)findViewById(R.id.buttonCheck);
        Button buttonNewSchedule = (Button)findViewById(R.id.buttonNewSchedule);
        Button buttonSnooze = (Button)findViewById(R.id.buttonSnooze);
        ImageButton close = (ImageButton)findViewById(R.id.close);
        final Button buttonSnoozeOption1 = (Button)findViewById(R.id.buttonSnoozeOption1);
        final Button buttonSnoozeOption2 = (Button)findViewById(R.id.buttonSnoozeOption2);
        final Button buttonSnoozeOption3 = (Button)findViewById(R.id.buttonSnoozeOption3);
        final Button buttonSnoozeOption4 = (Button)findViewById(R.id.buttonSnoozeOption4);
        final Button buttonSnoozeOption5 = (Button)findViewById(R.id.buttonSnoozeOption5);

        //Tint the button icons
        Drawable wrappedDrawableDone = DrawableCompat.wrap(buttonCheck.getCompoundDrawables()[0]);
        DrawableCompat.setTint(wrappedDrawableDone,getResources().getColor(R.color.blue));
        Drawable wrappedDrawableSnooze = DrawableCompat.wrap(buttonSnooze.getCompoundDrawables()[0]);
        DrawableCompat.setTint(wrappedDrawableSnooze,getResources().getColor(R.color.blue));
        Drawable wrappedDrawableNew = DrawableCompat.wrap(buttonNewSchedule.getCompoundDrawables()[0]);
        DrawableCompat.setTint(wrappedDrawableNew,getResources().getColor(R.color.blue));

        headline.setText(task.Headline);

        // A null or empty description hides its view instead of leaving a blank line.
        if (task.Description==null || task.Description.length()==0)
            description.setVisibility(View.GONE);
        description.setText(task.Description);

        //Events
        headline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Open the task
                Intent taskIntent = new Intent(context, TaskActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing TaskActivity and clears anything
                // above it rather than stacking a new copy; the extras name the task and its
                // workspace.
                taskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                taskIntent.putExtra("Update", true);
                taskIntent.putExtra("RedirectToTask", true);
                taskIntent.putExtra("TaskID",task.ID);
                taskIntent.putExtra("WorkspaceID", task.WorkspaceID);
                startActivity(taskIntent);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only removes the notification; the task and its alarms are left as they
                // are.
                closeNotification();
                finish();
            }
        });

        buttonCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Recurring task
                if (Alarm.IsRepetition(task))
                {
                    // A recurring task stays open: Checked false, Status 0, and Date moved to the
                    // occurrence returned by Alarm.CalculateNextDate. A one-time task just gets
                    // Status 1. Both branches stamp completedate with now and set Columns to
                    // Status before Commit.
                    task.Checked=false;
                    task.Date=Alarm.CalculateNextDate(task).getTime();
                    task.Status=0;
                    task.completedate=new Date();
                    task.Columns="Status";
                    task.Commit(context);
                }else{
                    task.Status=1;
                    task.completedate=new Date();
                    task.Columns="Status";
                    task.Commit(context);
                }
                if (Functions.getAlarm(context)) {
                    // A new local player shadows the mp field and plays the one-shot swipe sound,
                    // independent of the alarm sound, and is released when it has played.
                    MediaPlayer mp = MediaPlayer.create(context, R.raw.swipe);
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                }
                // Runs after Commit so refreshed screens read the new status; the notification is
                // then removed and the screen closes.
                reloadApp();
                closeNotification();
                finish();
            }
        });

        buttonNewSchedule.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               setCalendarDialog();
            }
        });

        buttonSnooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Animating
                ScaleAnimation ta = new ScaleAnimation(0, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,	0.5f);
                // Each snooze option fades in over 200 ms, with start offsets of 0, 100, 200, 300
                // and 400 ms so they appear one after another; the fifth is fully in at 600 ms.
                AlphaAnimation aa = new AlphaAnimation(0.0f , 1.0f);
                aa.setDuration(200);
                aa.setStartOffset(0);
                ta.setStartOffset(0);
                ta.setDuration(200);
                aa.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)   {
                        // Each option becomes VISIBLE only in its own onAnimationEnd, that is,
                        // after its offset plus 200 ms.
                        buttonSnoozeOption1.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                buttonSnoozeOption1.startAnimation(aa);

                ta.setStartOffset(100);
                AlphaAnimation aa1 = new AlphaAnimation(0.0f , 1.0f);
                aa1.setStartOffset(100);
                aa1.setDuration(200);
                aa1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation)   {
                        buttonSnoozeOption2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                buttonSnoozeOption2.startAnimation(aa1);

                ta.setStartOffset(200);
                AlphaAnimation aa2 = new AlphaAnimation(0.0f , 1.0f);
                aa2.setStartOffset(200);
                aa2.setDuration(200);
                aa2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation)   {
                        buttonSnoozeOption3.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                buttonSnoozeOption3.startAnimation(aa2);

                ta.setStartOffset(300);
                AlphaAnimation aa3 = new AlphaAnimation(0.0f , 1.0f);
                aa3.setStartOffset(300);
                aa3.setDuration(200);
                aa3.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation)   {

                        buttonSnoozeOption4.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                buttonSnoozeOption4.startAnimation(aa3);
                ta.setStartOffset(400);
                AlphaAnimation aa4 = new AlphaAnimation(0.0f , 1.0f);
                aa4.setStartOffset(400);
                aa4.setDuration(200);
                aa4.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation)   {
                        buttonSnoozeOption5.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                buttonSnoozeOption5.startAnimation(aa4);
            }
        });

        // Option buttons 1 to 5 pass snooze indexes 0 to 4 to resetReminder.
        buttonSnoozeOption1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetReminder(0);
            }
        });

        buttonSnoozeOption2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetReminder(1);
            }
        });

        buttonSnoozeOption3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetReminder(2);
            }
        });

        buttonSnoozeOption4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetReminder(3);
            }
        });

        buttonSnoozeOption5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetReminder(4);
            }
        });
    //Activate or not the vibration/sound effect according to user settings
        if (Functions.getAlarm(context)) {
            //Vibrate
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrator pattern: wait 1000 ms, vibrate 1000 ms, then zero-length segments; repeat
            // index -1 plays it once without looping.
            long[] pattern = {1000,1000,0,0,0};

            v.vibrate(pattern,-1);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
        }
    }
    /**
     * Builds six reminder labels, from no reminder through custom, at positions 0 to 5 fixed by
     * the explicit indexes given to add.
     */
    public ArrayList<String> reminderItems(){
        ArrayList<String> reminderItems=new ArrayList<>();
        reminderItems.add(0,getString(R.string.no_reminder));
        reminderItems.add(1,getString(R.string.ten_minutes_before));
        reminderItems.add(2,getString(R.string.thirty_minutes_before));
        reminderItems.add(3,getString(R.string.one_hour_before));
        reminderItems.add(4,getString(R.string.one_day_before));
        reminderItems.add(5,getString(R.string.custom));
        return reminderItems;
    }
    //Set custom date
    public void setCalendarDialog(){
        final TextView_Medium date = (TextView_Medium)findViewById(R.id.date);
        // The picker starts from the task's current Date and ReminderDate, and reports the user's
        // choice through the callback.
        DatePicker dp=new DatePicker(context, activity, getSupportFragmentManager(),task.Date,task.ReminderDate,task,new DatePicker.DatePickerCallback() {
            @Override
            public void onSave(Calendar reminderSelectedDate, Calendar scheduleSelectedDate,boolean selectedScheduleDate, int selectedReminderDate, int selectedReminderRepetition,String recurringAlarm) {
                // onSave stores the date, the reminder and the repetition choices and the reminder
                // time, commits, refreshes open screens, then sets the alarm with the chosen
                // repetition and closes.
                task.Date=scheduleSelectedDate.getTime();
                task.SelectedReminder=selectedReminderDate;
                task.ReminderDate=reminderSelectedDate.getTime();
                task.SelectedRepetition=selectedReminderRepetition;
                task.RecurringAlarm=recurringAlarm;
                task.Commit(context);
                reloadApp();
                Alarm.Set(context,task,selectedReminderDate,true,reminderSelectedDate,selectedReminderRepetition);
                closeNotification();
                finish();
            }
            @Override
            public void onDelete() {
                // onDelete clears the schedule and reminder on the task and on this activity,
                // commits, refreshes open screens, resets the date label, and cancels the task's
                // alarm before closing.
                selectedScheduleDate=false;
                selectedReminderDate=0;
                task.Date=null;
                task.SelectedReminder=0;
                task.ReminderDate=null;
                task.Commit(context);
                reloadApp();
                date.setText(getString(R.string.set_date));
                Alarm.Cancel(context,task);
                closeNotification();
                finish();
            }
        });
        dp.show();
    }
    /**
     * Reschedules this task's Scheduler broadcast at now plus the option's MinutesToAdd; for
     * example, a 10-minute option chosen at 9:00 fires at 9:10.
     */
    public void resetReminder(int snoozeOption){
        Intent notificationIntent = new Intent(context, Scheduler.class);
        notificationIntent.putExtra("notification-id", task.ID);
        // The request code is task.ID and FLAG_UPDATE_CURRENT is set, so repeated snoozes for the
        // same task reuse one PendingIntent and refresh its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, Snooze.GetSnooze(context,snoozeOption).MinutesToAdd);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; setting an alarm for an equal
        // PendingIntent replaces any earlier one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
        closeNotification();
        finish();
    }
    /**
     * Removes only the notification posted under id task.ID.
     */
    public void closeNotification(){
        NotificationManager m = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        m.cancel(task.ID);
    }
    /**
     * Asks any live TasksActivity and TaskActivity to reload from storage; a null instance is
     * skipped.
     */
    public void reloadApp(){
        ProjectsActivity.getInstance();
        TasksActivity tasksActivity= TasksActivity.getInstance();
        if (tasksActivity!=null)
            tasksActivity.reloadTasks();
        TaskActivity taskActivity = TaskActivity.getInstance();
        if (taskActivity!=null)
            taskActivity.reloadTask();
    }
}
