/*
 * Fills in and submits the signup form against the test server provided by ServerTestCase,
 * covering a new account, blank fields and an email that is already registered. signUp builds a
 * fresh screen, types the three fields and taps the signup button, leaving any request to run
 * afterwards.
 */
package com.vallelia.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.EditText;

import com.vallelia.app.R;
import com.vallelia.app.ServerTestCase;
import com.vallelia.app.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupActivityTest extends ServerTestCase {

    private SignupActivity signUp(String name, String email, String password) {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        field(activity, R.id.fullname).setText(name);
        field(activity, R.id.email).setText(email);
        field(activity, R.id.password).setText(password);
        activity.findViewById(R.id.buttonSignup).performClick();
        return activity;
    }

    private static EditText field(SignupActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void newAccountStoresLoginAndOpensProjectsAsNewTask() throws Exception {
        // The stored login and the follow-up screen are checked by the base class helper
        // assertLoggedInAs.
        SignupActivity activity = signUp("Ann", "ann@example.org", "secret");
        assertLoggedInAs("ann@example.org", activity);
    }

    @Test
    public void blankFieldsTurnRedAndSendNothing() throws Exception {
        // A name of only spaces counts as blank, like the empty password: both hints turn red
        // while the filled email stays normal, and no dialog appears, so no request was started.
        SignupActivity activity = signUp("   ", "ann@example.org", "");
        idle();

        assertEquals(Color.RED, field(activity, R.id.fullname).getCurrentHintTextColor());
        assertEquals(Color.RED, field(activity, R.id.password).getCurrentHintTextColor());
        assertNotEquals(Color.RED, field(activity, R.id.email).getCurrentHintTextColor());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void takenEmailShowsServerErrors() throws Exception {
        // Registers the address first so that the second signup is refused by the server.
        register("ann@example.org", "secret", "Ann");
        SignupActivity activity = signUp("Ann Two", "ann@example.org", "other");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until the progress dialog shown during the request is hidden before reading the
        // error.
        await(() -> !progress.isShowing());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The alert shows the server's message followed by a newline; no auth code is stored and
        // no next screen is started.
        assertEquals("The email ann@example.org is already taken.\n", shadowOf(error).getMessage().toString());
        assertEquals("", Functions.getAuthCode(context));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
