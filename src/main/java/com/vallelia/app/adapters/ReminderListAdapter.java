/*
 * Rows reuse the snooze_item layout through a ViewHolder kept in each row's tag, and the only
 * per-row state is whether the position matches selected. The accent colour is looked up once,
 * when the adapter is built, and every bind applies that same colour. SortListAdapter feeds in its
 * option names and overrides getItem only.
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
import com.vallelia.app.util.TextView_Medium;

import java.util.List;

/**
 * ListView adapter for a list of text choices (reminder and repetition presets) that marks the
 * entry at position selected with a check icon tinted in the theme's accent colour. Clicks are
 * handled by the ListView's own item click listener.
 */
public class ReminderListAdapter extends BaseAdapter
{
  private Context context;
  private List<String> items;

  /**
   * Set once in the constructor and never changed here. A value outside 0 to count minus 1 leaves
   * every row unchecked.
   */
  private int selected;

  private int color;

  public ReminderListAdapter(Context context, List<String> items, Activity activity, ListView listView, int selected)
  {
    this.context = context;
    this.items = items;
    this.selected = selected;
    this.color = fetchAccentColor(activity);
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;

    // A recycled row already holds its ViewHolder, so the findViewById lookups run once per
    // inflated row.
    if (convertView == null)
    {
      LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      convertView = mInflater.inflate(R.layout.snooze_item, null);

      holder = new ViewHolder();

      holder.Name = (TextView_Medium) convertView.findViewById(R.id.snoozeName);
      holder.CheckIcon = (ImageView) convertView.findViewById(R.id.checkIcon);

      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    // This is set on every bind, because a recycled row may last have shown the check for another
    // position. With selected 2, row 2 is VISIBLE and rows 0, 1 and 3 are GONE.
    holder.CheckIcon.setVisibility(position == selected ? View.VISIBLE : View.GONE);
    holder.CheckIcon.setColorFilter(color);
    holder.Name.setText(items.get(position));

    return convertView;
  }

  public static class ViewHolder
  {
    TextView_Medium Name;
    ImageView CheckIcon;
  }

  private static int fetchAccentColor(Activity activity)
  {
    TypedValue typedValue = new TypedValue();
    // Passing true resolves references, so data holds the colour value itself rather than a
    // resource id.
    activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    return typedValue.data;
  }
}
