/*
 * Shows projects as clickable rows whose headline and icon take the primary color of each
 * project's own theme. Callers pass a ProjectListCallback, which gets the Project and its position
 * on both a click and a long press. A second constructor lets callers swap the row layout, which
 * must still contain the ids used in getView. The theme color is read again for each row bind.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallelia.app.R;
import com.vallelia.app.classes.Project;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;

public class ProjectListAdapter extends BaseAdapter {

    private Context context;
    private Activity activity;
    /**
     * Receives row taps. It must not be null, since the listeners call it directly.
     */
    private ProjectListCallback projectListCallback;
    private ArrayList<Project> projectItems;
    /**
     * The default row layout; the five-argument constructor can replace it.
     */
    private int layout = R.layout.workspace_item;

    /**
     * Gets the chosen project and its row position.
     */
    public interface ProjectListCallback {

        public void onProjectClick(Project project, int position);
    }

    public ProjectListAdapter(Context context, ArrayList<Project> projectItems, Activity activity, ProjectListCallback projectListCallback) {
        this.context = context;
        this.projectItems = projectItems;
        this.activity = activity;
        this.projectListCallback = projectListCallback;
    }

    public ProjectListAdapter(Context context, ArrayList<Project> projectItems, Activity activity, ProjectListCallback projectListCallback, int layout) {
        this.context = context;
        this.projectItems = projectItems;
        this.activity = activity;
        this.projectListCallback = projectListCallback;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return projectItems.size();
    }

    @Override
    public Object getItem(int position) {
        return projectItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Project projectItem = projectItems.get(position);

        //Starting ViewHolder
        ViewHolder holder;

        //Check, if there are already items
        if (convertView == null) {
            //Load custom layout
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The icon view may be missing from the layout, in which case its tint is skipped.
            // mainItem must exist, because the listeners are set on it.
            convertView = mInflater.inflate(layout, null);

            holder = new ViewHolder();
            holder.Headline = (TextView_RobotoSlab_Regular) convertView.findViewById(R.id.workspaceName);
            holder.MainItem = (RelativeLayout) convertView.findViewById(R.id.mainItem);
            holder.ImageView = (ImageView) convertView.findViewById(R.id.icon);

            //Add holder to view
            convertView.setTag(holder);
        } else {
            //if there is already a holder, just use it
            holder = (ViewHolder) convertView.getTag();
        }

        //Color
        int color = fetchPrimaryColor(context, projectItem);

        // The same color tints both the icon and the headline text.
        if (holder.ImageView != null) {
            holder.ImageView.setColorFilter(color);
        }

        if (holder.Headline != null)
            holder.Headline.setTextColor(color);

        holder.Headline.setText(projectItem.Headline);

        // The listeners are set again on every bind, so a recycled row calls back with the project
        // and position of its current item.
        holder.MainItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                projectListCallback.onProjectClick(projectItem, position);
            }
        });

        // A long press makes the same callback as a click. Returning true consumes it, so the click
        // does not follow.
        holder.MainItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                projectListCallback.onProjectClick(projectItem, position);
                return true;
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        TextView_RobotoSlab_Regular Headline;
        RelativeLayout MainItem;
        ImageView ImageView;
    }

    /**
     * Reads colorPrimary from the style resource that Functions.getTheme gives for this project.
     * If that style does not define it, theme1_primary is used instead. The TypedArray is recycled
     * after reading, before returning.
     */
    private int fetchPrimaryColor(Context context, Project workspace){
        int attrs[] = {R.attr.colorPrimary};
        TypedArray ta = context.obtainStyledAttributes(Functions.getTheme(context, workspace), attrs);
        int color = ta.getColor(0, ContextCompat.getColor(context, R.color.theme1_primary));
        ta.recycle();
        return color;
    }
}
