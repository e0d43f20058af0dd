/*
 * Formats a date as the configured date part, a comma and the time part, adding the German suffix
 * Uhr when the default language is German. Both get overloads end in convert; the String one first
 * parses text in dd.MM.yyyy HH:mm form.
 */
package com.vallelia.app.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    Context context;
    String pattern = "dd.MM.yyyy HH:mm";
    String datePattern = "";
    String timePattern = "";
    boolean hideYearIfSame = true;
    Calendar currentDate;
    String oClock = " Uhr";

    /**
     * The locale is checked only once, here. Outside German, the time pattern gains the AM/PM
     * marker and Uhr is dropped, so with HH:mm the text ends in 21:05 PM rather than 21:05 Uhr.
     */
    public DateTimeUtil(Context _context, String _datePattern, String _timePattern, boolean _hideYearIfSame) {
        context = _context;
        datePattern = _datePattern;
        timePattern = _timePattern;
        hideYearIfSame = _hideYearIfSame;
        currentDate = Calendar.getInstance();

        if (!Locale.getDefault().getLanguage().contains("de")) {
            timePattern += " aaa";
            oClock = "";
        }
    }
    public String get(java.util.Date _date) {
        Calendar newDate = Calendar.getInstance();

        String re = convert(_date, newDate);
        newDate = null;
        return re;
    }
    private String convert(java.util.Date date, Calendar newDate) {
        // Both patterns are applied with the default locale.
        SimpleDateFormat dateFormat      = new SimpleDateFormat(datePattern);
        SimpleDateFormat timeFormat      = new SimpleDateFormat(timePattern);
        StringBuilder stringBuilder     = new StringBuilder();
        stringBuilder.append(dateFormat.format(date));
        stringBuilder.append(", ");
        stringBuilder.append(timeFormat.format(date));
        stringBuilder.append(oClock);
        return stringBuilder.toString();
    }
    /**
     * Expects "dd.MM.yyyy HH:mm". Text that does not parse is returned as it was given.
     */
    public String get(String _date) {
        java.util.Date date;
        SimpleDateFormat sdf    = new SimpleDateFormat(pattern);
        date                    = null;

        try {
            date = sdf.parse(_date);
        } catch (ParseException e) {
            return _date;
        }

        Calendar newDate = Calendar.getInstance();
        newDate.setTime(date);

        return convert(date, newDate);
    }
}
