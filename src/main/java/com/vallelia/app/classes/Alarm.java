/*
 * Turns a recurring-reminder description into a JSON string and back, and schedules AlarmManager
 * broadcasts to the Scheduler receiver for a task. Set first calls Cancel. It then either arms a
 * one-off alarm at a given Calendar or parses task.RecurringAlarm and moves a Calendar to the next
 * occurrence for its repetition type. CalculateNextDate does a similar calculation from task.Date
 * but schedules nothing. Alarms are identified by request code task.ID, plus task.ID+1 to
 * task.ID+6 with WEEKDAY actions for extra weekdays, so Cancel and Set must build matching
 * PendingIntents. Repetition types and weekdays are stored as numbers through the GetRepetitionID
 * and GetDayID mappings.
 */
package com.vallelia.app.classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.vallelia.app.services.Scheduler;
import com.vallelia.app.util.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarm {

    /**
     * Numeric repetition ID (1 to 6, see GetRepetitionID) that Set, IsRepetition and
     * CalculateNextDate compare against; AddRecurringAlarm writes it from RepetitionType, not from
     * this field.
     */
    public int Type;
    public long Start;
    public long End;
    /**
     * Step size in the unit of the repetition type: the number of minutes, hours, days, weeks,
     * months or years added per occurrence.
     */
    public int Repetition;
    public int EndNumbers;
    public int MonthType;
    public RepetitionTypes RepetitionType;
    /**
     * Chosen weekdays for a weekly alarm; when the list is empty, the weekly cases fall back to
     * the weekday of the reference time.
     */
    public List<Day> Days;


    /**
     * Serializes the given alarm, not this instance. A JSONException is swallowed, so the result
     * then holds only the keys put before the failure.
     */
    public String AddRecurringAlarm(Alarm newalarm) {
        JSONObject json = new JSONObject();
        try {

            json.put("Start", newalarm.Start);
            json.put("End", newalarm.End);
            json.put("EndNumbers", newalarm.EndNumbers);
            // Stores the numeric ID that Set and CalculateNextDate compare with GetRepetitionID;
            // RepetitionType must be non-null here, since GetRepetitionID calls equals on it.
            json.put("Type", GetRepetitionID(newalarm.RepetitionType));
            json.put("RepetitionType", newalarm.RepetitionType);
            json.put("Repetition", newalarm.Repetition);
            json.put("MonthType", newalarm.MonthType);

            JSONArray daysarray = new JSONArray();

            // A null list is replaced on the caller's object itself, so that object keeps an empty
            // list afterwards and the JSON gets an empty "Days" array.
            if (newalarm.Days == null) {
                newalarm.Days = new ArrayList<>();
            }


            for (int x = 0; x < newalarm.Days.size(); x++) {

                JSONObject dayjson = new JSONObject();
                // Each day is written as an object with a single "day" number, not as a bare
                // integer.
                dayjson.put("day", newalarm.Days.get(x).day);
                daysarray.put(dayjson);
            }
            json.put("Days", daysarray);

        } catch (JSONException e) {
        }

        return json.toString();
    }

    /**
     * Rebuilds the PendingIntent that Set registers under request code task.ID. PendingIntent
     * matching compares the request code and the intent's target, not its extras, so the same
     * component and code are enough to find it. cancel() makes the PendingIntent unusable, and
     * AlarmManager.cancel drops the scheduled alarm.
     */
    public static void Cancel(Context context, Task task) {

        Intent notificationIntent = new Intent(context, Scheduler.class);
        notificationIntent.putExtra("notification-id", task.ID);

        PendingIntent pending = PendingIntent.getBroadcast(context, task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pending.cancel();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
        // The further weekdays of a weekly alarm, as Set arms them.
        for (int x = 1; x < 7; x++) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, task.ID + x, new Intent(notificationIntent).setAction("WEEKDAY" + x), PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Schedules the task's next reminder. It sets a one-off alarm at cal when a reminder date is
     * set and cal is in the future; otherwise it sets the next occurrence of the recurrence. Any
     * alarm already held for the task is cancelled first.
     */
    public static void Set(Context context, Task task, int tat_reminder_date, boolean pickDateTimeTempContains, Calendar cal, int tat_reminder_property) {

        // Отменяем для обновления
        Cancel(context, task);
        // Same target and request code as in Cancel, so whatever the branches below schedule with
        // this pending replaces any earlier alarm for the task.
        Intent notificationIntent = new Intent(context, Scheduler.class);
        notificationIntent.putExtra("notification-id", task.ID);

        PendingIntent pending = PendingIntent.getBroadcast(context, task.ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Это уведомление
        if (tat_reminder_date > 0 && pickDateTimeTempContains && cal.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {

            // setAndAllowWhileIdle, available from API 23, still fires while the device is idle in
            // Doze; older versions use plain set.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),  pending);
            }
            else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
            }

        } else if (tat_reminder_property > 0 && task.RecurringAlarm != null && task.RecurringAlarm.length() > 0) {

            // A parse failure is swallowed after Cancel has already run, so the task is then left
            // with no alarm at all.
            try {

                // recurring.Type is compared with the GetRepetitionID numbers, the same numbers
                // AddRecurringAlarm stores under "Type".
                Alarm recurring = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));

                // newcal starts at the current time, and each branch moves it to the next
                // occurrence. For MINUTES and HOURS it is simply now plus Repetition units: with
                // Repetition 15 at 10:00, it gives 10:15.
                Calendar newcal = Calendar.getInstance();
                if (recurring.Type == GetRepetitionID(RepetitionTypes.MINUTES)) newcal.add(Calendar.MINUTE, recurring.Repetition);
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.HOURS)) newcal.add(Calendar.HOUR_OF_DAY, recurring.Repetition);
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.DAILY)) {

                    // Both times are built as H:m strings without zero padding, e.g. "8:5".
                    // Example with Repetition 1: cal at 08:30 and now at 14:10 make "8:30"
                    // earlier, so one day is added and the alarm lands tomorrow at 08:30. With cal
                    // at 18:00, it stays today at 18:00.
                    String time1 = cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
                    String time2 = newcal.get(Calendar.HOUR_OF_DAY)+":"+newcal.get(Calendar.MINUTE);

                    boolean greatertime = checktimings(time1, time2);
                    if(greatertime)
                      newcal.add(Calendar.DATE, recurring.Repetition);

                    newcal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    newcal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                } else if (recurring.Type == GetRepetitionID(RepetitionTypes.WEEKLY)) {

                    if (recurring.Days.size() > 0) {

                        // множественная цикл
                        for (int x = 0; x < recurring.Days.size(); x ++) {

                            Day newday = recurring.Days.get(x);

                            // GetNextDayOfWeek returns a day 1 to 7 days ahead, never today.
                            // Adding (Repetition*7)-7 days leaves Repetition 1 on that day and
                            // pushes Repetition 2 one week further. Cancel clears codes up to
                            // task.ID+6, which covers up to seven chosen days.
                            Calendar cal3 = GetNextDayOfWeek(newday.day);
                            cal3.add(Calendar.DATE, (recurring.Repetition*7)-7);

                            cal3.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                            cal3.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));

                            // Устанавливаем неделю
                            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // Each selected weekday gets its own request code, task.ID + x, and
                            // its own action, so these alarms replace neither each other nor the
                            // alarm of the task whose ID is task.ID + x. The loop returns before
                            // the shared scheduling below.
                            pending = PendingIntent.getBroadcast(context, task.ID + x, x == 0 ? notificationIntent : new Intent(notificationIntent).setAction("WEEKDAY" + x), PendingIntent.FLAG_UPDATE_CURRENT);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, cal3.getTimeInMillis(), pending);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, cal3.getTimeInMillis(), pending);
                            }
                            Toast.makeText(context, "next-alarm-" + cal3.getTime(), Toast.LENGTH_LONG).show();
                        }

                        return;

                    } else {

                        // With no weekdays chosen, the alarm stays on cal's day of the week and
                        // time, and moves Repetition weeks ahead when that point of the current
                        // week is already past.
                        newcal.set(Calendar.DAY_OF_WEEK, cal.get(Calendar.DAY_OF_WEEK));
                        newcal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        newcal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        if (newcal.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
                            newcal.add(Calendar.WEEK_OF_YEAR, recurring.Repetition);
                    }
                } else if (recurring.Type == GetRepetitionID(RepetitionTypes.MONTHLY)) {

                    // cal is the caller's Calendar and is moved into the current year and month
                    // here, so the caller sees it changed. Example: cal on the 10th at 09:00 and
                    // now the 15th at 12:00 make cal this month's 10th and newcal the 15th at
                    // 09:00. cal is earlier, so newcal advances Repetition months and then takes
                    // day 10, giving next month's 10th at 09:00 for Repetition 1.
                    cal.set(Calendar.YEAR, newcal.get(Calendar.YEAR));
                    cal.set(Calendar.MONTH, newcal.get(Calendar.MONTH));

                    newcal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    newcal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                    if (cal.getTimeInMillis() < newcal.getTimeInMillis())
                        newcal.add(Calendar.MONTH, recurring.Repetition);

                    // Calendar is lenient by default, so day 31 set in a 30-day month rolls over
                    // to the first day of the following month.
                    newcal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));

                } else if (recurring.Type == GetRepetitionID(RepetitionTypes.YEARLY)) {

                    // Works like the monthly case: cal is moved into the current year, and if that
                    // date has already passed, newcal advances Repetition years before it takes
                    // cal's day and month.
                    cal.set(Calendar.YEAR, newcal.get(Calendar.YEAR));

                    newcal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    newcal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                    if (cal.getTimeInMillis() < newcal.getTimeInMillis())
                        newcal.add(Calendar.YEAR, recurring.Repetition);

                    newcal.set(Calendar.DATE, cal.get(Calendar.DAY_OF_MONTH));
                    newcal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                }

                // Обновить, если значение ахтаульнее
                if(newcal.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {

                    // Only a time strictly after now is scheduled, using the task.ID pending. With
                    // Repetition 0, the minute and hour cases leave newcal no later than now, so
                    // nothing is armed.
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, newcal.getTimeInMillis(), pending);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, newcal.getTimeInMillis(), pending);
                    }
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * True only when RecurringAlarm is non-empty, parses, and its Type is one of the six IDs 1 to
     * 6. A parse failure, an empty string or any other Type gives false.
     */
    public static boolean IsRepetition(Task task) {

        try {

            if (task.RecurringAlarm != null && task.RecurringAlarm.length() > 0) {

                Alarm recurring = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));
                if (recurring.Type == GetRepetitionID(RepetitionTypes.MINUTES))
                    return true;
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.HOURS))
                    return true;
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.DAILY))
                    return true;
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.WEEKLY))
                    return true;
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.MONTHLY))
                    return true;
                else if (recurring.Type == GetRepetitionID(RepetitionTypes.YEARLY))
                    return true;
            }
        } catch (JSONException e) {}

        return false;
    }

    /**
     * Computes the occurrence after task.Date without scheduling anything, so task.Date must be
     * non-null. If the JSON does not parse, task.Date itself comes back. cal keeps task.Date's
     * time of day for the weekly case.
     */
    public static Calendar CalculateNextDate(Task task) {

        Calendar cal = Calendar.getInstance();
        Calendar newcal = Calendar.getInstance();

        newcal.setTime(task.Date);
        cal.setTime(task.Date);

        try {

            Alarm recurring = JSON.fromJson(Alarm.class, new JSONObject(task.RecurringAlarm));
            if (recurring.Type == GetRepetitionID(RepetitionTypes.MINUTES))
                newcal.add(Calendar.MINUTE, recurring.Repetition);
            else if (recurring.Type == GetRepetitionID(RepetitionTypes.HOURS))
                newcal.add(Calendar.HOUR_OF_DAY, recurring.Repetition);
            else if (recurring.Type == GetRepetitionID(RepetitionTypes.DAILY))
                newcal.add(Calendar.DATE, recurring.Repetition);
            else if (recurring.Type == GetRepetitionID(RepetitionTypes.WEEKLY)) {

                Calendar today = Calendar.getInstance();
                if (recurring.Days.size() > 0) {

                    // множественная цикл
                    // The soonest of the chosen days is the next date.
                    Calendar earliest = null;
                    for (int x = 0; x < recurring.Days.size(); x ++) {
                        Day newday = recurring.Days.get(x);
                        newcal = Alarm.GetNextDayOfWeek(newday.day);
                        // A day not after today's DAY_OF_WEEK has already come this week, so it
                        // gets the extra Repetition-1 weeks; a day still ahead this week does not.
                        // Example: on Thursday (5) with Repetition 2, day 3 gives next Tuesday
                        // plus 7 days, 12 days ahead, and day 6 gives tomorrow.
                        if(today.get(Calendar.DAY_OF_WEEK) >= newday.day)
                            newcal.add(Calendar.DATE, 7 * recurring.Repetition - 7);
                        newcal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        newcal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        if (earliest == null || newcal.before(earliest))
                            earliest = newcal;
                    }
                    // earliest is non-null here, because this branch runs only when the list has
                    // at least one entry.
                    newcal = earliest;

                } else
                    newcal.add(Calendar.WEEK_OF_YEAR, recurring.Repetition);

            } else if (recurring.Type == GetRepetitionID(RepetitionTypes.MONTHLY))
                newcal.add(Calendar.MONTH, recurring.Repetition);
            else if (recurring.Type == GetRepetitionID(RepetitionTypes.YEARLY))
                newcal.add(Calendar.YEAR, recurring.Repetition);

        } catch (JSONException e) {
        }



        return newcal;
    }

    /**
     * Returns true only when time1 is strictly earlier than time2 as HH:mm times of day. Equal
     * times, a later time1 or an unparsable string give false, and a parse error is printed.
     */
    public static boolean checktimings(String time1, String time2) {

        String pattern = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        boolean greater=false;
        try {
            Date date1 = sdf.parse(time1);
            Date date2 = sdf.parse(time2);

            if(date1.before(date2)){

                greater=true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return greater;
    }

    /**
     * Inverse of GetRepetitionID: each ID is the declaration position in RepetitionTypes plus one,
     * and any other number gives null.
     */
    public static RepetitionTypes GetRepetition(int id) {
        if (id == 1)
            return RepetitionTypes.DAILY;
        else if (id == 2)
            return RepetitionTypes.WEEKLY;
        else if (id == 3)
            return RepetitionTypes.MONTHLY;
        else if (id == 4)
            return RepetitionTypes.YEARLY;
        else if (id == 5)
            return RepetitionTypes.MINUTES;
        else if (id == 6)
            return RepetitionTypes.HOURS;

        return null;
    }

    /**
     * The argument must be non-null, since equals is called on it. All six constants are matched,
     * so 0 comes back only if a constant is added to the enum.
     */
    public static int GetRepetitionID(Alarm.RepetitionTypes repetition) {
        if (repetition.equals(RepetitionTypes.DAILY))
            return 1;
        else if (repetition.equals(RepetitionTypes.WEEKLY))
            return 2;
        else if (repetition.equals(RepetitionTypes.MONTHLY))
            return 3;
        else if (repetition.equals(RepetitionTypes.YEARLY))
            return 4;
        else if (repetition.equals(RepetitionTypes.MINUTES))
            return 5;
        else if (repetition.equals(RepetitionTypes.HOURS))
            return 6;

        return 0;
    }

    /**
     * Maps 1 to 7 onto MONDAY through SUNDAY; any other number gives null.
     */
    private static DAYS GetDay(int id) {
        if (id == 1)
            return DAYS.MONDAY;
        else if (id == 2)
            return DAYS.TUESDAY;
        else if (id == 3)
            return DAYS.WEDNESDAY;
        else if (id == 4)
            return DAYS.THURSDAY;
        else if (id == 5)
            return DAYS.FRIDAY;
        else if (id == 6)
            return DAYS.SATURDAY;
        else if (id == 7)
            return DAYS.SUNDAY;

        return null;
    }

    /**
     * Monday is 1 and Sunday 7, and a null argument throws because equals is called on it. An
     * unmatched value gives 0.
     */
    public static int GetDayID(Alarm.DAYS days) {
        if (days.equals(DAYS.MONDAY))
            return 1;
        else if (days.equals(DAYS.TUESDAY))
            return 2;
        else if (days.equals(DAYS.WEDNESDAY))
            return 3;
        else if (days.equals(DAYS.THURSDAY))
            return 4;
        else if (days.equals(DAYS.FRIDAY))
            return 5;
        else if (days.equals(DAYS.SATURDAY))
            return 6;
        else if (days.equals(DAYS.SUNDAY))
            return 7;

        return 0;
    }

    /**
     * Compares dow with Calendar.DAY_OF_WEEK numbering and returns now moved forward 1 to 7 days,
     * never 0. On Wednesday (4), dow 2 gives +5 days and dow 4 gives +7. The time of day stays the
     * current one.
     */
    public static Calendar GetNextDayOfWeek(int dow) {
        Calendar date = Calendar.getInstance();
        int diff = dow - date.get(Calendar.DAY_OF_WEEK);
        if (!(diff > 0)) {
            diff += 7;
        }
        date.add(Calendar.DAY_OF_MONTH, diff);
        return date;
    }

    /**
     * Holds one weekday number, written by AddRecurringAlarm as {"day": n}; it stays 0 until a
     * constructor sets it.
     */
    public static class Day {

        public int day = 0;

        public Day() {
        }

        public Day(int i) {
            day = i;
        }

        public Day(Alarm.DAYS d) {
            day = Alarm.GetDayID(d);
        }
    }

    /**
     * Day numbers come from the explicit mapping in GetDayID, not from the ordinal.
     */
    public enum DAYS {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    /**
     * Stored numbers come from the explicit mapping in GetRepetitionID, not from the ordinal.
     */
    public enum RepetitionTypes {DAILY, WEEKLY, MONTHLY, YEARLY, MINUTES, HOURS}
}
