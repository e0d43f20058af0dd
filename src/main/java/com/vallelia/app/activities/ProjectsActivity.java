/*
 * The launcher. A logged-out user is sent to IntroActivity in a fresh task, as IntentListenerActivity
 * does. Otherwise the local projects are shown in a grid, reloaded on every return so their
 * open-task counts stay current; a tap opens the project's tasks in TasksActivity. Widgets are
 * redrawn on arrival, so one placed while logged out shows the projects.
 */
package com.vallelia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.vallelia.app.R;
import com.vallelia.app.adapters.ProjectListRecylerViewAdapter;
import com.vallelia.app.classes.Project;
import com.vallelia.app.services.WidgetProvider;
import com.vallelia.app.util.AdHelper;
import com.vallelia.app.util.Functions;

public class ProjectsActivity extends AppCompatActivity {

    /**
     * The live instance, null when none; AddTaskActivity reaches adhelper through it.
     */
    private static ProjectsActivity instance;
    public AdHelper adhelper;

    Context context;
    RecyclerView recyclerViewProjects;

    public static ProjectsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait where configured
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTheme(Functions.getTheme(getApplicationContext()));

        context = getApplicationContext();

        // If not logged in, redirect to intro page
        if (Functions.getAuthCode(context).equals("")) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_projects);
        instance = this;
        adhelper = new AdHelper(this);

        recyclerViewProjects = (RecyclerView) findViewById(R.id.recyclerViewProjects);
        recyclerViewProjects.setLayoutManager(new GridLayoutManager(this, 2));

        sendBroadcast(new Intent(this, WidgetProvider.class).setAction("UPDATE_WIDGETS"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An activity finished in onCreate has no list to fill.
        if (isFinishing()) {
            return;
        }
        recyclerViewProjects.setAdapter(new ProjectListRecylerViewAdapter(context, new Project().Get(context), this, new ProjectListRecylerViewAdapter.ProjectListCallback() {
            @Override
            public void onProjectClick(Project projectItem, int position) {
                Intent intent = new Intent(ProjectsActivity.this, TasksActivity.class);
                intent.putExtra("ProjectID", projectItem.ID);
                startActivity(intent);
            }
        }));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
