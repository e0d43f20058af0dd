/*
 * Keeps a launch count and the first-launch time in the private "apprater" preferences, updating
 * them on each app_launched call until the user answers the dialog. Either button sets
 * "dontshowagain", which makes later calls return at once, and the positive one also opens the
 * app's store page.
 */
package com.vallelia.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's uses and, once it has been used often enough over enough days, asks whether
 * to rate it. Either answer ends the asking; a dismissed dialog asks again on the next use.
 */
public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        // The count is stored already increased, so the seventh call is the first that can prompt.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no time was stored yet, so the first call records the current time.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).apply();

        // Both limits must be met: on the eighth call but only two days after the first, the
        // method still returns. The 24L keeps the millisecond product in long arithmetic.
        if (launchCount < LAUNCHES_UNTIL_PROMPT
                || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you take a moment to rate it?")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        String packageName = activity.getPackageName();
                        try {
                            // When no installed app handles the market link, the same page opens
                            // as a web address instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .show();
    }
}
