// Stand-in for the ad service that ProjectsActivity holds as `adhelper` and AddTaskActivity asks
// to show ads after a task is saved. This build carries no ad library, so it shows no ads.
package com.vallelia.app.util;

import android.app.Activity;

public class AdHelper {
    public AdHelper(Activity activity) {
    }

    public void showAds() {
    }
}
