/*
 * Shows the page at the "url" extra under the title in the "headline" extra; Up closes it.
 */
package com.vallelia.app.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallelia.app.R;
import com.vallelia.app.util.Functions;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTheme(Functions.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_web_view);
        getSupportActionBar().setTitle(getIntent().getStringExtra("headline"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links followed on the page open here rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
