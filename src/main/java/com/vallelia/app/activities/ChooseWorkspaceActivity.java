/*
 * Lets the user pick a project and hands it to the home-screen widget whose ID came in the
 * launching intent, then closes. onCreate checks for a stored auth code, reads the widget ID,
 * loads the projects from Project.Get(context) and binds them to the list through a
 * ProjectListAdapter. The adapter's click callback calls WidgetProvider.updateWidget and finishes.
 * chooseProject refills the same list with the projects of one workspace. It reuses the widget ID
 * and the headline view that onCreate set.
 */
package com.vallelia.app.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.vallelia.app.R;
import com.vallelia.app.adapters.ProjectListAdapter;
import com.vallelia.app.classes.Project;
import com.vallelia.app.services.WidgetProvider;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Medium;

import java.util.ArrayList;

public class ChooseWorkspaceActivity extends AppCompatActivity {

    Context context;
    TextView_Medium headline;
    ListView listViewWorkspaces;
    /**
     * Stays 0 when the intent has no "WidgetID" extra, and that 0 is then passed unchanged to
     * WidgetProvider.updateWidget.
     */
    int widgetID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait where configured
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_choose_workspace);

        listViewWorkspaces = (ListView) findViewById(R.id.listViewWorkspaces);

        context = getApplicationContext();

        // If not logged in, show a message
        if (Functions.getAuthCode(context).equals("")) {
            // The activity is not finished here, so a logged-out user sees an empty list until
            // they leave it.
            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
        } else {

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("WidgetID")) {
                    widgetID = extras.getInt("WidgetID", 0);
                }
            }

            // Get workspaces
            ArrayList<Project> workspaceArrayList = new Project().Get(context);
            // With no projects the toast is shown and the activity finishes, so updateWidget is
            // never called.
            if (workspaceArrayList.size() == 0) {
                Toast.makeText(context, "PLEASE ADD A LIST FIRST", Toast.LENGTH_SHORT).show();
                finish();
            } else {

                // Load workspaces
                headline = (TextView_Medium) findViewById(R.id.headline);
                // The tapped project arrives as result; position is not used.
                ProjectListAdapter workspaceListAdapter = new ProjectListAdapter(context, workspaceArrayList, this, new ProjectListAdapter.ProjectListCallback() {
                    @Override
                    public void onProjectClick(Project result, int position) {
                        WidgetProvider.updateWidget(widgetID, result);
                        finish();
                    }
                }, R.layout.project_item_choose);
                listViewWorkspaces.setAdapter(workspaceListAdapter);
            }
        }
    }

    /**
     * Loads the projects for workspaceID into the list that already exists and shows the to-do
     * list headline above them.
     */
    public void chooseProject(int workspaceID) {

        // Load projects of the workspace
        ArrayList<Project> projectArrayList = new Project().Get(context, workspaceID);
        if (projectArrayList.size() == 0) {
            Toast.makeText(context, "PLEASE ADD A LIST FIRST", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // headline is assigned only in onCreate's non-empty branch, so calling this before
            // that branch has run would throw a NullPointerException.
            headline.setText(context.getString(R.string.todo_list));
            ProjectListAdapter workspaceListAdapter = new ProjectListAdapter(context, projectArrayList, this, new ProjectListAdapter.ProjectListCallback() {
                @Override
                public void onProjectClick(Project result, int position) {
                    WidgetProvider.updateWidget(widgetID, result);
                    finish();
                }
            }, R.layout.project_item_choose);
            listViewWorkspaces.setAdapter(workspaceListAdapter);
        }
    }

}
