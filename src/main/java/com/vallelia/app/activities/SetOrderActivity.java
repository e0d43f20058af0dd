/*
 * Lets the user pick how a project's tasks are sorted from a list of Sort entries, for the project
 * given by the ProjectID extra and the widget given by WidgetID. A stored auth code is required;
 * without one only a toast appears. A missing project shows a toast and sends an error report to
 * the server synchronously. Choosing a different sort records the previous one, reorders the
 * stored tasks, saves the new choice and refreshes the widget; any choice closes the screen.
 */
package com.vallelia.app.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.vallelia.app.R;
import com.vallelia.app.adapters.SortListAdapter;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Sort;
import com.vallelia.app.classes.Task;
import com.vallelia.app.services.WidgetProvider;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.RequestTask;
import com.vallelia.app.util.TextView_Medium;

import java.util.HashMap;

public class SetOrderActivity extends AppCompatActivity {

    ListView listView;
    Context context;
    TextView_Medium headline;
    int widgetID=0,projectID=0;
    Project project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_set_order);

        listView = (ListView) findViewById(R.id.listView);
        context = getApplicationContext();

        //AUTHCODE
        String code = Functions.getAuthCode(context);
        // An empty auth code counts as not logged in, and the screen then stays open with an empty
        // list.
        if (code.equals("")) {
//          Not Logged In
            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Both IDs default to 0, and a project is only loaded for a positive ProjectID, so
                // 0 leaves project null.
                if (extras.containsKey("WidgetID"))
                    widgetID = extras.getInt("WidgetID",0);
                if (extras.containsKey("ProjectID")){
                    projectID = extras.getInt("ProjectID",0);
                    if (projectID>0)
                        project=new Project().GetProjectFromID(context,projectID);
                }
            }
            if (project==null){
                Toast.makeText(context,"An Error occurred while progress. Please try it later or re-login in ido.",Toast.LENGTH_SHORT).show();
                StringBuilder sbErrors = new StringBuilder();
                sbErrors.append("Error-SetOrderActivity"+"@"+project+"@"+Functions.getUsername(context)+"@"+"\n\n");
                if (sbErrors.length() > 0) {
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("Errors", sbErrors.toString());
                    // The report joins a tag, the project and the username with @ and is sent
                    // through ExecuteSync.
                    RequestTask rq = new RequestTask(context, Functions.getAPIUrl_SendError(), values, null);
                    rq.ExecuteSync();
                }
            }else{
                // The adapter receives the stored sort index for this project; list positions are
                // used directly as sort indexes.
                SortListAdapter sortListAdapter = new SortListAdapter(context, Sort.GetSorts(context),this,listView,Functions.getTasksSort(context,project.ID));
                listView.setAdapter(sortListAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        // Tapping the current sort only closes. Otherwise the old index is saved
                        // as the previous sort before being overwritten; moving from 0 to 2 stores
                        // 0 as previous and 2 as current.
                        if (position!=Functions.getTasksSort(context,project.ID)){
                            //Remember the previous tasks order
                            Functions.setTasksPrevSort(context,project.ID,Functions.getTasksSort(context,project.ID));

                            // Stored tasks are reordered first, then the index is saved and the
                            // widget refreshed so it reads the new order.
                            new Task().ResetSort(context, project.ID, position);
                            Functions.setTasksSort(context, project.ID, position);
                            WidgetProvider.updateWidget(widgetID,project);
                        }
                        finish();
                    }
                });
                listView.setAdapter(sortListAdapter);

            }

        }
    }
}
