/*
 * Lists the app's twenty selectable themes and maps each one to its matching no-action-bar style
 * and project-activity style. getTheme and setTheme hand the chosen theme to Functions, and
 * changeToTheme restarts an activity so the stored choice can be applied again. getThemes and
 * getDrawables return parallel arrays: index i of one pairs with index i of the other, so a theme
 * picker can show circle i for theme i.
 */
package com.vallelia.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vallelia.app.R;

/**
 * Helper methods related to the application's themes.
 */
public class ThemeHelper {
    
    /**
     * Gets the current theme used.
     */
    public static int getTheme(Context context) {
        // The value comes straight from Functions.getTheme. setTheme writes through
        // Functions.setTheme, so whatever storage that class uses is shared by the pair.
        return Functions.getTheme(context);
    }
    
    /**
     * Stores the theme to use.
     *
     * @param context the context used to store the theme
     * @param theme   the theme resource identifier
     */
    public static void setTheme(Context context, int theme) {
        // The value is passed on unchanged. Nothing here checks that it is one of the ids in
        // getThemes.
        Functions.setTheme(context, theme);
    }

    /**
     * Restarts the given activity so that a changed theme takes effect.
     *
     * @param activity the activity to restart
     */
    public static void changeToTheme(Activity activity) {
        // The activity is finished first and then a new instance of the same class is launched.
        // The new intent carries no extras, so nothing from the old launching intent reaches the
        // new instance.
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Returns the theme resource identifier for a no action bar theme
     * corresponding to the given theme, or the given theme itself if there is
     * no matching one.
     *
     * @param theme the theme resource identifier
     */
    public static int getNoActionBarTheme(int theme) {
        // This is a fixed one-to-one lookup from each AppThemeN to ThemeN_NoActionBar, so
        // AppTheme3 gives Theme3_NoActionBar. Adding a theme means adding a case here and in the
        // two methods below.
        switch(theme) {
        case R.style.AppTheme1:
            return R.style.Theme1_NoActionBar;
        case R.style.AppTheme2:
            return R.style.Theme2_NoActionBar;
        case R.style.AppTheme3:
            return R.style.Theme3_NoActionBar;
        case R.style.AppTheme4:
            return R.style.Theme4_NoActionBar;
        case R.style.AppTheme5:
            return R.style.Theme5_NoActionBar;
        case R.style.AppTheme6:
            return R.style.Theme6_NoActionBar;
        case R.style.AppTheme7:
            return R.style.Theme7_NoActionBar;
        case R.style.AppTheme8:
            return R.style.Theme8_NoActionBar;
        case R.style.AppTheme9:
            return R.style.Theme9_NoActionBar;
        case R.style.AppTheme10:
            return R.style.Theme10_NoActionBar;
        case R.style.AppTheme11:
            return R.style.Theme11_NoActionBar;
        case R.style.AppTheme12:
            return R.style.Theme12_NoActionBar;
        case R.style.AppTheme13:
            return R.style.Theme13_NoActionBar;
        case R.style.AppTheme14:
            return R.style.Theme14_NoActionBar;
        case R.style.AppTheme15:
            return R.style.Theme15_NoActionBar;
        case R.style.AppTheme16:
            return R.style.Theme16_NoActionBar;
        case R.style.AppTheme17:
            return R.style.Theme17_NoActionBar;
        case R.style.AppTheme18:
            return R.style.Theme18_NoActionBar;
        case R.style.AppTheme19:
            return R.style.Theme19_NoActionBar;
        case R.style.AppTheme20:
            return R.style.Theme20_NoActionBar;
        // Any unmatched id is returned as is. Passing Theme3_NoActionBar therefore yields
        // Theme3_NoActionBar, so calling this twice does no harm.
        default:
            return theme;
        }
    }
    
    /**
     * Returns the theme resource identifier for the project activity no action
     * bar theme corresponding to the given theme, or a default one if there is
     * no matching one.
     *
     * @param theme the theme resource identifier
     */
    public static int getNoActionBarThemeWithAnimation(int theme) {
        // This uses the same lookup as getNoActionBarTheme but ends in the ProjectActivity variant
        // of each style.
        switch(theme) {
            case R.style.AppTheme1:
                return R.style.Theme1_NoActionBar_ProjectActivity;
            case R.style.AppTheme2:
                return R.style.Theme2_NoActionBar_ProjectActivity;
            case R.style.AppTheme3:
                return R.style.Theme3_NoActionBar_ProjectActivity;
            case R.style.AppTheme4:
                return R.style.Theme4_NoActionBar_ProjectActivity;
            case R.style.AppTheme5:
                return R.style.Theme5_NoActionBar_ProjectActivity;
            case R.style.AppTheme6:
                return R.style.Theme6_NoActionBar_ProjectActivity;
            case R.style.AppTheme7:
                return R.style.Theme7_NoActionBar_ProjectActivity;
            case R.style.AppTheme8:
                return R.style.Theme8_NoActionBar_ProjectActivity;
            case R.style.AppTheme9:
                return R.style.Theme9_NoActionBar_ProjectActivity;
            case R.style.AppTheme10:
                return R.style.Theme10_NoActionBar_ProjectActivity;
            case R.style.AppTheme11:
                return R.style.Theme11_NoActionBar_ProjectActivity;
            case R.style.AppTheme12:
                return R.style.Theme12_NoActionBar_ProjectActivity;
            case R.style.AppTheme13:
                return R.style.Theme13_NoActionBar_ProjectActivity;
            case R.style.AppTheme14:
                return R.style.Theme14_NoActionBar_ProjectActivity;
            case R.style.AppTheme15:
                return R.style.Theme15_NoActionBar_ProjectActivity;
            case R.style.AppTheme16:
                return R.style.Theme16_NoActionBar_ProjectActivity;
            case R.style.AppTheme17:
                return R.style.Theme17_NoActionBar_ProjectActivity;
            case R.style.AppTheme18:
                return R.style.Theme18_NoActionBar_ProjectActivity;
            case R.style.AppTheme19:
                return R.style.Theme19_NoActionBar_ProjectActivity;
            case R.style.AppTheme20:
                return R.style.Theme20_NoActionBar_ProjectActivity;
            // Unlike getNoActionBarTheme, an unknown id falls back to one shared style and is not
            // returned unchanged.
            default:
                return R.style.Theme_NoActionBar_ProjectActivity;
        }
    }

    /**
     * A new array of twenty ids is built on each call, so a caller may change it freely. The order
     * must match getDrawables: element 2 is AppTheme3 and pairs with circle_theme_3.
     */
    public static int[] getThemes(Context context) {
        return new int[] {
                   R.style.AppTheme1,
                   R.style.AppTheme2,
                   R.style.AppTheme3,
                   R.style.AppTheme4,
                   R.style.AppTheme5,
                   R.style.AppTheme6,
                   R.style.AppTheme7,
                   R.style.AppTheme8,
                   R.style.AppTheme9,
                   R.style.AppTheme10,
                   R.style.AppTheme11,
                   R.style.AppTheme12,
                   R.style.AppTheme13,
                   R.style.AppTheme14,
                   R.style.AppTheme15,
                   R.style.AppTheme16,
                   R.style.AppTheme17,
                   R.style.AppTheme18,
                   R.style.AppTheme19,
                   R.style.AppTheme20,
        };
    }

    /**
     * This runs parallel to getThemes, with the same length and order. Reordering one array
     * without the other pairs a theme with the wrong circle.
     */
    public static int[] getDrawables(Context context) {
        return new int[] {
                R.drawable.circle_theme_1,
                R.drawable.circle_theme_2,
                R.drawable.circle_theme_3,
                R.drawable.circle_theme_4,
                R.drawable.circle_theme_5,
                R.drawable.circle_theme_6,
                R.drawable.circle_theme_7,
                R.drawable.circle_theme_8,
                R.drawable.circle_theme_9,
                R.drawable.circle_theme_10,
                R.drawable.circle_theme_11,
                R.drawable.circle_theme_12,
                R.drawable.circle_theme_13,
                R.drawable.circle_theme_14,
                R.drawable.circle_theme_15,
                R.drawable.circle_theme_16,
                R.drawable.circle_theme_17,
                R.drawable.circle_theme_18,
                R.drawable.circle_theme_19,
                R.drawable.circle_theme_20,
        };
    }

}
