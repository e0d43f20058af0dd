/*
 * The open tasks of the project given by the ProjectID extra, in the project's stored sort order
 * and in the project's theme. A tap opens the task, the check button completes it, the add button
 * opens AddTaskActivity for the project; a drag moves a row and a swipe deletes its task. The list
 * is reloaded on every return and whenever Scheduler or ScheduleActivity change a task. The widgets
 * are told after each check and delete.
 */
package com.vallelia.app.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vallelia.app.R;
import com.vallelia.app.adapters.TasksListRecylerViewAdapter;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Sort;
import com.vallelia.app.classes.Task;
import com.vallelia.app.services.WidgetProvider;
import com.vallelia.app.util.Functions;

import java.util.ArrayList;
import java.util.Date;

public class TasksActivity extends AppCompatActivity {

    /**
     * The live instance, null when none.
     */
    private static TasksActivity instance;

    Context context;
    Project project;
    RecyclerView recyclerViewTasks;
    ArrayList<Task> tasks;
    TasksListRecylerViewAdapter adapter;

    public static TasksActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        context = getApplicationContext();

        if (Functions.getAuthCode(context).equals("")) {
            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        project = new Project().GetProjectFromID(context, getIntent().getIntExtra("ProjectID", 0));
        if (project == null) {
            Toast.makeText(context, "PLEASE ADD A LIST FIRST", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The theme must be set before setContentView so that the layout inflates with it.
        setTheme(Functions.getTheme(context, project));
        setContentView(R.layout.activity_tasks);
        getSupportActionBar().setTitle(project.Headline);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;

        recyclerViewTasks = (RecyclerView) findViewById(R.id.recyclerViewTasks);
        recyclerViewTasks.setLayoutManager(new LinearLayoutManager(this));

        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // The task is deleted before the adapter drops it from the shared list.
                tasks.get(position).Delete(context);
                adapter.onItemDismiss(position);
                notifyWidgets();
            }
        }).attachToRecyclerView(recyclerViewTasks);

        ImageButton add = (ImageButton) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TasksActivity.this, AddTaskActivity.class);
                intent.putExtra("ProjectID", project.ID);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An activity finished in onCreate has no project to load.
        if (!isFinishing()) {
            reloadTasks();
        }
    }

    /**
     * Reads the project's open tasks again in its stored sort and shows them.
     */
    public void reloadTasks() {
        tasks = new Task().GetIncomplete(context, project.ID, Sort.GetSort(context, Functions.getTasksSort(context, project.ID)));
        Task.update(context, tasks);
        adapter = new TasksListRecylerViewAdapter(context, tasks, this, recyclerViewTasks, false, taskListCallback);
        recyclerViewTasks.setAdapter(adapter);
    }

    TasksListRecylerViewAdapter.TaskListCallback taskListCallback = new TasksListRecylerViewAdapter.TaskListCallback() {
        @Override
        public void onTaskClick(Task taskItem, View mainItem, int position, int checkedItemCount) {
            // The adapter toggles the selection on a tap; here a tap opens the task instead.
            taskItem.Checked = false;
            Intent intent = new Intent(TasksActivity.this, TaskActivity.class);
            intent.putExtra("TaskID", taskItem.ID);
            intent.putExtra("WorkspaceID", taskItem.WorkspaceID);
            startActivity(intent);
        }

        @Override
        public void onTaskLongClick(Task taskItem, View mainItem, int position, int checkedItemCount) {
        }

        @Override
        public void onTaskCheckClick(Task taskItem, TasksListRecylerViewAdapter adapter, ImageView check, RelativeLayout mainItem, int position, int checkedItemCount) {
            // The widget's CHECK_TASK rules: a repeating task moves to its next date and stays
            // open, any other is completed.
            taskItem.completedate = new Date();
            if (Alarm.IsRepetition(taskItem)) {
                taskItem.Checked = false;
                taskItem.Date = Alarm.CalculateNextDate(taskItem).getTime();
                taskItem.Status = 0;
            } else {
                taskItem.Status = 1;
            }
            taskItem.Columns = "Status";
            taskItem.Commit(context);
            reloadTasks();
            notifyWidgets();
        }
    };

    /**
     * Tells the widgets that the tasks they list changed, as AddTaskActivity does after saving.
     */
    private void notifyWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewWidget);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
