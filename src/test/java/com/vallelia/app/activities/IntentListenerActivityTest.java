/*
 * Robolectric tests of IntentListenerActivity, which receives an invitation "hash" extra. Whether
 * or not a user is logged in, the hash is saved under "LastInvitationHash" in the "settings"
 * preferences. A logged-out user is then sent to IntroActivity in a fresh task, and a logged-in
 * user stays on a showing dialog.
 */
package com.vallelia.app.activities;

import android.content.Context;
import android.content.Intent;

import com.vallelia.app.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntentListenerActivityTest extends AppTestCase {

    private IntentListenerActivity open(String hash) {
        Intent intent = new Intent(context, IntentListenerActivity.class).putExtra("hash", hash);
        return Robolectric.buildActivity(IntentListenerActivity.class, intent).setup().get();
    }

    /**
     * This returns null when no invitation hash has been stored.
     */
    private String storedHash() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("LastInvitationHash", null);
    }

    @Test
    public void loggedOutUserIsSentToIntroWithInvitationStored() {
        IntentListenerActivity activity = open("inv-7f3a");

        assertEquals("inv-7f3a", storedHash());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the intro replaces the whole back
        // stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void loggedInUserKeepsInvitationAndWaits() {
        login();
        IntentListenerActivity activity = open("inv-9b21");

        assertEquals("inv-9b21", storedHash());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
