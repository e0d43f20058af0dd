/*
 * Runs a full-screen Android dialog where the user picks a schedule date and time, a reminder and
 * a repetition rule for a task, then passes the result to a callback supplied by the caller. The
 * constructor only stores its inputs. show() builds the dialog, seeds its state from the task if
 * one is given, and wires up nested list dialogs, library date and time pickers and a custom
 * repetition dialog, all of which write to the same instance fields. Reminders and repetitions are
 * tracked as indexes into the two static label lists. A custom repetition is edited on an Alarm
 * and kept as the string that Alarm.AddRecurringAlarm returns. The save button turns the reminder
 * index into a moment relative to the schedule and reports everything through onSave, while the
 * cancel button reports onDelete.
 */
package com.vallelia.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.vallelia.app.R;
import com.vallelia.app.adapters.ReminderListAdapter;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Task;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * show() can run more than once on one instance. It resets the schedule and reminder calendars,
 * both indexes and customAlarm each time. The weekday flags and selectedScheduleDate are not
 * reset, and recurringAlarmString is only reloaded when a task is present, so all of these carry
 * over from the previous call.
 */
public class DatePicker {

    /**
     * These seven flags hold the toggle state of the weekday buttons in the custom repetition
     * dialog. They are set to true from the loaded Alarm's Days and flipped by each button. Only
     * that dialog's save handler reads them, and only when the weekly kind is chosen.
     */
    boolean dayMondayActive = false;
    boolean dayTuesdayActive = false;
    boolean dayWednesdayActive = false;
    boolean dayThursdayActive = false;
    boolean dayFridayActive = false;
    boolean daySaturdayActive = false;
    boolean daySundayActive = false;
    /**
     * The main save button sets this to true just before onSave and passes it through as the third
     * argument. Nothing in this class sets it back to false.
     */
    boolean selectedScheduleDate = false;

    /**
     * Results leave the dialog only through this interface. onSave receives the reminder calendar,
     * the schedule calendar, the saved flag, the reminder index into reminderItems, the repetition
     * index into repetitionItems and the serialized recurrence. The cancel button calls onDelete
     * without any values.
     */
    public interface DatePickerCallback {
        void onSave(Calendar calendarResult, Calendar calendarResultSelectedDate, boolean selectedScheduleDate, int selectedReminderDate, int selectedReminderRepetition, String recurringAlarm);
        void onDelete();
    }

    DatePickerCallback callback;
    Date date;
    Date reminderDate;
    Task taskItem;
    Context context;
    /**
     * activity is the base context for every dialog's theme wrapper, and fragmentManager hosts the
     * library date and time picker fragments.
     */
    Activity activity;
    FragmentManager fragmentManager;

    /**
     * This is an index into reminderItems: 0 means none, 1 to 4 are fixed offsets before the
     * schedule, and 5 is a custom moment held in reminderSelectedDate.
     */
    int selectedReminderDate;
    /**
     * This is an index into repetitionItems: 0 means none, 1 to 4 are the presets with an interval
     * of 1, and 5 is custom.
     */
    int selectedReminderRepetition;
    /**
     * Holds the recurrence in the form returned by Alarm.AddRecurringAlarm. It becomes an empty
     * string when the user clears the repetition, and it is copied from the task when show() opens
     * on an existing task.
     */
    String recurringAlarmString;

    /**
     * This is the Alarm that the custom repetition dialog reads and edits. show() replaces it with
     * a fresh Alarm each time it runs, or with one parsed from the task's stored recurrence.
     */
    Alarm customAlarm;

    /**
     * The moment the reminder fires, as passed to onSave. For indexes 1 to 4 the save handler
     * replaces it with a shifted clone of scheduleSelectedDate. For 0 and 5 it keeps whatever
     * show() or the custom pickers last put in it.
     */
    Calendar reminderSelectedDate;
    /**
     * The task's date and time. It starts as now, or as the task's Date, and is replaced outright
     * when a calendar day is tapped. Listeners therefore read the field each time they run rather
     * than holding their own reference.
     */
    Calendar scheduleSelectedDate;

    /**
     * Only stores its arguments; every view is created later, in show().
     */
    public DatePicker(Context context, Activity activity, FragmentManager fragmentManager, Date date, Date reminderDate, Task taskItem, DatePickerCallback callback) {
        this.context = context;
        this.activity = activity;
        this.date = date;
        this.reminderDate = reminderDate;
        this.taskItem = taskItem;
        this.callback = callback;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Builds the reminder labels in a fixed order, and their positions are the reminder codes used
     * throughout. 0 is no reminder; 1, 2, 3 and 4 are ten minutes, thirty minutes, one hour and
     * one day before; 5 is custom. The save handler in show() maps positions 1 to 4 onto those
     * offsets, so reordering this list changes what each stored index means.
     */
    public static ArrayList<String> reminderItems(Context context) {
        ArrayList<String> reminderItems = new ArrayList<String>();
        reminderItems.add(0, context.getString(R.string.no_reminder));
        reminderItems.add(1, context.getString(R.string.ten_minutes_before));
        reminderItems.add(2, context.getString(R.string.thirty_minutes_before));
        reminderItems.add(3, context.getString(R.string.one_hour_before));
        reminderItems.add(4, context.getString(R.string.one_day_before));
        reminderItems.add(5, context.getString(R.string.custom));
        return reminderItems;
    }

    /**
     * Uses the same scheme for repetition. 0 is none; 1 to 4 are the presets that show() builds as
     * daily, weekly, monthly and yearly alarms with an interval of 1; 5 is custom. The custom
     * dialog's spinner reuses items 1 to 4, so spinner position p matches item p + 1.
     */
    public static ArrayList<String> repetitionItems(Context context) {
        ArrayList<String> reminderItems = new ArrayList<String>();
        reminderItems.add(0, context.getString(R.string.no_repetition));
        reminderItems.add(1, context.getString(R.string.repetition_option_1));
        reminderItems.add(2, context.getString(R.string.repetition_option_2));
        reminderItems.add(3, context.getString(R.string.repetition_option_3));
        reminderItems.add(4, context.getString(R.string.repetition_option_4));
        reminderItems.add(5, context.getString(R.string.custom));
        return reminderItems;
    }

    /**
     * Turns an Alarm into a display label. The kind comes from Alarm.GetRepetition(alarm.Type),
     * not from RepetitionType, so callers must keep Type current. An interval of 1 reuses the
     * preset labels, and any other interval is formatted into a resource string together with the
     * number. Type 0 gives the no-repetition label. A kind that matches none of the four branches
     * falls back to repetitionItems at selectedRepetition, which must then be between 0 and 5.
     */
    public static String GenerateRepetitionString(Context context, Alarm alarm, int selectedRepetition) {
        String returnRepetition = "";

            if(alarm.Type == 0) {
                returnRepetition = DatePicker.repetitionItems(context).get(0);
            }
            else if(Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.DAILY))
            {
                if(alarm.Repetition == 1) {
                    returnRepetition = context.getString(R.string.repetition_option_1);
                }
                else {
                    returnRepetition = context.getString(R.string.every_x_days, String.valueOf(alarm.Repetition));
                }
            }
            else if(Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.WEEKLY)) {
                List<String> dayNames = new ArrayList<String>();
                String dayNamesString = "";
                // Day numbers are Calendar DAY_OF_WEEK values. Setting each one on this scratch
                // Calendar and asking for its SHORT name gives the locale's abbreviation, and the
                // names keep the order of the Days list. For example, Days [MONDAY, WEDNESDAY]
                // with Repetition 2 produce the every_x_weeks_on string with "2" and "Mon, Wed" in
                // an English locale.
                Calendar calendar = Calendar.getInstance();

                if(alarm.Days.size() > 0) {
                    for(int s=0;s<alarm.Days.size();s++) {
                        calendar.set(Calendar.DAY_OF_WEEK, alarm.Days.get(s).day);
                        String displayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());

                        dayNames.add(displayName);
                    }

                    dayNamesString = TextUtils.join(", ", dayNames);

                    // With an interval of 1, the weekly label names only the days and omits the
                    // number.
                    if(alarm.Repetition == 1) {
                        returnRepetition = context.getString(R.string.every_x_week_on, dayNamesString);
                    }
                    else {
                        returnRepetition = context.getString(R.string.every_x_weeks_on, String.valueOf(alarm.Repetition), dayNamesString);
                    }
                }
                else {
                    // With no days stored, the weekly label names only the interval, in the same
                    // way as the daily, monthly and yearly kinds.
                    if(alarm.Repetition == 1) {
                        returnRepetition = context.getString(R.string.repetition_option_2);
                    }
                    else {
                        returnRepetition = context.getString(R.string.every_x_weeks, String.valueOf(alarm.Repetition));
                    }
                }
            }
            else if(Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.MONTHLY)) {
                if(alarm.Repetition == 1) {
                    returnRepetition = context.getString(R.string.repetition_option_3);
                }
                else {
                    returnRepetition = context.getString(R.string.every_x_months, String.valueOf(alarm.Repetition));
                }
            }
            else if(Alarm.GetRepetition(alarm.Type).equals(Alarm.RepetitionTypes.YEARLY)) {
                if(alarm.Repetition == 1) {
                    returnRepetition = context.getString(R.string.repetition_option_4);
                }
                else {
                    returnRepetition = context.getString(R.string.every_x_years, String.valueOf(alarm.Repetition));
                }
            }
            else {
                // Reached only when the kind from Type matches none of the four branches above;
                // the caller's repetition index then picks a plain list label.
                returnRepetition = DatePicker.repetitionItems(context).get(selectedRepetition);
            }

            return returnRepetition;
    }

    /**
     * Builds and shows a new main dialog on each call. The initial labels come from the task, and
     * after that each control's listener updates the shared fields until save or cancel closes the
     * dialog. Because the nested dialogs write to the same fields, the save handler sees their
     * results whatever order the user visits them in.
     */
    public void show() {
        // This formatter has no explicit Locale, so day and month names follow the device default;
        // the date-only formatter below behaves the same way.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

        // The label lists are built once per show() and shared by the initial labels, both list
        // dialogs and the custom spinner, so an index means the same label everywhere in this
        // call.
        final ArrayList<String> reminderItems = reminderItems(context);
        final ArrayList<String> repetitionItems = repetitionItems(context);

        // The ContextThemeWrapper applies the DialogLight style here and to every nested dialog.
        // The title feature is removed before setContentView because Android requires window
        // features to be requested before content is set.
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_schedule_dialog);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        final SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("EE, dd. MMMM yyyy");
        SimpleDateFormat simpleDateFormatHH = new SimpleDateFormat("HH", Locale.ENGLISH);
        SimpleDateFormat simpleDateFormatmm = new SimpleDateFormat("mm", Locale.ENGLISH);

        final TextView tvChoosedDate = (TextView)dialog.findViewById(R.id.tvChoosedDate);
        final TextView tvChooseTime = (TextView)dialog.findViewById(R.id.tvChooseTime);

        // Defaults to the current moment, seconds included, when the task has no date, so the
        // calendar then preselects today.
        scheduleSelectedDate = Calendar.getInstance();

        // recurringAlarmString is only refreshed when a task is given. Without one it keeps its
        // previous value, which is null on a new instance.
        if(taskItem != null) {
            recurringAlarmString = taskItem.RecurringAlarm;
        }

        // These calendars and indexes start fresh on each show(). The reminder calendar is now,
        // and both indexes begin at 0 until the task's values are applied below.
        reminderSelectedDate = Calendar.getInstance();
        selectedReminderDate = 0;
        selectedReminderRepetition = 0;

        // The task's reminder index is only taken when the task has a date, so a task without a
        // date opens with reminder index 0 even if SelectedReminder is set.
        if(taskItem != null && taskItem.Date != null) {
            selectedReminderDate = taskItem.SelectedReminder;
        }

        if(taskItem != null) {
            selectedReminderRepetition = taskItem.SelectedRepetition;
        }

        final Date reminderDateTmp = new Date();

        final TextView tvScheduleReminder = (TextView)dialog.findViewById(R.id.reminder);
        final TextView tvScheduleRepetition = (TextView)dialog.findViewById(R.id.repetition);
        customAlarm = new Alarm();

        if(taskItem != null && taskItem.Date != null) {
            scheduleSelectedDate.setTime(taskItem.Date);
            // Shows the task's time as zero-padded 24-hour HH:mm followed by the o'clock string,
            // so 9:05 becomes "09:05".
            tvChooseTime.setText(String.format("%02d", scheduleSelectedDate.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", scheduleSelectedDate.get(Calendar.MINUTE)) + " " + context.getString(R.string.oClock));
        }
        else {
            tvChooseTime.setText(context.getString(R.string.set_time));
        }

        // A custom reminder (index 5) is shown as its absolute moment and loaded into
        // reminderSelectedDate. Saving without touching it sends that moment back, with only the
        // seconds and milliseconds cleared.
        if(taskItem != null && taskItem.ReminderDate != null && taskItem.SelectedReminder == 5) {
            tvScheduleReminder.setText(simpleDateFormat.format(taskItem.ReminderDate.getTime()) + " " + context.getString(R.string.oClock));
            reminderSelectedDate.setTime(taskItem.ReminderDate);
        }
        else {
            // The stored index must lie between 0 and 5 to select a label here.
            tvScheduleReminder.setText(reminderItems.get(selectedReminderDate));
        }

        // When a repetition is stored, the label is rebuilt from the task's serialized Alarm, with
        // SelectedRepetition as the fallback index. If parsing throws JSONException, the stack
        // trace is printed and customAlarm stays the fresh Alarm created above, so the label is
        // derived from that instead.
        if(taskItem != null && taskItem.SelectedRepetition > 0) {
            if(taskItem.RecurringAlarm != null) {
                try {
                    customAlarm = JSON.fromJson(Alarm.class, new JSONObject(taskItem.RecurringAlarm));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            tvScheduleRepetition.setText(GenerateRepetitionString(context, customAlarm, taskItem.SelectedRepetition));
        }
        else {
            if(taskItem != null) {
                // This branch runs with SelectedRepetition at 0 or below, and only 0 is a valid
                // index into the list.
                tvScheduleRepetition.setText(repetitionItems.get(taskItem.SelectedRepetition));
            }
            else {
                tvScheduleRepetition.setText(repetitionItems.get(0));
            }
        }

        tvChoosedDate.setText(simpleDateFormatDate.format(scheduleSelectedDate.getTime()));

        final List<CalendarDay> dates = new ArrayList<>();
        CalendarDay day = CalendarDay.from(new Date());
        dates.add(day);

        final MaterialCalendarView calendarView = (MaterialCalendarView)dialog.findViewById(R.id.calendarView);
        // Marks the schedule date and scrolls the calendar to it, so the view opens on the task's
        // month rather than on the default month.
        calendarView.setDateSelected(scheduleSelectedDate, true);
        calendarView.setCurrentDate(scheduleSelectedDate);

        // Tapping a day swaps in the library's Calendar for that day and then reapplies the hour
        // and minute. For example, a task dated at 14:30 becomes the 3rd at 14:30 when the 3rd is
        // tapped. For a task without a date, any time picked earlier in this dialog is reset to
        // 00:00.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {

                int tmpHour = 0;
                int tmpMinute = 0;

                // Keep the chosen time only if the task already has a date
                if(taskItem != null && taskItem.Date != null) {
                    tmpHour = scheduleSelectedDate.get(Calendar.HOUR_OF_DAY);
                    tmpMinute = scheduleSelectedDate.get(Calendar.MINUTE);
                } else {
                    // no schedule date yet, so the time is cleared in the UI too
                    tvChooseTime.setText(context.getString(R.string.set_time));
                }

                // The field is replaced rather than mutated. The time picker and the save handler
                // read scheduleSelectedDate when they run, so they see the new day.
                scheduleSelectedDate = date.getCalendar();
                scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, tmpHour);
                scheduleSelectedDate.set(Calendar.MINUTE, tmpMinute);

                tvChoosedDate.setText(simpleDateFormatDate.format(scheduleSelectedDate.getTime()));
            }
        });

        tvChooseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the schedule's current hour and minute and writes its
                // result straight into scheduleSelectedDate, leaving the date part unchanged.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        scheduleSelectedDate.set(Calendar.MINUTE, minute);

                        // Uses the same zero-padded HH:mm format as the initial label, so both
                        // paths show the time identically.
                        tvChooseTime.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute) + " " + context.getString(R.string.oClock));
                    }
                }, scheduleSelectedDate.get(Calendar.HOUR_OF_DAY), scheduleSelectedDate.get(Calendar.MINUTE), true, true);
                if(!timePickerDialog.isAdded()) {
                    timePickerDialog.setVibrate(false);
                    timePickerDialog.setCloseOnSingleTapMinute(false);
                    timePickerDialog.show(fragmentManager, "timepicker");
                }
            }
        });

        // Opens a list dialog of the reminder labels, with the current index passed to
        // ReminderListAdapter. This local dialog shadows the main one, so dismiss() in the row
        // handler closes only the list and the main dialog stays open.
        tvScheduleReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.add_reminder_dialog);

                final ListView reminderList = (ListView)dialog.findViewById(R.id.list);
                ReminderListAdapter reminderListAdapter = new ReminderListAdapter(context, reminderItems, activity, reminderList, selectedReminderDate);
                reminderList.setAdapter(reminderListAdapter);

                reminderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The index is recorded before any branch runs. For 5 it therefore stays 5
                        // even if the pickers are dismissed, and reminderSelectedDate then keeps
                        // its earlier value.
                        selectedReminderDate = position;

                        if(position == 0) {
                            // Index 0 shows the set_reminder prompt rather than the no-reminder
                            // label from the list.
                            tvScheduleReminder.setText(context.getString(R.string.set_reminder));
                        }
                        else if(position == 5) {
                            // For a custom reminder, a date picker opens first, and a time picker
                            // opens from the date picker's callback. reminderSelectedDate changes
                            // only after both are completed, and the time picker starts at the
                            // schedule's hour and minute.
                            DatePickerDialog datePicker = new DatePickerDialog();
                            datePicker.setVibrate(false);
                            datePicker.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog datePickerDialog, final int year, final int month, final int day) {
                                    TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                            // The fields are set one by one on the existing
                                            // calendar, with the month value stored in
                                            // Calendar.MONTH exactly as the picker delivers it.
                                            // Seconds are cleared here, and milliseconds are
                                            // cleared by the save handler.
                                            reminderSelectedDate.set(Calendar.YEAR, year);
                                            reminderSelectedDate.set(Calendar.MONTH, month);
                                            reminderSelectedDate.set(Calendar.DAY_OF_MONTH, day);
                                            reminderSelectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            reminderSelectedDate.set(Calendar.MINUTE, minute);
                                            reminderSelectedDate.set(Calendar.SECOND, 0);

                                            tvScheduleReminder.setText(simpleDateFormat.format(reminderSelectedDate.getTime()) + " " + context.getString(R.string.oClock));
                                        }
                                    }, scheduleSelectedDate.get(Calendar.HOUR_OF_DAY), scheduleSelectedDate.get(Calendar.MINUTE), true, true);

                                    if(!timePickerDialog.isAdded()) {
                                        timePickerDialog.setVibrate(false);
                                        timePickerDialog.setCloseOnSingleTapMinute(false);
                                        timePickerDialog.show(fragmentManager, "timePicker");
                                    }
                                }
                            });
                            datePicker.show(fragmentManager, "datePicker");
                        }
                        else {
                            // For indexes 1 to 4 only the label changes. The actual moment is
                            // computed from the schedule at save time, so later changes to the
                            // date or time move the reminder as well.
                            tvScheduleReminder.setText(reminderItems.get(position));
                        }

                        // Closes the list at once, while any date or time picker opened above
                        // stays open as its own fragment.
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });

        // Mirrors the reminder list, but uses repetitionItems and selectedReminderRepetition.
        // Presets 1 to 4 are serialized immediately, and index 5 opens the custom repetition
        // dialog.
        tvScheduleRepetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.add_reminder_dialog);

                final ListView reminderList = (ListView)dialog.findViewById(R.id.list);
                ReminderListAdapter reminderListAdapter = new ReminderListAdapter(context, repetitionItems, activity, reminderList, selectedReminderRepetition);
                reminderList.setAdapter(reminderListAdapter);

                reminderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The index is recorded before any branch runs. For 5 it stays 5 even if
                        // the custom dialog is cancelled, and in that case recurringAlarmString
                        // keeps its earlier value.
                        selectedReminderRepetition = position;

                        // Each tap creates a new Alarm, so the presets carry no days or intervals
                        // over from customAlarm, and customAlarm itself is left untouched.
                        Alarm selectedAlarm = new Alarm();

                        if (position == 0) {
                            tvScheduleRepetition.setText(repetitionItems.get(0));

                            // Clearing stores an empty string, the same value the removeRepetition
                            // button uses.
                            recurringAlarmString = "";
                        }
                        else if(position == 1) {
                            // Each preset sets its kind and an interval of 1 on the new Alarm, and
                            // the result of AddRecurringAlarm becomes the string later passed to
                            // onSave. Positions 2 to 4 follow the same pattern with the weekly,
                            // monthly and yearly kinds.
                            selectedAlarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
                            selectedAlarm.Repetition = 1;
                            recurringAlarmString = selectedAlarm.AddRecurringAlarm(selectedAlarm);
                            tvScheduleRepetition.setText(repetitionItems.get(position));
                        }
                        else if(position == 2) {
                            selectedAlarm.RepetitionType = Alarm.RepetitionTypes.WEEKLY;
                            selectedAlarm.Repetition = 1;
                            recurringAlarmString = selectedAlarm.AddRecurringAlarm(selectedAlarm);
                            tvScheduleRepetition.setText(repetitionItems.get(position));
                        }
                        else if(position == 3) {
                            selectedAlarm.RepetitionType = Alarm.RepetitionTypes.MONTHLY;
                            selectedAlarm.Repetition = 1;
                            recurringAlarmString = selectedAlarm.AddRecurringAlarm(selectedAlarm);
                            tvScheduleRepetition.setText(repetitionItems.get(position));
                        }
                        else if(position == 4) {
                            selectedAlarm.RepetitionType = Alarm.RepetitionTypes.YEARLY;
                            selectedAlarm.Repetition = 1;
                            recurringAlarmString = selectedAlarm.AddRecurringAlarm(selectedAlarm);
                            tvScheduleRepetition.setText(repetitionItems.get(position));
                        }
                        else if(position == 5) {
                            final Dialog dialogRepetition = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
                            dialogRepetition.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogRepetition.setContentView(R.layout.add_repetition_dialog);

                            // The spinner entries are repetitionItems 1 to 4 in order, so position
                            // 0 is daily, 1 weekly, 2 monthly and 3 yearly. Both the preselection
                            // and the listener below depend on this order.
                            List<String> list = new ArrayList<String>();
                            list.add(repetitionItems.get(1));
                            list.add(repetitionItems.get(2));
                            list.add(repetitionItems.get(3));
                            list.add(repetitionItems.get(4));

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_repetition, list);
                            dataAdapter.setDropDownViewResource(R.layout.spinner_repetition_drop_down_item);

                            // There is one input section per kind, and only the section for the
                            // chosen kind is made visible.
                            final LinearLayout linearLayoutDaily = (LinearLayout)dialogRepetition.findViewById(R.id.linearLayoutDaily);
                            final LinearLayout linearLayoutWeekly = (LinearLayout)dialogRepetition.findViewById(R.id.linearLayoutWeekly);
                            final LinearLayout linearLayoutMonthly = (LinearLayout)dialogRepetition.findViewById(R.id.linearLayoutMonthly);
                            final LinearLayout linearLayoutYearly = (LinearLayout)dialogRepetition.findViewById(R.id.linearLayoutYearly);

                            final EditText_Hind editTextRepetitionDaily = (EditText_Hind)dialogRepetition.findViewById(R.id.editTextRepetitionDaily);
                            final EditText_Hind editTextRepetitionWeekly = (EditText_Hind)dialogRepetition.findViewById(R.id.editTextRepetitionWeekly);
                            final EditText_Hind editTextRepetitionMonthly = (EditText_Hind)dialogRepetition.findViewById(R.id.editTextRepetitionMonthly);
                            final EditText_Hind editTextRepetitionYearly = (EditText_Hind)dialogRepetition.findViewById(R.id.editTextRepetitionYearly);

                            final Button dayMonday = (Button)dialogRepetition.findViewById(R.id.dayMonday);
                            final Button dayTuesday = (Button)dialogRepetition.findViewById(R.id.dayTuesday);
                            final Button dayWednesday = (Button)dialogRepetition.findViewById(R.id.dayWednesday);
                            final Button dayThursday = (Button)dialogRepetition.findViewById(R.id.dayThursday);
                            final Button dayFriday = (Button)dialogRepetition.findViewById(R.id.dayFriday);
                            final Button daySaturday = (Button)dialogRepetition.findViewById(R.id.daySaturday);
                            final Button daySunday = (Button)dialogRepetition.findViewById(R.id.daySunday);

                            final Button buttonCancel = (Button)dialogRepetition.findViewById(R.id.buttonCancel);
                            final Button buttonSave = (Button)dialogRepetition.findViewById(R.id.buttonSave);

                            // Labels each weekday button with the locale's short name by setting
                            // DAY_OF_WEEK on a scratch Calendar, the same way
                            // GenerateRepetitionString names stored days.
                            Calendar calendarDays = Calendar.getInstance();
                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            dayMonday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            dayTuesday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            dayWednesday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            dayThursday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            dayFriday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            daySaturday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            calendarDays.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            daySunday.setText(calendarDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

                            // Each stored day turns its flag on and paints its button as white
                            // text on the blue circle. The loop only ever sets flags to true, so a
                            // flag already true from an earlier visit to this dialog stays true.
                            // setBackground is used from Jelly Bean on, where that method was
                            // added, and setBackgroundResource is used on older versions.
                            if(customAlarm.Days != null) {
                                for (int t = 0; t < customAlarm.Days.size(); t++) {
                                    Alarm.Day alarmDay = customAlarm.Days.get(t);

                                    if (alarmDay.day == Calendar.SUNDAY) {
                                        daySundayActive = true;
                                        daySunday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            daySunday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            daySunday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (alarmDay.day == Calendar.MONDAY) {
                                        dayMondayActive = true;
                                        dayMonday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayMonday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayMonday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (alarmDay.day == Calendar.TUESDAY) {
                                        dayTuesdayActive = true;
                                        dayTuesday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayTuesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayTuesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (alarmDay.day == Calendar.WEDNESDAY) {
                                        dayWednesdayActive = true;
                                        dayWednesday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayWednesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayWednesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (alarmDay.day == Calendar.THURSDAY) {
                                        dayThursdayActive = true;
                                        dayThursday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayThursday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayThursday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (alarmDay.day == Calendar.FRIDAY) {
                                        dayFridayActive = true;
                                        dayFriday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayFriday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            dayFriday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    } else if (alarmDay.day == Calendar.SATURDAY) {
                                        daySaturdayActive = true;
                                        daySaturday.setTextColor(Color.parseColor("#FFFFFF"));
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            daySaturday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        } else {
                                            daySaturday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                }
                            }

                            // Each weekday button flips its flag and repaints itself: white text
                            // on the blue circle when active, gray #8C8C8C text on the gray circle
                            // when not. The save handler reads the flag, not the colour, and the
                            // six buttons below repeat this pattern.
                            dayMonday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dayMondayActive = !dayMondayActive;

                                    if(dayMondayActive) {
                                        dayMonday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayMonday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            dayMonday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        dayMonday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayMonday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            dayMonday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayTuesday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dayTuesdayActive = !dayTuesdayActive;

                                    if(dayTuesdayActive) {
                                        dayTuesday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayTuesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            dayTuesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        dayTuesday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayTuesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            dayTuesday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayWednesday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dayWednesdayActive = !dayWednesdayActive;

                                    if(dayWednesdayActive) {
                                        dayWednesday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayWednesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            dayWednesday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        dayWednesday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayWednesday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            dayWednesday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayThursday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dayThursdayActive = !dayThursdayActive;

                                    if(dayThursdayActive) {
                                        dayThursday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayThursday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            dayThursday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        dayThursday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayThursday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            dayThursday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            dayFriday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dayFridayActive = !dayFridayActive;

                                    if(dayFridayActive) {
                                        dayFriday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayFriday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            dayFriday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        dayFriday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            dayFriday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            dayFriday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            daySaturday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    daySaturdayActive = !daySaturdayActive;

                                    if(daySaturdayActive) {
                                        daySaturday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            daySaturday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            daySaturday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        daySaturday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            daySaturday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            daySaturday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            daySunday.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    daySundayActive = !daySundayActive;

                                    if(daySundayActive) {
                                        daySunday.setTextColor(Color.parseColor("#FFFFFF"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            daySunday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_blue));
                                        }
                                        else {
                                            daySunday.setBackgroundResource(R.drawable.circle_indicator_blue);
                                        }
                                    }
                                    else {
                                        daySunday.setTextColor(Color.parseColor("#8C8C8C"));

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            daySunday.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_indicator_gray));
                                        }
                                        else {
                                            daySunday.setBackgroundResource(R.drawable.circle_indicator_gray);
                                        }
                                    }
                                }
                            });

                            // All four sections are hidden first, and then only the one matching
                            // the alarm's kind is shown.
                            linearLayoutDaily.setVisibility(View.GONE);
                            linearLayoutWeekly.setVisibility(View.GONE);
                            linearLayoutMonthly.setVisibility(View.GONE);
                            linearLayoutYearly.setVisibility(View.GONE);

                            int selectedSpinnerItem = 0;

                            // An interval of 0 or less is shown as 1. Type 0, which
                            // GenerateRepetitionString treats as no repetition, becomes 1 before
                            // the kind lookup below. Both changes are written into customAlarm
                            // itself, so they remain even if this dialog is cancelled.
                            if(customAlarm.Repetition <= 0) {
                                customAlarm.Repetition = 1;
                            }

                            if(customAlarm.Type == 0) {
                                customAlarm.Type = 1;
                            }

                            // Fills in the input for the current kind and chooses the spinner
                            // position to match, with daily keeping position 0. If the kind
                            // matches none of the four, every section stays hidden until the
                            // spinner listener runs.
                            if(Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.DAILY)) {
                                editTextRepetitionDaily.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutDaily.setVisibility(View.VISIBLE);
                            }
                            else if(Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.WEEKLY)) {
                                selectedSpinnerItem = 1;

                                editTextRepetitionWeekly.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutWeekly.setVisibility(View.VISIBLE);
                            }
                            else if(Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.MONTHLY)) {
                                selectedSpinnerItem = 2;

                                editTextRepetitionMonthly.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutMonthly.setVisibility(View.VISIBLE);
                            }
                            else if(Alarm.GetRepetition(customAlarm.Type).equals(Alarm.RepetitionTypes.YEARLY)) {
                                selectedSpinnerItem = 3;

                                editTextRepetitionYearly.setText(String.valueOf(customAlarm.Repetition));
                                linearLayoutYearly.setVisibility(View.VISIBLE);
                            }

                            Spinner spinner = (Spinner)dialogRepetition.findViewById(R.id.spinner);
                            spinner.setAdapter(dataAdapter);
                            spinner.setSelection(selectedSpinnerItem);
                            // The listener keeps RepetitionType and Type in step. The save handler
                            // branches on RepetitionType while GenerateRepetitionString reads
                            // Type, so the two must change together. It edits customAlarm
                            // directly, so switching kinds and then cancelling leaves the new kind
                            // on customAlarm.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    linearLayoutDaily.setVisibility(View.GONE);
                                    linearLayoutWeekly.setVisibility(View.GONE);
                                    linearLayoutMonthly.setVisibility(View.GONE);
                                    linearLayoutYearly.setVisibility(View.GONE);

                                    if(position == 0) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.DAILY);
                                        linearLayoutDaily.setVisibility(View.VISIBLE);
                                    }
                                    else if(position == 1) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.WEEKLY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.WEEKLY);
                                        linearLayoutWeekly.setVisibility(View.VISIBLE);
                                    }
                                    else if(position == 2) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.MONTHLY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.MONTHLY);
                                        linearLayoutMonthly.setVisibility(View.VISIBLE);
                                    }
                                    else if(position == 3) {
                                        customAlarm.RepetitionType = Alarm.RepetitionTypes.YEARLY;
                                        customAlarm.Type = Alarm.GetRepetitionID(Alarm.RepetitionTypes.YEARLY);
                                        linearLayoutYearly.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }
                            });

                            buttonSave.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the input of the current kind is read; left empty, it
                                    // keeps the interval the dialog opened with. Weekdays are
                                    // only stored for the weekly kind, and other kinds keep
                                    // whatever Days they already had.
                                    if(customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.DAILY)) {
                                        if(editTextRepetitionDaily.length() > 0) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionDaily.getText().toString());
                                        }
                                    }
                                    else if(customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.WEEKLY)) {
                                        if(editTextRepetitionWeekly.length() > 0) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionWeekly.getText().toString());
                                        }

                                        // Days are collected from the flags in order from Monday
                                        // to Sunday and replace any stored list. An empty
                                        // selection gives an empty list, and the label then falls
                                        // back to the interval-only form. For example, interval 3
                                        // with Tuesday and Friday active gives Repetition 3, Days
                                        // [TUESDAY, FRIDAY] and, in English, the every_x_weeks_on
                                        // label with "3" and "Tue, Fri".
                                        List<Alarm.Day> days = new ArrayList<Alarm.Day>();

                                        if(dayMondayActive) {
                                            days.add(new Alarm.Day(Calendar.MONDAY));
                                        }
                                        if(dayTuesdayActive) {
                                            days.add(new Alarm.Day(Calendar.TUESDAY));
                                        }
                                        if(dayWednesdayActive) {
                                            days.add(new Alarm.Day(Calendar.WEDNESDAY));
                                        }
                                        if(dayThursdayActive) {
                                            days.add(new Alarm.Day(Calendar.THURSDAY));
                                        }
                                        if(dayFridayActive) {
                                            days.add(new Alarm.Day(Calendar.FRIDAY));
                                        }
                                        if(daySaturdayActive) {
                                            days.add(new Alarm.Day(Calendar.SATURDAY));
                                        }
                                        if(daySundayActive) {
                                            days.add(new Alarm.Day(Calendar.SUNDAY));
                                        }

                                        customAlarm.Days = days;
                                    }
                                    else if(customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.MONTHLY)) {
                                        if(editTextRepetitionMonthly.length() > 0) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionMonthly.getText().toString());
                                        }
                                    }
                                    else if(customAlarm.RepetitionType.equals(Alarm.RepetitionTypes.YEARLY)) {
                                        if(editTextRepetitionYearly.length() > 0) {
                                            customAlarm.Repetition = Integer.parseInt(editTextRepetitionYearly.getText().toString());
                                        }
                                    }

                                    // The label is built from customAlarm. The task's repetition
                                    // index, or 0 when there is no task, is the fallback if the
                                    // kind is unmatched.
                                    tvScheduleRepetition.setText(GenerateRepetitionString(context, customAlarm, taskItem == null ? 0 : taskItem.SelectedRepetition));

                                    // AddRecurringAlarm is called on a new Alarm with customAlarm
                                    // as its argument, and its return value becomes the recurrence
                                    // passed to onSave.
                                    Alarm tmpAlarm = new Alarm();
                                    recurringAlarmString = tmpAlarm.AddRecurringAlarm(customAlarm);

                                    // Only the custom dialog closes here; the repetition list was
                                    // already closed when its row was tapped.
                                    dialogRepetition.dismiss();
                                }
                            });

                            buttonCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogRepetition.dismiss();
                                }
                            });

                            // Copies the dialog's current window attributes, clears the margins
                            // and sets the width to the full screen. The attributes are applied
                            // after show(), and the main dialog does the same at the end of show()
                            // for both width and height.
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialogRepetition.getWindow().getAttributes());
                            lp.horizontalMargin = 0;
                            lp.verticalMargin = 0;
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

                            dialogRepetition.show();
                            dialogRepetition.getWindow().setAttributes(lp);
                        }
                        else {
                            tvScheduleRepetition.setText(repetitionItems.get(position));
                        }

                        // Closes the repetition list for every row. The custom repetition dialog,
                        // if one was opened, stays up on its own.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        final Button buttonSave = (Button)dialog.findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedScheduleDate = true;

                // Converts the reminder index into a moment. With a schedule of 14:00 on the 10th,
                // index 1 gives 13:50, 2 gives 13:30, 3 gives 13:00 and 4 gives 14:00 on the 9th.
                // Cloning keeps the schedule itself from shifting along with the reminder. Index 0
                // sends reminderSelectedDate unchanged, and index 5 sends the custom moment.
                if(selectedReminderDate > 0) {
                    if(selectedReminderDate == 1) {
                        reminderSelectedDate = (Calendar)scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.MINUTE, -10);
                    }
                    else if(selectedReminderDate == 2) {
                        reminderSelectedDate = (Calendar)scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.MINUTE, -30);
                    }
                    else if(selectedReminderDate == 3) {
                        reminderSelectedDate = (Calendar)scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.HOUR_OF_DAY, -1);
                    }
                    else if(selectedReminderDate == 4) {
                        reminderSelectedDate = (Calendar)scheduleSelectedDate.clone();
                        reminderSelectedDate.add(Calendar.DAY_OF_MONTH, -1);
                    }

                    // Seconds and milliseconds are zeroed for every index above 0, so the reminder
                    // lands on a whole minute. The schedule calendar keeps any seconds it had, for
                    // example from Calendar.getInstance().
                    reminderSelectedDate.set(Calendar.SECOND, 0);
                    reminderSelectedDate.set(Calendar.MILLISECOND, 0);
                }

                dialog.dismiss();
                // Both calendars are passed as the same objects the listeners were editing,
                // together with the two indexes and the recurrence string as they stand at this
                // point.
                callback.onSave(reminderSelectedDate, scheduleSelectedDate, selectedScheduleDate, selectedReminderDate, selectedReminderRepetition, recurringAlarmString);
            }
        });

        // Cancel closes the dialog and calls onDelete without passing any of the edited values.
        final Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onDelete();
            }
        });

        // Sets the hour and minute to 0 instead of clearing the time, so a later save still sends
        // the schedule's date at 00:00 with its seconds unchanged.
        final ImageView removeTime = (ImageView)dialog.findViewById(R.id.removeTime);
        removeTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleSelectedDate.set(Calendar.HOUR_OF_DAY, 0);
                scheduleSelectedDate.set(Calendar.MINUTE, 0);

                tvChooseTime.setText(context.getString(R.string.set_time));
            }
        });

        // Only the index is reset. reminderSelectedDate keeps its value, and because index 0 skips
        // the save handler's computation, that value is what onSave receives.
        final ImageView removeReminder = (ImageView)dialog.findViewById(R.id.removeReminder);
        removeReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedReminderDate = 0;
                tvScheduleReminder.setText(context.getString(R.string.set_reminder));
            }
        });

        // Resets the index and the string, but customAlarm keeps its fields, so reopening the
        // custom dialog shows the last custom rule.
        final ImageView removeRepetition = (ImageView)dialog.findViewById(R.id.removeRepetition);
        removeRepetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedReminderRepetition = 0;
                recurringAlarmString = "";
                tvScheduleRepetition.setText(repetitionItems.get(0));
            }
        });

        // Copies the dialog's current window attributes, clears the margins and sets both width
        // and height to fill the screen, applying the result after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }
}
