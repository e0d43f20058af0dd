package com.vallelia.app;

import android.content.Context;
import android.os.Looper;

import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Task;
import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.Functions;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's Robolectric tests: a fresh database for each test and data made through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;

    @Before
    public void freshDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // DBHandler keeps the first context it is given; each test has its own application and files.
        Field instance = DBHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void login() {
        Functions.setAuthCode(context, "token-1");
        Functions.setUsername(context, "ann@example.org");
    }

    protected Project project(String headline) {
        Project project = new Project();
        project.Headline = headline;
        project.Commit(context);
        return project;
    }

    protected Task task(Project project, String headline) {
        Task task = new Task();
        task.ProjectID = project.ID;
        task.WorkspaceID = project.WorkspaceID;
        task.Headline = headline;
        task.Commit(context);
        return task;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
