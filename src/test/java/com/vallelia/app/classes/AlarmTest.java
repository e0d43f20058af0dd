/*
 * Exercises Alarm's repetition rules: how CalculateNextDate moves a task's date, and how Set and
 * Cancel arm and remove system alarms, as seen through Robolectric's alarm manager shadow.
 * repeating builds an unsaved task with ID 7 whose RecurringAlarm is serialized from the given
 * type, interval and weekdays; at and minutes build and compare calendar times. Several tests
 * compute their expectations from the current clock, because for weekdays and past reminders the
 * next time is counted from today rather than from the task's stored date.
 */
package com.vallelia.app.classes;

import android.app.AlarmManager;
import android.content.Context;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.services.Scheduler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTestCase {

    private ShadowAlarmManager alarms;

    @Before
    public void alarmManager() {
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static Task repeating(Date date, Alarm.RepetitionTypes type, int repetition, Alarm.Day... days) {
        Alarm alarm = new Alarm();
        alarm.RepetitionType = type;
        alarm.Repetition = repetition;
        // When no weekdays are given, Days is stored as null rather than as an empty list.
        alarm.Days = days.length == 0 ? null : Arrays.asList(days);
        Task task = new Task();
        task.ID = 7;
        task.Date = date;
        task.RecurringAlarm = new Alarm().AddRecurringAlarm(alarm);
        return task;
    }

    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set keeps the current milliseconds, so they are cleared separately to make
        // times from at equal to the minute; day values past the month's end roll over, e.g. June
        // with day 39 becomes 9 July.
        calendar.set(year, month, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static long minutes(Calendar calendar) {
        // Whole minutes since the epoch, so checks against clock-based results ignore the seconds
        // that pass while the test runs.
        return calendar.getTimeInMillis() / 60000;
    }

    @Test
    public void storedRepetitionAdvancesTheDateByItsInterval() {
        Date date = at(2030, Calendar.JUNE, 12, 9, 30).getTime();
        // From 9:30 on 12 June 2030: every 3 days gives 15 June, every 2 weeks gives 26 June,
        // every 2 months gives 12 August and every year gives 12 June 2031, with the time of day
        // unchanged.
        Object[][] cases = {
                {Alarm.RepetitionTypes.DAILY, 3, at(2030, Calendar.JUNE, 15, 9, 30)},
                {Alarm.RepetitionTypes.WEEKLY, 2, at(2030, Calendar.JUNE, 26, 9, 30)},
                {Alarm.RepetitionTypes.MONTHLY, 2, at(2030, Calendar.AUGUST, 12, 9, 30)},
                {Alarm.RepetitionTypes.YEARLY, 1, at(2031, Calendar.JUNE, 12, 9, 30)}};
        for (Object[] c : cases) {
            Task task = repeating(date, (Alarm.RepetitionTypes) c[0], (Integer) c[1]);
            assertTrue(Alarm.IsRepetition(task));
            // The type name is the failure message, so it names which case broke.
            assertEquals(c[0].toString(), ((Calendar) c[2]).getTime(), Alarm.CalculateNextDate(task).getTime());
        }
    }

    @Test
    public void emptyOrBrokenRepetitionKeepsTheDate() {
        Task task = new Task();
        task.Date = at(2030, Calendar.JUNE, 12, 9, 30).getTime();
        // An empty string and text that is not JSON both count as no repetition, and the next date
        // is the task's own date.
        for (String stored : new String[]{"", "{not json"}) {
            task.RecurringAlarm = stored;
            assertFalse(Alarm.IsRepetition(task));
            assertEquals(task.Date, Alarm.CalculateNextDate(task).getTime());
        }
    }

    @Test
    public void weeklyOnTodaysWeekdayMovesWholeIntervalAhead() {
        Calendar today = Calendar.getInstance();
        // Repeats every 2 weeks on today's weekday only; the expected result is today plus 14 days
        // at the task's 18:45, not a date after 12 June 2030.
        Task task = repeating(at(2030, Calendar.JUNE, 12, 18, 45).getTime(), Alarm.RepetitionTypes.WEEKLY, 2,
                new Alarm.Day(today.get(Calendar.DAY_OF_WEEK)));

        Calendar expected = at(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 14, 18, 45);
        assertEquals(minutes(expected), minutes(Alarm.CalculateNextDate(task)));
    }

    @Test
    public void weeklyWithSeveralDaysMovesToTheSoonest() {
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // With the weekdays of tomorrow and of three days ahead chosen at a weekly interval, the
        // soonest of them, tomorrow at 18:45, wins.
        Task task = repeating(at(2030, Calendar.JUNE, 12, 18, 45).getTime(), Alarm.RepetitionTypes.WEEKLY, 1,
                new Alarm.Day(tomorrow.get(Calendar.DAY_OF_WEEK)), new Alarm.Day(inThreeDays.get(Calendar.DAY_OF_WEEK)));

        Calendar expected = at(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 18, 45);
        assertEquals(minutes(expected), minutes(Alarm.CalculateNextDate(task)));
    }

    @Test
    public void setReplacesTheTasksAlarmAndCancelRemovesIt() {
        Task task = repeating(new Date(), Alarm.RepetitionTypes.DAILY, 1);
        Calendar first = Calendar.getInstance();
        first.add(Calendar.HOUR_OF_DAY, 2);
        Calendar second = Calendar.getInstance();
        second.add(Calendar.HOUR_OF_DAY, 3);

        // Two Set calls for the same task with the same arguments: the second replaces the first,
        // leaving one alarm at the later time, aimed at Scheduler, with the task ID under
        // "notification-id".
        Alarm.Set(context, task, 1, true, first, 0);
        Alarm.Set(context, task, 1, true, second, 0);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(second.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(Scheduler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(task.ID, shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification-id", 0));

        Alarm.Cancel(context, task);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pastReminderOfDailyTaskArmsItsNextTimeOfDay() {
        Task task = repeating(new Date(), Alarm.RepetitionTypes.DAILY, 1);
        Calendar reminder = Calendar.getInstance();
        // The reminder lies an hour in the past; the daily task is armed at the same hour and
        // minute on its next future occurrence, e.g. at 10:20 the 9:20 reminder becomes 9:20
        // tomorrow, but at 00:30 the 23:30 reminder is still ahead today.
        reminder.add(Calendar.HOUR_OF_DAY, -1);

        Alarm.Set(context, task, 1, true, reminder, 1);

        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, reminder.get(Calendar.HOUR_OF_DAY));
        expected.set(Calendar.MINUTE, reminder.get(Calendar.MINUTE));
        if (!expected.after(Calendar.getInstance())) {
            expected.add(Calendar.DATE, 1);
        }
        assertEquals(minutes(expected), alarms.getNextScheduledAlarm().triggerAtTime / 60000);
    }

    @Test
    public void weeklyTaskWithoutDaysFromAnEarlierMonthArmsItsNextWeekday() {
        Task task = repeating(new Date(), Alarm.RepetitionTypes.WEEKLY, 1);
        Calendar reminder = at(2020, Calendar.JANUARY, 1, 8, 15);

        Alarm.Set(context, task, 0, false, reminder, 2);

        Calendar expected = at(2020, Calendar.JANUARY, 1, 8, 15);
        // Steps whole weeks from 8:15 on 1 January 2020 until the time is after now, so the alarm
        // keeps that weekday and time of day.
        while (!expected.after(Calendar.getInstance())) {
            expected.add(Calendar.WEEK_OF_YEAR, 1);
        }
        assertEquals(minutes(expected), alarms.getNextScheduledAlarm().triggerAtTime / 60000);
    }

    @Test
    public void weeklyTaskWithDaysArmsOneAlarmPerDayBesideOtherTasksAlarms() {
        Calendar today = Calendar.getInstance();
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DATE, 2);
        Task task = repeating(new Date(), Alarm.RepetitionTypes.WEEKLY, 1,
                new Alarm.Day(today.get(Calendar.DAY_OF_WEEK)), new Alarm.Day(inTwoDays.get(Calendar.DAY_OF_WEEK)));
        Calendar reminder = at(2020, Calendar.JANUARY, 1, 8, 15);
        Task next = repeating(new Date(), Alarm.RepetitionTypes.DAILY, 1);
        next.ID = task.ID + 1;
        Calendar nextsReminder = at(2030, Calendar.JUNE, 12, 9, 0);
        // Task 8 is armed first so the test can check that arming and cancelling task 7 leave its
        // alarm alone.
        Alarm.Set(context, next, 1, true, nextsReminder, 0);

        // Task 7 is expected to get one alarm per chosen weekday at 8:15: one two days from now
        // and, for today's weekday, one a week from today, even if 8:15 today is still ahead.
        Alarm.Set(context, task, 0, false, reminder, 2);

        List<Long> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("notification-id", 0) == task.ID) {
                armed.add(alarm.triggerAtTime / 60000);
            } else {
                assertEquals(nextsReminder.getTimeInMillis(), alarm.triggerAtTime);
            }
        }
        // Sorted so the alarm two days out comes before the next-week one.
        Collections.sort(armed);
        Calendar nextWeek = at(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 7, 8, 15);
        Calendar twoDays = at(inTwoDays.get(Calendar.YEAR), inTwoDays.get(Calendar.MONTH), inTwoDays.get(Calendar.DAY_OF_MONTH), 8, 15);
        assertEquals(Arrays.asList(minutes(twoDays), minutes(nextWeek)), armed);

        // Cancelling task 7 removes both of its alarms and leaves only task 8's.
        Alarm.Cancel(context, task);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(next.ID, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("notification-id", 0));
    }
}
