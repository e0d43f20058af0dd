/*
 * Supplies the fixed list of snooze choices, each pairing a minute offset with a localized label,
 * and looks one up by its position.
 */
package com.vallelia.app.classes;

import android.content.Context;

import com.vallelia.app.R;

import java.util.ArrayList;

public class Snooze {
    public int ID;
    public int MinutesToAdd;
    public String Name;

    public Snooze(int _ID, int _MinutesToAdd, String _Name) {
        this.ID = _ID;
        this.MinutesToAdd = _MinutesToAdd;
        this.Name = _Name;
    }

    /**
     * IDs run from 0 to 4 in list order, so an ID is also its list index: ID 3 adds 30 minutes.
     */
    public static ArrayList<Snooze> GetSnoozes(Context context) {
        ArrayList<Snooze> list = new ArrayList<>();
        list.add(new Snooze(0, 5, context.getString(R.string.snooze_option_1)));
        list.add(new Snooze(1, 10, context.getString(R.string.snooze_option_2)));
        list.add(new Snooze(2, 15, context.getString(R.string.snooze_option_3)));
        list.add(new Snooze(3, 30, context.getString(R.string.snooze_option_4)));
        list.add(new Snooze(4, 60, context.getString(R.string.snooze_option_5)));
        return list;
    }

    public static Snooze GetSnooze(Context context, int selectedID) {
        ArrayList<Snooze> snoozes = GetSnoozes(context);
        // Picks by position; a selectedID outside 0 to 4 throws IndexOutOfBoundsException.
        return snoozes.get(selectedID);
    }
}
