/*
 * Handles an incoming intent that may carry an invitation "hash" and stores it through
 * Functions.setLastInvitationHash. It then sends a logged-out user to IntroActivity in a fresh
 * task, or else shows a progress dialog that cannot be cancelled. onPause and onStop dismiss that
 * dialog and swallow any exception, so a null or already-dismissed dialog does not crash.
 */
package com.vallelia.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.vallelia.app.R;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.ThemeHelper;

public class IntentListenerActivity extends Activity {

    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme = Functions.getTheme(getApplicationContext());
        // The theme must be set before setContentView so that the layout inflates with it.
        setTheme(ThemeHelper.getNoActionBarTheme(theme));

        setContentView(R.layout.activity_intent_listener);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Bundle.getString returns null when the key is absent, and that null is stored as is.
            String hash = extras.getString("hash");
            Functions.setLastInvitationHash(getApplicationContext(), hash);
        }

        // If not logged in, redirect to intro page
        if(Functions.getAuthCode(getApplicationContext()).equals("")) {
            Intent intent = new Intent(this, IntroActivity.class);
            // Clearing the task means Back from the intro screen does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
        else {
            try {
                if (loadingDialog != null) loadingDialog.dismiss();
                // The last argument, false, makes the dialog impossible to cancel with Back.
                loadingDialog = ProgressDialog.show(IntentListenerActivity.this, "", getString(R.string.please_wait), true, false);
            } catch(Exception e) {}
        }
    }

    @Override
    protected void onStop() {
        try {
            loadingDialog.dismiss();
        } catch(Exception e) {}
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            loadingDialog.dismiss();
        } catch(Exception e) {}
    }
}
