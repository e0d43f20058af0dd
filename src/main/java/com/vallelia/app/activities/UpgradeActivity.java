/*
 * Opened when a free user has reached Functions.maxFilesPerTask attachments on a task: tells the
 * user about that limit and that upgrading lifts it. It buys nothing; its button closes it.
 */
package com.vallelia.app.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.vallelia.app.R;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Hind;

public class UpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTheme(Functions.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_upgrade);
        getSupportActionBar().setTitle(getString(R.string.upgrade));

        TextView_Hind upgradeText = (TextView_Hind) findViewById(R.id.upgradeText);
        upgradeText.setText(getString(R.string.upgrade_text, Functions.maxFilesPerTask));

        Button buttonClose = (Button) findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
