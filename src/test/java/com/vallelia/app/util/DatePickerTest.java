/*
 * Opens the date picker of AddTaskActivity under Robolectric for a task dated 12 June 2030 at
 * 14:00 and drives it through its views. show() builds a DatePicker whose callback copies what
 * onSave receives into fields. pick() taps a row in whichever list dialog was shown last. Pressing
 * the picker's save button fills those fields for the test to read. One test checks the reminder
 * presets against the task date. The others go through the custom repetition dialog and check its
 * label, the repetition index and the date that Alarm.CalculateNextDate derives from the saved
 * alarm string.
 */
package com.vallelia.app.util;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.activities.AddTaskActivity;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Task;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DatePickerTest extends AppTestCase {

    private AddTaskActivity host;
    private Task task;
    /**
     * Written by the onSave callback of every picker that show() opens. Each loop pass reads them
     * right after pressing save, before the next picker replaces them.
     */
    private Calendar saved;
    private int savedRepetition;
    private String savedAlarm;

    /** Taps the row at position in the list of the dialog shown last. */
    public static void pick(int position) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
    }

    @Before
    public void hostAndTask() {
        host = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        Calendar date = Calendar.getInstance();
        date.set(2030, Calendar.JUNE, 12, 14, 0, 0);
        // set() with seconds leaves the milliseconds of the current time in place, and zeroing
        // them is what makes the exact equality in the reminder test possible.
        date.set(Calendar.MILLISECOND, 0);
        task = new Task();
        task.Date = date.getTime();
    }

    private Dialog show() {
        new DatePicker(context, host, host.getSupportFragmentManager(), task.Date, null, task, new DatePicker.DatePickerCallback() {
            @Override
            public void onSave(Calendar reminder, Calendar schedule, boolean selectedScheduleDate, int selectedReminder, int selectedRepetition, String recurringAlarm) {
                saved = reminder;
                savedRepetition = selectedRepetition;
                savedAlarm = recurringAlarm;
            }

            @Override
            public void onDelete() {
            }
        }).show();
        // Returns the dialog that DatePicker.show() just opened, because it is the last one shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void presetRemindersFallTheirOffsetBeforeTheDate() {
        // Minutes before the date for list rows 1 to 4; row 0 is not covered. Row 3, for example,
        // gives 14:00 minus 60 minutes, which is 13:00.
        long[] minutesBefore = {10, 30, 60, 24 * 60};
        for (int item = 1; item <= 4; item++) {
            Dialog picker = show();
            picker.findViewById(R.id.reminder).performClick();
            pick(item);
            picker.findViewById(R.id.buttonSave).performClick();

            // Exact millisecond match: for row 4 the reminder must be 11 June 2030 at 14:00, which
            // is 86,400,000 ms earlier.
            assertEquals(task.Date.getTime() - minutesBefore[item - 1] * 60000, saved.getTimeInMillis());
        }
    }

    @Test
    public void customRepetitionStoresEachKindWithItsIntervalAndDays() {
        // Indexed by DAY_OF_WEEK − 1, since Calendar numbers Sunday as 1 through Saturday as 7.
        int[] dayButtons = {R.id.daySunday, R.id.dayMonday, R.id.dayTuesday, R.id.dayWednesday, R.id.dayThursday, R.id.dayFriday, R.id.daySaturday};
        Calendar today = Calendar.getInstance();
        String todayName = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        // Expected labels for an interval of 2, in spinner order: daily, weekly (with today's
        // short weekday name in the default locale), monthly and yearly.
        String[] labels = {
                context.getString(R.string.every_x_days, "2"),
                context.getString(R.string.every_x_weeks_on, "2", todayName),
                context.getString(R.string.every_x_months, "2"),
                context.getString(R.string.every_x_years, "2")};
        int[] editTexts = {R.id.editTextRepetitionDaily, R.id.editTextRepetitionWeekly, R.id.editTextRepetitionMonthly, R.id.editTextRepetitionYearly};

        for (int kind = 0; kind < 4; kind++) {
            Dialog picker = show();
            picker.findViewById(R.id.repetition).performClick();
            // Row 5 opens the custom repetition dialog, which then becomes the latest dialog;
            // onSave is later expected to report 5.
            pick(5);
            Dialog custom = ShadowDialog.getLatestDialog();
            ((Spinner) custom.findViewById(R.id.spinner)).setSelection(kind);
            // Lets the effects of the spinner selection run before the interval field for that
            // kind is filled.
            idle();
            ((EditText) custom.findViewById(editTexts[kind])).setText("2");
            if (kind == 1) {
                // The weekly kind needs a day, so today's weekday button is tapped, which matches
                // todayName in the label.
                custom.findViewById(dayButtons[today.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
            }
            custom.findViewById(R.id.buttonSave).performClick();
            assertEquals(labels[kind], ((TextView) picker.findViewById(R.id.repetition)).getText().toString());
            picker.findViewById(R.id.buttonSave).performClick();

            // A fresh task carries only the date and the saved alarm string, so the next date
            // comes from what the picker saved.
            Task repeating = new Task();
            repeating.Date = task.Date;
            repeating.RecurringAlarm = savedAlarm;
            // Starts from 12 June 2030 at 14:00. Daily gives 14 June, monthly gives 12 August and
            // yearly gives 12 June 2032.
            Calendar expected = Calendar.getInstance();
            expected.setTime(task.Date);
            if (kind == 0) expected.add(Calendar.DATE, 2);
            // set(y, m, d) keeps the task's 14:00, and Calendar's leniency rolls an overflowing
            // day into the next month. For example, today being 25 May gives 8 June at 14:00.
            if (kind == 1) expected.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 14);
            if (kind == 2) expected.add(Calendar.MONTH, 2);
            if (kind == 3) expected.add(Calendar.YEAR, 2);
            assertEquals(5, savedRepetition);
            // Both sides are cut to whole minutes, so seconds or milliseconds in the computed date
            // don't count.
            assertEquals(expected.getTimeInMillis() / 60000, Alarm.CalculateNextDate(repeating).getTimeInMillis() / 60000);
        }
    }

    @Test
    public void customRepetitionWithClearedIntervalKeepsTheOneItOpenedWith() {
        Dialog picker = show();
        picker.findViewById(R.id.repetition).performClick();
        pick(5);
        idle();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.editTextRepetitionDaily)).setText("");
        custom.findViewById(R.id.buttonSave).performClick();

        assertEquals(context.getString(R.string.repetition_option_1), ((TextView) picker.findViewById(R.id.repetition)).getText().toString());
    }
}
