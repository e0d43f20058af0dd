/*
 * Builds the rows of a home-screen widget's task list from the tasks of one project. The project
 * ID and a view type are read per widget ID; the constructor and onDataSetChanged both load the
 * shared items list from them: type 0 gives incomplete tasks in the project's chosen sort, 1 the
 * current user's tasks in that sort, and 2 completed tasks. getViewAt turns one task into a
 * widget_row RemoteViews and attaches click fill-in intents. getCount, getViewAt and getItemId all
 * read that same list, so it must be replaced only by these two loaders.
 */
package com.vallelia.app.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.vallelia.app.R;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Sort;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.UserProfile;
import com.vallelia.app.util.CircleTransform;
import com.vallelia.app.util.Functions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 *
 * This class is used for the Views within the widget
 */
public class LoremViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private ArrayList<Task> items;
    private Context ctxt=null;
    private int appWidgetId;

    final SimpleDateFormat dateFormatView = new SimpleDateFormat( "EE, dd. MMMM yyyy HH:mm");
    String oClock = "";

    public LoremViewsFactory(Context ctxt, Intent intent) {
        this.ctxt=ctxt;
        // A missing extra yields INVALID_APPWIDGET_ID, and the per-widget lookups below are then
        // keyed on that value.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The stored project is used when there is one; otherwise the widget is set to the first
        // project.
        int projectID = Functions.getWidgetState(ctxt, appWidgetId);
        int viewtype = Functions.getWidgetViewType(ctxt, appWidgetId);
        oClock = ctxt.getString(R.string.oClock);
        UserProfile me = new UserProfile().Get(ctxt);
        Project selectedProject = projectID > 0 ? new Project().GetProjectFromID(ctxt, projectID) : null;
        ArrayList<Project> projects = new Project().Get(ctxt);
        // This fallback also writes the first project's ID back as the widget's state, so later
        // onDataSetChanged calls find a stored project.
        if (selectedProject == null && projects.size() > 0){
            Functions.setWidgetState(ctxt, appWidgetId, projects.get(0).ID);
            selectedProject = new Project().GetProjectFromID(ctxt, projects.get(0).ID);
        }
        if (selectedProject != null){
            // A view type other than 0, 1 or 2 leaves items null, which getCount reports as 0
            // rows.
            if (viewtype == 0){
                items = new Task().GetIncomplete(ctxt, selectedProject.ID ,Sort.GetSort(ctxt,  Functions.getTasksSort(ctxt, selectedProject.ID)));
            }else if (viewtype == 1){
                items = new Task().GetMy(ctxt, selectedProject.ID, me.UserID, Sort.GetSort(ctxt,  Functions.getTasksSort(ctxt, selectedProject.ID)));
            }else if (viewtype == 2){
                items = new Task().GetComplete(ctxt, selectedProject.ID);
            }
        }

        Task.update(ctxt, items);
    }

    @Override
    public void onCreate() {
        // no-op
    }

    @Override
    public void onDestroy() {
        // no-op
    }

    @Override
    public int getCount() {
        return(items == null ? 0 : items.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row=null;

        // Positions past the end get the default loading view, because getLoadingView returns
        // null.
        if (position >= getCount()) {
            row=getLoadingView();
        }
        else {
            row=new RemoteViews(ctxt.getPackageName(), R.layout.widget_row);
            Task item = items.get(position);

            row.setTextViewText(R.id.taskName, item.Headline);
            // The date is shown as abbreviated weekday, day, full month name, year and 24-hour
            // time, followed by the localized o'clock string; without a date the text is empty and
            // the view is removed with GONE.
            row.setTextViewText(R.id.startdate, item.Date != null ? dateFormatView.format(item.Date) + " " + oClock : "");
            row.setViewVisibility(R.id.startdate, item.Date != null ? View.VISIBLE : View.GONE);
            row.setTextColor(R.id.taskName, item.PriorityColor);

            // Fill-in extras only take effect when merged into a pending-intent template set on
            // the collection view; the row click carries REDIRECT_TO_TASK with task, project and
            // workspace IDs.
            Bundle extras = new Bundle();
            extras.putString("ACTION", "REDIRECT_TO_TASK");
            extras.putInt("TaskID", item.ID);
            extras.putInt("ProjectID", item.ProjectID);
            extras.putInt("WorkspaceID", item.WorkspaceID);
            extras.putBoolean("RedirectToTask", true);
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            row.setOnClickFillInIntent(R.id.linearLayoutTask, fillInIntent);

            // The check button gets its own fill-in intent with CHECK_TASK and no project ID, so a
            // click there is told apart from a row click.
            Bundle extras1 = new Bundle();
            extras1.putString("ACTION", "CHECK_TASK");
            extras1.putInt("TaskID", item.ID);
            extras1.putInt("WorkspaceID", item.WorkspaceID);
            Intent checkIntent = new Intent();
            checkIntent.putExtras(extras1);
            row.setOnClickFillInIntent(R.id.checkButton, checkIntent);

            if (item.AssignedUserID > 0) {
                try {
                    // Picasso's get() loads and circle-crops the picture synchronously before the
                    // row is returned; on an IOException the image is left unset for this row.
                    Bitmap b = Picasso.with(ctxt)
                            .load(item.AssignedProfilePicture)
                            .transform(new CircleTransform())
                            .get();
                    row.setImageViewBitmap(R.id.userImage, b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A null bitmap keeps an unassigned task from showing any user picture.
                row.setImageViewBitmap(R.id.userImage, null);
            }

            if (item.CountComments > 0) {
                row.setViewVisibility(R.id.commentImage, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.commentImage, View.GONE);
            }

            if (item.CountAttachments > 0) {
                row.setViewVisibility(R.id.attachmentIcon, View.VISIBLE);
            } else {
                row.setViewVisibility(R.id.attachmentIcon, View.GONE);
            }

        }

        return(row);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null here uses the default loading view.
        return(null);
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses widget_row, including positions past the end, which return null.
        return(1);
    }

    @Override
    public long getItemId(int position) {
        // The task's ID is used as the id, so an id stays with its task when the list changes.
        return(items.get(position).ID);
    }

    @Override
    public boolean hasStableIds() {
        // Stable IDs are valid because getItemId returns each task's own ID.
        return(true);
    }

    @Override
    public void onDataSetChanged() {
        // Unlike the constructor, there is no fallback to the first project here: if the stored
        // project is gone or unset, items keeps its previous contents.
        int projectID = Functions.getWidgetState(ctxt, appWidgetId);
        if (projectID > 0) {
            Project selectedProject = new Project().GetProjectFromID(ctxt, projectID);

            if (selectedProject != null) {
                int viewtype = Functions.getWidgetViewType(ctxt, appWidgetId);
                UserProfile me = new UserProfile().Get(ctxt);
                if (viewtype == 0) {
                    items = new Task().GetIncomplete(ctxt, selectedProject.ID, Sort.GetSort(ctxt, Functions.getTasksSort(ctxt, selectedProject.ID)));
                } else if (viewtype == 1) {
                    items = new Task().GetMy(ctxt, selectedProject.ID, me.UserID, Sort.GetSort(ctxt, Functions.getTasksSort(ctxt, selectedProject.ID)));
                } else if (viewtype == 2) {
                    items = new Task().GetComplete(ctxt, selectedProject.ID);
                }
                Task.update(ctxt, items);
            }
        }
    }
}
