/*
 * Binds Workspace items to list rows that show each headline, and passes taps and long presses on
 * a row's main area to a WorkspaceListCallback along with the workspace and its position. The row
 * layout defaults to workspace_item, but the second constructor can supply another. Any substitute
 * must still contain views with the workspaceName and mainItem ids, because getView looks them up
 * by those ids.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.vallelia.app.R;
import com.vallelia.app.classes.Workspace;
import com.vallelia.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;

public class WorkspaceListAdapter extends BaseAdapter {
    private ArrayList<Workspace> workspaceItems;
    private Context context;
    private android.app.Activity activity;
    private WorkspaceListCallback workspaceListCallback;
    /**
     * Default row layout; only the five-argument constructor replaces it.
     */
    private int layout = R.layout.workspace_item;

    public WorkspaceListAdapter(Context context,
                               ArrayList<Workspace> workspaceItems, android.app.Activity activity, WorkspaceListCallback workspaceListCallback) {
        this.context = context;
        this.workspaceItems = workspaceItems;
        this.activity = activity;
        this.workspaceListCallback = workspaceListCallback;
    }

    public WorkspaceListAdapter(Context context,
                                ArrayList<Workspace> workspaceItems, android.app.Activity activity, WorkspaceListCallback workspaceListCallback, int layout) {
        this.context = context;
        this.workspaceItems = workspaceItems;
        this.activity = activity;
        this.workspaceListCallback = workspaceListCallback;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return workspaceItems.size();
    }

    @Override
    public Object getItem(int position) {
        return workspaceItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Workspace workspaceItem = workspaceItems.get(position);
        ViewHolder holder;

        // Inflates the configured layout once per new row and caches its views in a ViewHolder
        // kept as the tag; recycled rows reuse that holder.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(layout, null);

            holder = new ViewHolder();
            holder.Headline = (TextView_RobotoSlab_Regular) convertView.findViewById(R.id.workspaceName);
            holder.MainItem = (RelativeLayout) convertView.findViewById(R.id.mainItem);

            convertView.setTag(holder);
        }else
            holder = (ViewHolder) convertView.getTag();

        holder.Headline.setText(workspaceItem.Headline);

        // Both listeners are replaced on every bind so a recycled row reports its current
        // workspace and position, not the one it showed before.
        holder.MainItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workspaceListCallback.onWorkspaceClick(workspaceItem, position);
            }
        });

        holder.MainItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                workspaceListCallback.onWorkspaceLongClick(workspaceItem, position);
                // Returning true consumes the long press, so no regular click follows it.
                return true;
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        TextView_RobotoSlab_Regular Headline;
        RelativeLayout MainItem;
    }

    /**
     * Lets the host react to a plain tap or a long press on a workspace row.
     */
    public interface WorkspaceListCallback {
        void onWorkspaceClick(Workspace workspaceItem, int position);
        void onWorkspaceLongClick(Workspace workspaceItem, int position);
    }
}
