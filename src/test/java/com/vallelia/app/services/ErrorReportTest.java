/*
 * Checks the exact text each component reports to the test server when its input refers to a row
 * that does not exist or lacks data. server.errors() returns the reports received, and each test
 * expects exactly one.
 */
package com.vallelia.app.services;

import android.content.Intent;

import com.vallelia.app.ServerTestCase;
import com.vallelia.app.activities.SetOrderActivity;
import com.vallelia.app.classes.Task;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class ErrorReportTest extends ServerTestCase {

    @Test
    public void setOrderReportsMissingProject() {
        login();
        // Project 999 does not exist, so the ordering screen opened for widget 7 reports null for
        // the project together with the logged-in account's email.
        Intent intent = new Intent(context, SetOrderActivity.class).putExtra("WidgetID", 7).putExtra("ProjectID", 999);
        Robolectric.buildActivity(SetOrderActivity.class, intent).setup();

        assertEquals(Collections.singletonList("Error-SetOrderActivity@null@ann@example.org@\n\n"), server.errors());
    }

    @Test
    public void schedulerReportsMissingTask() {
        // No task has ID 4242, so the Scheduler reports a null task together with that ID.
        context.sendBroadcast(new Intent(context, Scheduler.class).putExtra(Scheduler.NOTIFICATION_ID, 4242));
        idle();

        assertEquals(Collections.singletonList("Error Scheduler Service, Task = null, TaskID=4242"), server.errors());
    }

    @Test
    public void schedulerReportsTaskWithoutDate() {
        // The task made by task() has no Date, so the Scheduler's report names the task ID and a
        // null date.
        Task task = task(project("Home"), "Call Bob");
        context.sendBroadcast(new Intent(context, Scheduler.class).putExtra(Scheduler.NOTIFICATION_ID, task.ID));
        idle();

        assertEquals(Collections.singletonList("Error Scheduler Service, TaskID=" + task.ID + ", Date = null"), server.errors());
    }
}
