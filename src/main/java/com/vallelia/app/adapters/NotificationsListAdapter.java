/*
 * Shows one row per workspace, with a spinner for choosing its notification level. The five
 * localized labels are read once in the constructor. Each bind builds the spinner's entries in a
 * fixed order and selects the one matching the item's NotificationStatus. It also installs a
 * listener that writes the chosen level back into that same Notifications object. So the list
 * passed in is both the data source and the place where the user's choices are kept.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.vallelia.app.R;
import com.vallelia.app.classes.Notifications;
import com.vallelia.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;
import java.util.List;

public class NotificationsListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Notifications> notificationsItems;
    private Activity activity;

    /**
     * Labels for the five spinner entries, read from string resources once so that getView does
     * not look them up for every row.
     */
    String no = "";
    String all = "";
    String from_normal = "";
    String from_high = "";
    String from_critical = "";

    public NotificationsListAdapter(Context context, ArrayList<Notifications> notificationsItems, Activity activity) {
        this.context = context;
        this.notificationsItems = notificationsItems;
        this.activity = activity;
        no = context.getString(R.string.noone);
        all = context.getString(R.string.all);
        from_normal = context.getString(R.string.from_normal);
        from_high = context.getString(R.string.from_high);
        from_critical = context.getString(R.string.from_critical);
    }

    @Override
    public int getCount() {
        return notificationsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Notifications notificationsItem = notificationsItems.get(position);

        //Starting ViewHolder
        ViewHolder holder;

        //Check, if there are already items
        if (convertView == null) {
            //Load custom layout
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.notifications_item, null);

            holder = new ViewHolder();
            holder.Headline = (TextView_RobotoSlab_Regular) convertView.findViewById(R.id.workspaceName);
            holder.MainItem = (RelativeLayout) convertView.findViewById(R.id.mainItem);
            holder.spinner = (Spinner) convertView.findViewById(R.id.spinner);

            //Add holder to view
            convertView.setTag(holder);
        } else {
            //if there is already a holder, just use it
            holder = (ViewHolder) convertView.getTag();
        }

        holder.Headline.setText(notificationsItem.Workspace);

        // The order matters: position p in this list means status p minus 1. So "all" is -1, the
        // three "from" levels are 0 to 2, and "no one" is 3.
        List<String> list = new ArrayList<String>();
        list.add(all);
        list.add(from_normal);
        list.add(from_high);
        list.add(from_critical);
        list.add(no);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, R.layout.spinner, list);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

        // attaching data adapter to spinner
        holder.spinner.setAdapter(dataAdapter);

        // Maps the stored status to a spinner position, which is status plus one. For example,
        // status 2 selects position 3, the critical entry. Any value outside -1 to 3 falls back to
        // position 0.
        int selection;
        if (notificationsItem.NotificationStatus == -1){
            selection = 0;
        }else if (notificationsItem.NotificationStatus == 0){
            selection = 1;
        }else if (notificationsItem.NotificationStatus == 1){
            selection = 2;
        }else if (notificationsItem.NotificationStatus == 2){
            selection = 3;
        }else if (notificationsItem.NotificationStatus == 3){
            selection = 4;
        }else {
            selection = 0;
        }

        holder.spinner.setSelection(selection);
        // Replaces any listener left from the row's earlier item, so a change on a recycled row
        // writes to the item now bound. The listener only assigns the field; nothing is saved
        // here.
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

                // The inverse of the mapping above, position minus one. For example, choosing the
                // from_high entry at position 2 stores 1.
                int saveSelection;
                if (position == 0){
                    saveSelection = -1;
                }else if (position == 1){
                    saveSelection = 0;
                }else if (position == 2){
                    saveSelection = 1;
                }else if (position == 3){
                    saveSelection = 2;
                }else if (position == 4){
                    saveSelection = 3;
                }else {
                    saveSelection = 0;
                }

                notificationsItem.NotificationStatus = saveSelection;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Tints a new drawable, made from the spinner background's constant state, black with
        // SRC_ATOP. That mode keeps the background's shape and replaces its color.
        Drawable spinnerDrawable = holder.spinner.getBackground().getConstantState().newDrawable();
        spinnerDrawable.setColorFilter(ContextCompat.getColor(context, R.color.black), PorterDuff.Mode.SRC_ATOP);
        // setBackground exists only from API 16 (Jelly Bean); older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.spinner.setBackground(spinnerDrawable);
        } else {
            holder.spinner.setBackgroundDrawable(spinnerDrawable);
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView_RobotoSlab_Regular Headline;
        RelativeLayout MainItem;
        Spinner spinner;
    }
}
