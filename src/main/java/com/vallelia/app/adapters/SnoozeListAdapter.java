/*
 * Backs a ListView of snooze choices, inflating one snooze_item row per entry and reusing rows
 * through a ViewHolder stored as the view's tag. The accent colour is resolved once at
 * construction and tints the check icon in every row, while selectedSnoozeID decides which row
 * shows it.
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
import com.vallelia.app.classes.Snooze;
import com.vallelia.app.util.TextView_Medium;

import java.util.List;

/**
 * ListView adapter for snooze choices that marks the entry whose ID matches selectedSnoozeID with a
 * tinted check icon.
 */
public class SnoozeListAdapter extends BaseAdapter
{

  private Context context;
  private Activity activity;
  private List<Snooze> snoozeItems;
  private ListView listView;
  private SnoozeListAdapter adapter;

  private int selectedSnoozeID;

  private int color;

  public SnoozeListAdapter(Context context, List<Snooze> SnoozeItems, Activity activity, ListView listView, int selectedSnoozeID)
  {
    this.context = context;
    this.snoozeItems = SnoozeItems;
    this.activity = activity;
    // Starts as this instance and is replaced by remove with a fresh adapter over the same list.
    this.adapter = this;
    this.listView = listView;
    this.selectedSnoozeID = selectedSnoozeID;
    this.color = fetchPrimaryColor();
  }

  @Override
  public int getCount()
  {
    return snoozeItems.size();
  }

  /**
   * Removes the entry from the shared list, then installs a new adapter built with the same
   * context, list, activity, list view and selection, so the ListView redraws one row shorter.
   */
  public void remove(int Position)
  {
    snoozeItems.remove(Position);
    adapter = new SnoozeListAdapter(context, snoozeItems, activity, listView, selectedSnoozeID);
    listView.setAdapter(adapter);
  }

  @Override
  public Object getItem(int position)
  {
    return snoozeItems.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The position itself serves as the ID, so IDs shift when an earlier entry is removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    final Snooze snoozeItem = snoozeItems.get(position);
    ViewHolder holder;

    // Only a null convertView is inflated and given a holder; recycled rows reuse the holder
    // stored in their tag.
    if (convertView == null)
    {
      LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      convertView = mInflater.inflate(R.layout.snooze_item, null);

      holder = new ViewHolder();

      holder.SnoozeName = (TextView_Medium) convertView.findViewById(R.id.snoozeName);
      holder.CheckIcon = (ImageView) convertView.findViewById(R.id.checkIcon);

      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    // Visibility is set in both branches because a recycled row may still show the check from its
    // previous entry.
    holder.CheckIcon.setVisibility(snoozeItem.ID == selectedSnoozeID ? View.VISIBLE : View.GONE);
    holder.CheckIcon.setColorFilter(color);
    holder.SnoozeName.setText(snoozeItem.Name);

    return convertView;
  }

  public static class ViewHolder
  {
    TextView_Medium SnoozeName;
    ImageView CheckIcon;
  }

  private int fetchPrimaryColor()
  {
    TypedValue typedValue = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    int color = typedValue.data;

    return color;
  }
}
