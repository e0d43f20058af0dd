/*
 * Robolectric tests of LoginActivity against the test server from ServerTestCase. logIn types an
 * email and password and clicks the login button. The tests then check whether an auth code was
 * stored, which dialog is shown, and whether another activity was started.
 */
package com.vallelia.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.vallelia.app.R;
import com.vallelia.app.ServerTestCase;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends ServerTestCase {

    private LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void rightPasswordStoresLoginAndOpensProjectsAsNewTask() throws Exception {
        register("ann@example.org", "secret", "Ann");
        // The email and password are padded with spaces, and the login still succeeds, so both
        // fields are trimmed before they are sent.
        LoginActivity activity = logIn(" ann@example.org ", " secret ");
        assertLoggedInAs("ann@example.org", activity);
    }

    @Test
    public void wrongPasswordShowsLoginError() throws Exception {
        register("ann@example.org", "secret", "Ann");
        LoginActivity activity = logIn("ann@example.org", "guess");
        // The progress dialog is captured while the request runs. await then waits for it to close
        // before the error dialog is checked.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error must be a separate dialog, not the progress dialog reused.
        assertNotSame(progress, error);
        assertTrue(error.isShowing());
        assertEquals(context.getString(R.string.error_login), shadowOf(error).getMessage().toString());
        // A failed login leaves the auth code as the empty string and starts no activity.
        assertEquals("", Functions.getAuthCode(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsErrorDialog() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The "vallelia.server" system property redirects the app's server address to that closed
        // port.
        System.setProperty("vallelia.server", "http://127.0.0.1:" + closedPort + "/api/");
        LoginActivity activity = logIn("ann@example.org", "secret");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(context.getString(R.string.try_again), shadowOf(error).getMessage().toString());
        assertEquals("", Functions.getAuthCode(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
