/*
 * Lists priorities as rows, each with a circle and a name drawn in the priority's own color, and
 * marks one chosen priority. The selected ID and the accent color are fixed when the adapter is
 * built. remove sets a new adapter on the same ListView to redraw after a deletion.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallelia.app.R;
import com.vallelia.app.classes.Priority;
import com.vallelia.app.util.RoundedImageView;
import com.vallelia.app.util.TextView_Medium;

import java.util.List;

/**
 * List of priorities. The one whose ID equals selectedPriorityID gets a check mark tinted with the
 * theme accent color.
 */
public class PriorityListAdapter extends BaseAdapter {

    private Context context;
    private List<Priority> priorityItems;
    private Activity activity;
    /**
     * Starts as this instance; remove replaces it with the new adapter it sets on listView.
     */
    private PriorityListAdapter adapter;
    private ListView listView;

    /**
     * Compared with each Priority.ID. If no item has this ID, no row shows the check mark.
     */
    private int selectedPriorityID;
    private int color;

    public PriorityListAdapter(Context context, List<Priority> priorityItems, Activity activity, ListView listView, int selectedPriorityID) {
        this.context = context;
        this.priorityItems = priorityItems;
        this.activity = activity;
        this.adapter = this;
        this.listView = listView;
        this.selectedPriorityID = selectedPriorityID;
        this.color = fetchPrimaryColor();
    }

    @Override
    public int getCount() {
        return priorityItems.size();
    }

    /**
     * Deletes the item from the shared list, then makes a new adapter around that same list,
     * ListView and selection and sets it, so the list redraws. Position must be a valid index, or
     * List.remove throws.
     */
    public void remove(int Position) {
        priorityItems.remove(Position);
        adapter = new PriorityListAdapter(context, priorityItems, activity, listView, selectedPriorityID);
        listView.setAdapter(adapter);
    }

    @Override
    public Object getItem(int position) {
        return priorityItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Priority priorityItem = priorityItems.get(position);

        //Starting ViewHolder
        ViewHolder holder;

        //Check, if there are already items
        if (convertView == null) {
            //Load custom layout
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.priority_item, null);

            holder = new ViewHolder();
            holder.PriorityName = (TextView_Medium) convertView.findViewById(R.id.priorityName);
            holder.CheckIcon = (ImageView) convertView.findViewById(R.id.checkIcon);
            holder.Circle = (RoundedImageView) convertView.findViewById(R.id.circle);

            //Add holder to view
            convertView.setTag(holder);
        } else {
            //if there is already a holder, just use it
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set on every bind, because a recycled row may still show the mark from
        // another priority.
        holder.CheckIcon.setVisibility(priorityItem.ID == selectedPriorityID ? View.VISIBLE : View.GONE);
        holder.CheckIcon.setColorFilter(color);
        holder.Circle.setImageResource(R.drawable.circle_priority);
        holder.Circle.setColorFilter(priorityItem.Color);
        holder.PriorityName.setTextColor(priorityItem.Color);
        holder.PriorityName.setText(priorityItem.Name);

        return convertView;
    }

    public static class ViewHolder {
        TextView_Medium PriorityName;
        ImageView CheckIcon;
        RoundedImageView Circle;
    }

    /**
     * Resolves colorAccent from the activity theme, following references, and returns the data of
     * the resolved value as the color.
     */
    private int fetchPrimaryColor(){
        //Identify theme accent color
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;
        return color;
    }
}
