package com.vallelia.app;

import android.app.Activity;
import android.content.Intent;

import com.vallelia.app.activities.ProjectsActivity;
import com.vallelia.app.server.StubServer;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.RequestTask;

import org.junit.After;
import org.junit.Before;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppTestCase with the stand-in server running on a free loopback port and the app pointed at it. */
public abstract class ServerTestCase extends AppTestCase {

    protected StubServer server;
    private String previousServer;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        previousServer = System.getProperty("vallelia.server");
        System.setProperty("vallelia.server", "http://127.0.0.1:" + server.port() + "/api/");
    }

    @After
    public void stopServer() {
        if (previousServer == null) System.clearProperty("vallelia.server");
        else System.setProperty("vallelia.server", previousServer);
        server.stop();
    }

    /** Idles the main looper until the condition holds, while a background request runs. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out waiting for the server's reply", condition.getAsBoolean());
    }

    protected void register(String email, String password, String name) {
        HashMap<String, String> values = new HashMap<>();
        values.put("email", email);
        values.put("password", password);
        values.put("viewName", name);
        new RequestTask(context, Functions.getAPIURL_Signup(), values, null).ExecuteSync();
    }

    /** Waits for the reply that logs the user in, then checks the stored login and the project list opened as a new task. */
    protected void assertLoggedInAs(String email, Activity activity) throws InterruptedException {
        await(() -> !Functions.getAuthCode(context).isEmpty());
        assertEquals(email, Functions.getUsername(context));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
