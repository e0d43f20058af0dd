/*
 * Every getter and setter opens the settings file through prefs and reads or writes a single key.
 * Writes use apply, which updates the in-memory copy at once and stores to disk later, so the next
 * getter already sees the new value. Per-project and per-widget settings add the id to the key,
 * and a key that was never written gives a fixed default. Server addresses are rebuilt from the
 * base on each call, and the remaining helpers keep no state.
 */
package com.vallelia.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vallelia.app.R;
import com.vallelia.app.classes.Project;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Stored settings, small helpers, limits and the server's addresses.
 * Settings live in the SharedPreferences file "settings".
 */
public class Functions {

    /**
     * Changing this name would start every setting from its default and leave the stored values
     * unread.
     */
    private static final String PREFS = "settings";

    /**
     * Largest attachment in kilobytes (10 MB).
     */
    public static final int maxFileSize = 10240;

    /**
     * Attachments per task on the free plan.
     */
    public static final int maxFilesPerTask = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // SETTINGS

    public static String getAuthCode(Context context) {
        // Gives an empty string rather than null when nothing was stored, so callers can test
        // isEmpty.
        return prefs(context).getString("AuthCode", "");
    }

    public static void setAuthCode(Context context, String authCode) {
        prefs(context).edit().putString("AuthCode", authCode).apply();
    }

    public static String getUsername(Context context) {
        return prefs(context).getString("Username", "");
    }

    public static void setUsername(Context context, String username) {
        prefs(context).edit().putString("Username", username).apply();
    }

    public static void setLastInvitationHash(Context context, String hash) {
        prefs(context).edit().putString("LastInvitationHash", hash).apply();
    }

    public static int getTheme(Context context) {
        // Falls back to the AppTheme1 style id until setTheme stores one.
        return prefs(context).getInt("Theme", R.style.AppTheme1);
    }

    public static void setTheme(Context context, int theme) {
        prefs(context).edit().putInt("Theme", theme).apply();
    }

    /**
     * The project's Theme is the number N of AppThemeN (1 to 20) or the style id itself; anything
     * else, or no project, gives the app's theme.
     */
    public static int getTheme(Context context, Project project) {
        if (project != null) {
            int[] themes = ThemeHelper.getThemes(context);
            // A value from 1 up to the array's length is read as a position, so Theme 3 picks
            // themes[2]; only values outside that range are compared with the style ids
            // themselves.
            if (project.Theme >= 1 && project.Theme <= themes.length) {
                return themes[project.Theme - 1];
            }
            for (int theme : themes) {
                if (theme == project.Theme) {
                    return theme;
                }
            }
        }
        // No project, or a Theme that matches neither form, gives the app-wide theme.
        return getTheme(context);
    }

    /**
     * Position in Sort.GetSorts of the project's task order.
     */
    public static int getTasksSort(Context context, int projectID) {
        // Each project has its own key, so project 7 reads "TasksSort_7"; it stays at position 0
        // until set.
        return prefs(context).getInt("TasksSort_" + projectID, 0);
    }

    public static void setTasksSort(Context context, int projectID, int sort) {
        prefs(context).edit().putInt("TasksSort_" + projectID, sort).apply();
    }

    public static int getTasksPrevSort(Context context, int projectID) {
        return prefs(context).getInt("TasksPrevSort_" + projectID, 0);
    }

    public static void setTasksPrevSort(Context context, int projectID, int sort) {
        prefs(context).edit().putInt("TasksPrevSort_" + projectID, sort).apply();
    }

    /**
     * Project id shown by the widget, 0 when none was chosen.
     */
    public static int getWidgetState(Context context, int widgetID) {
        return prefs(context).getInt("WidgetState_" + widgetID, 0);
    }

    public static void setWidgetState(Context context, int widgetID, int projectID) {
        prefs(context).edit().putInt("WidgetState_" + widgetID, projectID).apply();
    }

    public static int getWidgetViewType(Context context, int widgetID) {
        return prefs(context).getInt("WidgetViewType_" + widgetID, 0);
    }

    public static void setWidgetViewType(Context context, int widgetID, int viewType) {
        prefs(context).edit().putInt("WidgetViewType_" + widgetID, viewType).apply();
    }

    /**
     * Whether alarm sounds are on.
     */
    public static boolean getAlarm(Context context) {
        return prefs(context).getBoolean("Alarm", true);
    }

    /**
     * Index of the chosen snooze option.
     */
    public static int getSnooze(Context context) {
        return prefs(context).getInt("Snooze", 0);
    }

    public static boolean getPremiumUser(Context context) {
        return prefs(context).getBoolean("PremiumUser", false);
    }

    public static boolean getRedeemUser(Context context) {
        return prefs(context).getBoolean("RedeemUser", false);
    }

    /**
     * Counts one more saved task.
     */
    public static void setSavedTasks(Context context) {
        SharedPreferences p = prefs(context);
        // Reads the stored count, 0 when absent, and writes it back plus one, so the first call
        // stores 1.
        p.edit().putInt("SavedTasks", p.getInt("SavedTasks", 0) + 1).apply();
    }

    /**
     * File name of the backup copy that is overwritten on each change.
     */
    public static String getBackupDBName(Context context) {
        // The name is the same for every context, and the parameter is not read.
        return "iDO-backup.db";
    }

    // SERVER

    /**
     * Base address of the server; the system property "vallelia.server" points it elsewhere.
     */
    private static String getAPIUrl() {
        // The property is read on every call, so setting it, as ServerTestCase does, redirects
        // URLs built afterwards; the base must end with a slash because paths are appended
        // directly.
        return System.getProperty("vallelia.server", "https://www.todo-service.example/api/");
    }

    public static String getAPIUrl_Login() {
        return getAPIUrl() + "login";
    }

    public static String getAPIURL_Signup() {
        return getAPIUrl() + "signup";
    }

    public static String getAPIUrl_SendError() {
        return getAPIUrl() + "sendError";
    }

    // HELPERS

    public static int dpToPx(int dp, Context context) {
        // applyDimension multiplies by the screen density and Math.round gives the nearest pixel,
        // so 3 dp at density 1.5 is 4.5, which becomes 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int targetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide against, so nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A new random hash that identifies a row across devices.
     */
    public static String createHash() {
        // Runs a random UUID's text through md5, which yields a 32-digit hex value.
        return md5(UUID.randomUUID().toString());
    }

    /**
     * The MD5 of the text as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            // Java requires MD5 and UTF-8 on every platform, so these exceptions are wrapped
            // rather than expected.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a Byte as its unsigned value in two digits, so -1 gives "ff" and 5
                // gives "05"; 16 digest bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean IsConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean WifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Also false on a connected mobile network, since only TYPE_WIFI passes.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Writes a debug line naming the method that called it.
     */
    public static void createLog() {
        // Element 0 is createLog itself, so element 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("Functions", caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
