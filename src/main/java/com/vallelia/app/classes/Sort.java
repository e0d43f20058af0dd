/*
 * Supplies the task sort choices, each pairing an SQL ORDER BY fragment with a localized label,
 * and looks one up by list position.
 */
package com.vallelia.app.classes;

import android.content.Context;

import com.vallelia.app.R;

import java.util.ArrayList;

public class Sort {
    public int ID;
    public String Name;
    /**
     * ORDER BY text; every option sorts on the Sort column first.
     */
    public String Value;

    public Sort(int _ID, String _Value, String _Name) {
        this.ID = _ID;
        this.Value = _Value;
        this.Name = _Name;
    }

    public static ArrayList<Sort> GetSorts(Context context) {
        ArrayList<Sort> list = new ArrayList<>();
        list.add(new Sort(0, "Sort asc, priority desc, created desc", context.getString(R.string.sort_option_1)));
        // The CASE gives 1 to rows with no usable Date (NULL, the text 'null' or empty) and 0 to
        // the rest, so dated rows come first, ordered by Date.
        list.add(new Sort(1, "Sort asc, case when Date IS NULL OR Date = 'null' OR Date='' then 1 else 0 end, Date", context.getString(R.string.sort_option_2)));
        list.add(new Sort(2, "Sort asc, ID desc", context.getString(R.string.sort_option_3)));
        list.add(new Sort(4, "Sort asc, Headline COLLATE NOCASE asc", context.getString(R.string.sort_option_5)));
        list.add(new Sort(6, "Sort asc, completedate desc", context.getString(R.string.sort_option_6)));


        return list;
    }

    public static Sort GetSort(Context context, int selectedID) {
        ArrayList<Sort> sortItems = GetSorts(context);
        // Picks by list position, not by the ID field: selectedID 3 returns the entry whose ID is
        // 4, and 5 or more throws IndexOutOfBoundsException.
        return sortItems.get(selectedID);
    }
}
