/*
 * Shown to a logged-out user: the four intro pages of IntroAdapter in a pager, with buttons that
 * open LoginActivity and SignupActivity.
 */
package com.vallelia.app.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.vallelia.app.R;
import com.vallelia.app.adapters.IntroAdapter;
import com.vallelia.app.transformer.IntroPageTransformer;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.ThemeHelper;

import java.util.Locale;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        int theme = Functions.getTheme(getApplicationContext());
        setTheme(ThemeHelper.getNoActionBarTheme(theme));
        setContentView(R.layout.activity_intro);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new IntroAdapter(getSupportFragmentManager()));
        viewPager.setPageTransformer(false, new IntroPageTransformer());
        // IntroFragment mirrors each page's views back for Arabic, so the pager itself is mirrored
        // to make the pages read right to left.
        if (Locale.getDefault().getLanguage().contains("ar")) {
            viewPager.setRotationY(180);
        }

        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, LoginActivity.class));
            }
        });

        Button buttonSignup = (Button) findViewById(R.id.buttonSignup);
        buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, SignupActivity.class));
            }
        });
    }
}
