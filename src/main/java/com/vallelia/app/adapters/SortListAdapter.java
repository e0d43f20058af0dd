package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.vallelia.app.classes.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter for the task sort options: shows each option's name and checks the one at
 * position selected (the stored sort index), as ReminderListAdapter does for its text choices.
 */
public class SortListAdapter extends ReminderListAdapter
{
  private List<Sort> sortItems;

  public SortListAdapter(Context context, List<Sort> sortItems, Activity activity, ListView listView, int selected)
  {
    super(context, names(sortItems), activity, listView, selected);
    this.sortItems = sortItems;
  }

  @Override
  public Object getItem(int position)
  {
    return sortItems.get(position);
  }

  private static List<String> names(List<Sort> sortItems)
  {
    List<String> names = new ArrayList<>();
    for (Sort sort : sortItems)
    {
      names.add(sort.Name);
    }
    return names;
  }
}
