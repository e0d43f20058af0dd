/*
 * Shows the task given by the TaskID extra: headline, description, date, priority, assignee, its
 * attachments and its comments. A tap on an attachment opens the gallery in AttachmentActivity,
 * and the task is reloaded when the gallery reports a change. An unknown task closes the screen
 * with a toast. A new intent for this screen (the notification and the alarm screen reuse it)
 * shows the task it names.
 */
package com.vallelia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.vallelia.app.R;
import com.vallelia.app.adapters.CommentsListAdapter;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.TaskAttachment;
import com.vallelia.app.classes.User;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Hind;
import com.vallelia.app.util.TextView_Medium;

import java.text.SimpleDateFormat;

public class TaskActivity extends AppCompatActivity {

    /**
     * The live instance, null when none.
     */
    private static TaskActivity instance;

    /**
     * Request code of the gallery, whose result carries the "Update" extra.
     */
    static final int ATTACHMENT_CODE = 1005;

    Context context;
    Task task;
    TextView_Medium headline;
    TextView_Hind description, date, priority, user;
    LinearLayout attachmentsList;
    ListView listViewComments;
    final SimpleDateFormat dateFormatView = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

    public static TaskActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTheme(Functions.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_task);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = getApplicationContext();

        if (Functions.getAuthCode(context).equals("")) {
            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        headline = (TextView_Medium) findViewById(R.id.headline);
        description = (TextView_Hind) findViewById(R.id.description);
        date = (TextView_Hind) findViewById(R.id.date);
        priority = (TextView_Hind) findViewById(R.id.priority);
        user = (TextView_Hind) findViewById(R.id.user);
        attachmentsList = (LinearLayout) findViewById(R.id.attachmentsList);
        listViewComments = (ListView) findViewById(R.id.listViewComments);

        instance = this;
        reloadTask();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        reloadTask();
    }

    /**
     * Reads the task named by the current intent again and shows it.
     */
    public void reloadTask() {
        task = new Task().GetTask(context, getIntent().getIntExtra("TaskID", 0));
        if (task == null) {
            Toast.makeText(context, "TASK NOT FOUND", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Task.update(context, task);

        headline.setText(task.Headline);
        description.setText(task.Description);
        date.setText(task.Date == null ? "" : dateFormatView.format(task.Date) + " " + getString(R.string.oClock));
        priority.setText(task.PriorityName);
        user.setText(task.Users != null && task.Users.size() > 0 ? task.Users.get(0).Name : getString(R.string.no_one));

        attachmentsList.removeAllViews();
        for (int i = 0; i < task.attachments.size(); i++) {
            final int position = i;
            TaskAttachment attachment = task.attachments.get(i);

            TextView_Hind name = new TextView_Hind(this);
            name.setText(attachment.Name != null ? attachment.Name : attachment.File);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery loads the task's attachments itself, in the same order.
                    Bundle extra = new Bundle();
                    extra.putInt("TaskID", task.ID);
                    extra.putInt("StartPosition", position);
                    Intent intent = new Intent(TaskActivity.this, AttachmentActivity.class);
                    intent.putExtra("extra", extra);
                    startActivityForResult(intent, ATTACHMENT_CODE);
                }
            });
            attachmentsList.addView(name);
        }

        listViewComments.setAdapter(new CommentsListAdapter(context, task.comments, this, new User().Get(context, task.WorkspaceID)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ATTACHMENT_CODE && data != null && data.getBooleanExtra("Update", false)) {
            reloadTask();
        }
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
