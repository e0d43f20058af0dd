/*
 * Collects a full name, email and password, checks that none is blank, and posts them to the
 * signup API. Blank fields get a red hint instead of a request. A reply with no error key stores
 * the email and returned token as the login and starts ProjectsActivity as a fresh task. Otherwise
 * the server's errors are shown in a dialog. A progress dialog covers the request and is dismissed
 * on error replies and on request failure.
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

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity
{
    Context context;
    ProgressDialog loginDialog;
    Button buttonSignup;
    EditText_Hind editTextFullname,editTextEmail,editTextPassword;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_signup);
        getSupportActionBar().setTitle(getString(R.string.register));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        context = getApplicationContext();

        editTextFullname =(EditText_Hind)findViewById(R.id.fullname);
        editTextEmail = (EditText_Hind)findViewById(R.id.email);
        editTextPassword = (EditText_Hind)findViewById(R.id.password);
        buttonSignup = (Button)findViewById(R.id.buttonSignup);

        //Events
        buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values are trimmed, so a field of only spaces counts as empty and the
                // password is sent without outer spaces.
                final String fullname =editTextFullname.getText().toString().trim();
                final String email=editTextEmail.getText().toString().trim();
                final String password=editTextPassword.getText().toString().trim();

                // Every empty field is marked, not just the first; the request goes out only when
                // all three have text.
                boolean error = false;

                if (fullname.length()==0){
                    error = true;
                    editTextFullname.setHintTextColor(Color.parseColor("#FF0000"));
                }
                if (email.length()==0){
                    error = true;
                    editTextEmail.setHintTextColor(Color.parseColor("#FF0000"));
                }
                if (password.length()==0){
                    error = true;
                    editTextPassword.setHintTextColor(Color.parseColor("#FF0000"));
                }

                if (!error)
                {
                    loginDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);
                    Functions.hideSoftKeyboard(activity);

                    // The language code of the device's default locale is sent along with the
                    // account fields.
                    String language = Locale.getDefault().getLanguage();

                    HashMap<String, String> nameValuePairs = new HashMap<String, String>();
                    // portalID is a fixed value and deviceID is always sent empty.
                    nameValuePairs.put("portalID", "88");
                    nameValuePairs.put("email",email);
                    nameValuePairs.put("password",password);
                    nameValuePairs.put("viewName",fullname);
                    nameValuePairs.put("language",language);
                    nameValuePairs.put("deviceID","");
                    RequestTask rq = new RequestTask(context,activity,Functions.getAPIURL_Signup(), nameValuePairs,
                            new RequestTask.FragmentCallback() {

                                @Override
                                public void onTaskDone(JSONObject result) throws JSONException {
                                    // isNull is true for a missing key or a JSON null, and either
                                    // one is treated as success.
                                    if (result.isNull("error"))
                                    {
                                        Functions.setUsername(context,email);
                                        // getString throws JSONException if the reply has no
                                        // token.
                                        Functions.setAuthCode(context,result.getString("token"));
                                        Intent intent = new Intent(SignupActivity.this, ProjectsActivity.class);
                                        // CLEAR_TASK with NEW_TASK removes this screen and every
                                        // other activity of the task, so Back does not return to
                                        // signup.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        loginDialog.dismiss();
                                        startActivity(intent);
                                    }else{
                                        String msg = "";
                                        // errors is read as a JSON array and each entry goes on
                                        // its own line; entries a and b become a, newline, b,
                                        // newline.
                                        final JSONArray error = (JSONArray) result.get("errors");
                                        for(int i=0;i<error.length();i++){
                                            msg += error.get(i)+"\n";
                                        }

                                        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogLight))
                                                .setTitle(getString(R.string.error))
                                                .setMessage(msg)
                                                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                                    // The button only closes the dialog, leaving the
                                                    // form filled so it can be edited and sent again.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .show();
                                        // The progress dialog is dismissed after the error dialog
                                        // is shown.
                                        loginDialog.dismiss();
                                    }
                                }

                                // Plain string replies are ignored; this flow handles only JSON
                                // results.
                                @Override
                                public void onTaskDone(String reply) {

                                }

                                @Override
                                public void onTaskError(boolean serverConnection, AlertDialog.Builder errorDialog) {
                                    // On request failure the progress dialog is dismissed, and the
                                    // errorDialog passed in is not shown here.
                                    loginDialog.dismiss();
                                }
                            });
                    rq.execute();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow just finishes, returning to whichever screen started this
            // one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
