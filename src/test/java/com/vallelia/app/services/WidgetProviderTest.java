/*
 * Tests the home-screen widget and its task list through Robolectric's AppWidgetManager shadow,
 * and provides static helpers that other tests reuse. createWidget places a widget; widgetView,
 * shownProject and tap read and click its views; listFactory gets the factory that WidgetService
 * gives the host; rows turns each list row into its task name; started checks the next started
 * activity. The chosen project is kept per widget ID through Functions.setWidgetState and
 * getWidgetState, and when none is stored the first project is shown and stored. refreshOnNotify
 * makes a data-changed notice reload the factory.
 */
package com.vallelia.app.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.R;
import com.vallelia.app.activities.AddTaskActivity;
import com.vallelia.app.activities.ChooseWorkspaceActivity;
import com.vallelia.app.activities.IntroActivity;
import com.vallelia.app.activities.ProjectsActivity;
import com.vallelia.app.activities.SetOrderActivity;
import com.vallelia.app.activities.TaskActivity;
import com.vallelia.app.activities.TasksActivity;
import com.vallelia.app.activities.TasksActivityTest;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.TaskAssignedUsers;
import com.vallelia.app.classes.UserProfile;
import com.vallelia.app.util.Functions;
import com.android.internal.appwidget.IAppWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class WidgetProviderTest extends AppTestCase {

    /** Puts a widget on the home screen; the system then calls WidgetProvider.onUpdate. */
    public static int createWidget(Context context) {
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget);
    }

    public static View widgetView(Context context, int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
    }

    /** Taps a view of the widget, which sends its broadcast to WidgetProvider. */
    public static void tap(Context context, int widgetId, int viewId) {
        // idle runs the queued broadcast, so its effects are visible as soon as tap returns.
        widgetView(context, widgetId).findViewById(viewId).performClick();
        idle();
    }

    public static String shownProject(Context context, int widgetId) {
        return ((TextView) widgetView(context, widgetId).findViewById(R.id.workspaceName)).getText().toString();
    }

    /** The list factory the host gets from WidgetService for the widget's list. */
    public static LoremViewsFactory listFactory(Context context, int widgetId) {
        // setupService creates the service and calls its onCreate; the widget ID extra tells it
        // which widget's list to build.
        WidgetService service = Robolectric.setupService(WidgetService.class);
        Intent intent = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return (LoremViewsFactory) service.onGetViewFactory(intent);
    }

    /** The task names of the list's rows, as getViewAt builds them. */
    public static List<String> rows(Context context, LoremViewsFactory factory) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each RemoteViews row is inflated with apply and a null parent so that its taskName
            // text can be read.
            View row = factory.getViewAt(i).apply(context, null);
            names.add(((TextView) row.findViewById(R.id.taskName)).getText().toString());
        }
        return names;
    }

    /** The activity the app started last, checked to be of the given class. */
    public static Intent started(Class<?> activity) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once; if nothing was started, next is null and the test fails.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Stands in for the home screen, which reads a widget's list again when the app says its data changed. */
    private static void refreshOnNotify(Context context, LoremViewsFactory factory) {
        // Robolectric's manager has no service behind it; this one only hears the data changes.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(context), "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
                    // Only the data-changed call reloads the factory; every other service call is
                    // ignored and gets null.
                    if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
                        factory.onDataSetChanged();
                    }
                    return null;
                }));
    }

    @Test
    public void loggedOutWidgetAsksToLogIn() {
        // Without a login the widget shows only the logged-out view, and tapping it opens the
        // intro screen.
        int widget = createWidget(context);

        View view = widgetView(context, widget);
        assertEquals(View.VISIBLE, view.findViewById(R.id.notLoggedIn).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.loggedIn).getVisibility());
        tap(context, widget, R.id.notLoggedIn);
        started(IntroActivity.class);
    }

    @Test
    public void loggedInWidgetShowsStoredProjectElseFirst() {
        login();
        project("Home");
        Project work = project("Work");
        int widget = createWidget(context);

        View view = widgetView(context, widget);
        assertEquals(View.GONE, view.findViewById(R.id.notLoggedIn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.loggedIn).getVisibility());
        assertEquals("Home", shownProject(context, widget));

        // With no stored state the first project is shown; after Work is stored for this widget,
        // the UPDATE_WIDGETS broadcast redraws it with Work.
        Functions.setWidgetState(context, widget, work.ID);
        context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction("UPDATE_WIDGETS"));
        idle();
        assertEquals("Work", shownProject(context, widget));
    }

    @Test
    public void widgetPlacedLoggedOutShowsFirstListOnceProjectsOpen() {
        // The widget is placed while logged out; opening the projects screen after login is
        // expected to switch it to the logged-in view with the first project and its task.
        int widget = createWidget(context);
        login();
        task(project("Home"), "Buy milk");
        Robolectric.buildActivity(ProjectsActivity.class).setup();
        idle();

        assertEquals(View.VISIBLE, widgetView(context, widget).findViewById(R.id.loggedIn).getVisibility());
        assertEquals("Home", shownProject(context, widget));
        assertEquals(Arrays.asList("Buy milk"), rows(context, listFactory(context, widget)));
    }

    @Test
    public void taskSwipedAwayInListLeavesWidgetRows() throws Exception {
        login();
        Project home = project("Home");
        task(home, "Gone");
        task(home, "Kept");
        LoremViewsFactory factory = listFactory(context, createWidget(context));
        // Hooked up before the swipe, so the app's data-changed notice reloads the factory and
        // only the kept task remains.
        refreshOnNotify(context, factory);
        Intent open = new Intent(context, TasksActivity.class).putExtra("ProjectID", home.ID);

        TasksActivityTest.swipe(Robolectric.buildActivity(TasksActivity.class, open).setup().get(), "Gone");
        assertEquals(Arrays.asList("Kept"), rows(context, factory));
    }

    @Test
    public void widgetTapsOpenTheirScreensForThatWidget() {
        login();
        project("Home");
        Project work = project("Work");
        Task task = task(work, "Call Bob");
        int widget = createWidget(context);
        Functions.setWidgetState(context, widget, work.ID);

        // The header opens the projects list, down opens the project chooser for this widget, add
        // opens task creation in the stored project, and sort opens ordering with both the widget
        // and the project.
        tap(context, widget, R.id.header);
        started(ProjectsActivity.class);
        tap(context, widget, R.id.down);
        assertEquals(widget, started(ChooseWorkspaceActivity.class).getIntExtra("WidgetID", 0));
        tap(context, widget, R.id.add);
        assertEquals(work.ID, started(AddTaskActivity.class).getIntExtra("ProjectID", 0));
        tap(context, widget, R.id.sort);
        Intent order = started(SetOrderActivity.class);
        assertEquals(widget, order.getIntExtra("WidgetID", 0));
        assertEquals(work.ID, order.getIntExtra("ProjectID", 0));

        // REDIRECT_TO_TASK arrives as an ACTION extra, not as the intent action, and opens the
        // task screen.
        context.sendBroadcast(new Intent(context, WidgetProvider.class).putExtra("ACTION", "REDIRECT_TO_TASK").putExtra("TaskID", task.ID));
        idle();
        assertEquals(task.ID, started(TaskActivity.class).getIntExtra("TaskID", 0));
    }

    @Test
    public void listShowsStoredProjectsTasksElseFirstProjects() {
        login();
        Project home = project("Home");
        Task milk = task(home, "Buy milk");
        Calendar date = Calendar.getInstance();
        date.set(2030, Calendar.JANUARY, 2, 10, 0, 0);
        milk.Date = date.getTime();
        milk.Commit(context);
        Project work = project("Work");
        task(work, "Call Bob");
        int first = createWidget(context);
        int chosen = createWidget(context);
        // The chosen widget has Work stored and lists its task; the first widget has nothing
        // stored, so building its list falls back to the first project, Home, and stores it.
        Functions.setWidgetState(context, chosen, work.ID);

        assertEquals(Arrays.asList("Call Bob"), rows(context, listFactory(context, chosen)));
        assertEquals(work.ID, Functions.getWidgetState(context, chosen));

        LoremViewsFactory factory = listFactory(context, first);
        assertEquals(home.ID, Functions.getWidgetState(context, first));
        View row = factory.getViewAt(0).apply(context, null);
        assertEquals("Buy milk", ((TextView) row.findViewById(R.id.taskName)).getText().toString());
        TextView startdate = (TextView) row.findViewById(R.id.startdate);
        assertEquals(View.VISIBLE, startdate.getVisibility());
        // A row whose task has a Date shows it as weekday, day, month name, year and time, so 2
        // January 2030 at 10:00 appears as this string.
        assertEquals("Wed, 02. January 2030 10:00 o'clock", startdate.getText().toString());
    }

    @Test
    public void rowShowsAssigneesPictureAsCircle() throws Exception {
        login();
        Project home = project("Home");
        Task milk = task(home, "Buy milk");
        File picture = new File(context.getFilesDir(), "bea.png");
        // An 8x6 picture is given to the assignee; the row is expected to show a 6x6 image, a
        // square the size of the smaller side.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        milk.AssignedUserID = 7;
        milk.AssignedProfilePicture = Uri.fromFile(picture).toString();
        milk.Commit(context);
        LoremViewsFactory factory = listFactory(context, createWidget(context));

        RemoteViews[] row = new RemoteViews[1];
        // getViewAt runs on a separate thread, which is joined for at most 10 seconds before the
        // row is read.
        Thread host = new Thread(() -> row[0] = factory.getViewAt(0));
        host.start();
        host.join(10000);

        Bitmap shown = ((BitmapDrawable) ((ImageView) row[0].apply(context, null).findViewById(R.id.userImage)).getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertEquals(6, shown.getHeight());
    }

    @Test
    public void myAndCompletedButtonsSwitchTheList() {
        login();
        // The stored profile makes user 7 the current user, and one task is assigned to 7 through
        // TaskAssignedUsers.
        UserProfile me = new UserProfile();
        me.UserID = 7;
        me.CommitNoProtocol(context);
        Project home = project("Home");
        task(home, "Open");
        Task done = task(home, "Done");
        done.Status = 1;
        done.Commit(context);
        TaskAssignedUsers assigned = new TaskAssignedUsers();
        assigned.TaskID = task(home, "Mine").ID;
        assigned.UserID = 7;
        assigned.Commit(context);
        int widget = createWidget(context);
        LoremViewsFactory factory = listFactory(context, widget);
        assertEquals(new HashSet<>(Arrays.asList("Open", "Mine")), new HashSet<>(rows(context, factory)));

        tap(context, widget, R.id.complete);
        // The list is reloaded by hand because this test installs no refresh hook; after complete
        // it holds only the completed task, and after my only the task assigned to the current
        // user.
        factory.onDataSetChanged();
        assertEquals(Arrays.asList("Done"), rows(context, factory));

        tap(context, widget, R.id.my);
        factory.onDataSetChanged();
        assertEquals(Arrays.asList("Mine"), rows(context, factory));
    }

    @Test
    public void checkCompletesTaskAndMovesRepeatingOneToNextDate() throws Exception {
        // Gives every media source a 100 ms duration, as in SchedulerTest.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Project home = project("Home");
        Task once = task(home, "Call Bob");
        Task daily = task(home, "Water plants");
        Calendar date = Calendar.getInstance();
        date.set(2030, Calendar.JANUARY, 2, 10, 0, 0);
        // Milliseconds are cleared so that the stored date and the expected date are equal.
        date.set(Calendar.MILLISECOND, 0);
        daily.Date = date.getTime();
        Alarm alarm = new Alarm();
        alarm.RepetitionType = Alarm.RepetitionTypes.DAILY;
        alarm.Repetition = 1;
        daily.RecurringAlarm = alarm.AddRecurringAlarm(alarm);
        daily.Commit(context);

        // The one-off task gets Status 1 and a completion date; the daily one stays open and moves
        // from 2 January 2030 10:00 to 3 January 10:00.
        check(once);
        check(daily);

        assertEquals(1, new Task().GetTask(context, once.ID).Status);
        assertNotNull(new Task().GetTask(context, once.ID).completedate);
        Task moved = new Task().GetTask(context, daily.ID);
        assertEquals(0, moved.Status);
        date.add(Calendar.DATE, 1);
        assertEquals(date.getTime(), moved.Date);
    }

    private void check(Task task) {
        // Sends the widget's CHECK_TASK broadcast for the task and runs it to completion.
        context.sendBroadcast(new Intent(context, WidgetProvider.class).putExtra("ACTION", "CHECK_TASK").putExtra("TaskID", task.ID));
        idle();
    }
}
