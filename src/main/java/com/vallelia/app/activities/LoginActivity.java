/*
 * Collects an email and password, posts them to the login endpoint through RequestTask, and on
 * success stores the username and returned token before opening ProjectsActivity as a new task.
 * Validation only trims both fields and turns an empty field's hint red; no request is sent in
 * that case. A progress dialog shown before the request is dismissed when the server reports an
 * error and when the task itself fails.
 */
package com.vallelia.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.vallelia.app.R;
import com.vallelia.app.util.EditText_Hind;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.RequestTask;
import com.vallelia.app.util.TextView_Medium;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    Context context;
    /**
     * Dialogs and keyboard hiding need this activity, not the application context held in context.
     */
    Activity activity;
    ProgressDialog loginDialog;

    EditText_Hind editTextEmail;
    EditText_Hind editTextPassword;

    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait where configured
        if(getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle(getString(R.string.login));
        // The Up arrow this enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        context = getApplicationContext();

        // Get views
        editTextEmail = (EditText_Hind) findViewById(R.id.email);
        editTextPassword = (EditText_Hind) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.loginButton);
        TextView_Medium forgotPassword = (TextView_Medium) findViewById(R.id.forgot_password);

        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);

                String lang = "en";
                String defaultLang = Locale.getDefault().getLanguage();
                // Any default language code containing "de" selects German; everything else, for
                // example "fr", falls back to "en".
                if(defaultLang.contains("de")) lang = "de";

                // The page opens inside WebViewActivity, which receives the address and the
                // headline as extras.
                intent.putExtra("url", "https://www.todo-service.example/forgotPassword/?from=app&lang=" + lang);
                intent.putExtra("headline", getString(R.string.forgot_password));
                startActivity(intent);
            }
        });

        // pre-set username
        editTextEmail.setText(Functions.getUsername(context));

        // Login button action
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String email = editTextEmail.getText().toString().trim();
                // The password is trimmed as well, so " abc " is sent as "abc".
                final String password = editTextPassword.getText().toString().trim();

                boolean error = false;

                // Both fields are checked independently, so both hints turn red at once when both
                // are empty; the red hint is only visible while the field stays empty.
                if(email.length() == 0) {
                    error = true;
                    editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
                }
                if(password.length() == 0) {
                    error = true;
                    editTextPassword.setHintTextColor(Color.parseColor("#FF0000"));
                }

                if(!error) {

                    // Start loading dialog
                    loginDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);

                    Functions.hideSoftKeyboard(activity);

                    // Set request parameters
                    HashMap<String, String> nameValuePairs = new HashMap<>();
                    // "user" and "password" are the form parameter names the endpoint receives.
                    nameValuePairs.put("user", email);
                    nameValuePairs.put("password", password);

                    // Send login request
                    RequestTask rq = new RequestTask(context, activity, Functions.getAPIUrl_Login(), nameValuePairs, new RequestTask.FragmentCallback() {
                        @Override
                        public void onTaskDone(String result) {

                        }
                        @Override
                        public void onTaskDone(JSONObject result) throws JSONException {
                            // A response counts as success when "error" is absent or JSON null.
                            // getString("token") throws JSONException if the token is missing, and
                            // the exception propagates through the throws clause.
                            if (result.isNull("error")) {

                                // Set username and authcode
                                Functions.setUsername(context, email);
                                Functions.setAuthCode(context, result.getString("token"));

                                // Redirect to main page
                                Intent intent = new Intent(LoginActivity.this, ProjectsActivity.class);
                                // Clearing the task means Back from the project list does not
                                // return to login.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                loginDialog.dismiss();
                                startActivity(intent);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogLight));
                                builder.setTitle(getString(R.string.error))
                                        .setMessage(getString(R.string.error_login))
                                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                            // The button only closes the alert; the user retries
                                            // by tapping login again.
                                            public void onClick(DialogInterface dialog, int id) { }
                                        }).show();

                                // Dismiss loading dialog
                                loginDialog.dismiss();
                            }
                        }
                        @Override
                        public void onTaskError(boolean serverConnection, AlertDialog.Builder builder) {
                            // Dismiss loading dialog
                            loginDialog.dismiss();
                        }
                    });
                    // Starts the request; its outcome arrives only through the callbacks above.
                    rq.execute();

                }
            }

        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Sent by the action bar Up arrow; finishing returns to the previous screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
