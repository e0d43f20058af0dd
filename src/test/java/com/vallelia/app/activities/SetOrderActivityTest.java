/*
 * Checks the sort screen reached from the home screen widget: which sort is marked as current,
 * what tapping a row stores for the project, and that the widget's list follows the stored sort.
 * homeWidget must run first, because it logs in, fills the project and creates the widget whose ID
 * openFromWidget taps. The widget helpers come from WidgetProviderTest.
 */
package com.vallelia.app.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.classes.Project;
import com.vallelia.app.services.LoremViewsFactory;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static com.vallelia.app.services.WidgetProviderTest.createWidget;
import static com.vallelia.app.services.WidgetProviderTest.listFactory;
import static com.vallelia.app.services.WidgetProviderTest.rows;
import static com.vallelia.app.services.WidgetProviderTest.started;
import static com.vallelia.app.services.WidgetProviderTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SetOrderActivityTest extends AppTestCase {

    private Project home;
    private int widget;

    /** Opens the sort screen from the widget's sort button, its list already bound to the project. */
    private ListView openFromWidget() {
        tap(context, widget, R.id.sort);
        // The screen is built from the intent that the widget tap started, so it gets the same
        // extras as a real launch.
        SetOrderActivity activity = Robolectric.buildActivity(SetOrderActivity.class, started(SetOrderActivity.class)).setup().get();
        idle();
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Exactly the row at position shows its check icon, and every other row's icon is gone.
     */
    private void assertChecked(ListView list, int position) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View check = list.getChildAt(i).findViewById(R.id.checkIcon);
            assertEquals("row " + i, i == position ? View.VISIBLE : View.GONE, check.getVisibility());
        }
    }

    private void tapRow(ListView list, int position) {
        // Passes the position as both the position and the row ID, then idles so the screen's
        // reaction has run.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private LoremViewsFactory homeWidget() {
        login();
        home = project("Home");
        // Created in an order and a mix of cases that only a case-insensitive name sort turns into
        // Alpha, beta, charlie.
        task(home, "beta");
        task(home, "charlie");
        task(home, "Alpha");
        widget = createWidget(context);
        return listFactory(context, widget);
    }

    @Test
    public void chosenSortIsStoredAndTheWidgetListFollowsIt() {
        LoremViewsFactory factory = homeWidget();
        ListView list = openFromWidget();
        // Five sort rows are shown, the first marked by default; row 3 is labelled with the
        // sort_option_5 string.
        assertEquals(5, list.getChildCount());
        assertChecked(list, 0);
        TextView byName = (TextView) list.getChildAt(3).findViewById(R.id.snoozeName);
        assertEquals(context.getString(R.string.sort_option_5), byName.getText().toString());

        tapRow(list, 3);

        // Tapping row 3 stores sort 3 and records the former sort 0 as the previous one; reloading
        // the widget factory then lists the tasks by name, ignoring case.
        assertEquals(3, Functions.getTasksSort(context, home.ID));
        assertEquals(0, Functions.getTasksPrevSort(context, home.ID));
        assertTrue(((SetOrderActivity) list.getContext()).isFinishing());
        factory.onDataSetChanged();
        assertEquals(Arrays.asList("Alpha", "beta", "charlie"), rows(context, factory));
    }

    @Test
    public void tappingTheStoredSortOnlyCloses() {
        homeWidget();
        // Re-tapping the stored sort must leave the previous sort at 2 instead of overwriting it
        // with 3.
        Functions.setTasksSort(context, home.ID, 3);
        Functions.setTasksPrevSort(context, home.ID, 2);
        ListView list = openFromWidget();
        assertChecked(list, 3);

        tapRow(list, 3);

        assertEquals(3, Functions.getTasksSort(context, home.ID));
        assertEquals(2, Functions.getTasksPrevSort(context, home.ID));
        assertTrue(((SetOrderActivity) list.getContext()).isFinishing());
    }
}
