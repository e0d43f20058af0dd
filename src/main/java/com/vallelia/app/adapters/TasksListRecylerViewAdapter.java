/*
 * Binds a mutable list of tasks to a RecyclerView, one task_item_simple row per entry. It supports
 * drag reordering and swipe removal through the ItemTouchHelperAdapter methods, which edit that
 * same list and then notify the view. Each bind installs fresh click, long-click and check-button
 * listeners that forward the task, its views, its current adapter position and the count of
 * checked tasks to the TaskListCallback. Each task's Checked flag holds the selection: clicks
 * toggle it, long clicks set it, and the row background follows it.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelia.app.R;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.User;
import com.vallelia.app.util.RoundedImageView;
import com.vallelia.app.util.TextView_Hind;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TasksListRecylerViewAdapter extends RecyclerView.Adapter<TasksListRecylerViewAdapter.ViewHolder> implements ItemTouchHelperAdapter
{
  /**
   * Empty placeholder until the constructor assigns the caller's list; that list is stored as
   * given, so removals and moves here change the caller's data too.
   */
  List<Task> taskItems = Collections.emptyList();
  View.OnClickListener onClickListener;
  Context context;
  Activity activity;
  TasksListRecylerViewAdapter adapter;
  ArrayList<User> userArrayList;
  int lastPosition = -1;
  boolean animation = true;
  /**
   * Formats with the default locale's day and month names; onBindViewHolder appends the oClock
   * string after each formatted date.
   */
  final SimpleDateFormat dateFormatView = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");
  String oClock = "";
  /**
   * Static so the static ViewHolder can apply it to its headline; each new adapter replaces it for
   * every holder created afterwards, so the constructor must run before any holder is made.
   */
  static Typeface typeface;
  RecyclerView listView;
  TaskListCallback taskListCallback;
  LayoutInflater mInflater;

  int ThemeColor;

  public TasksListRecylerViewAdapter(Context context, List<Task> taskItems, Activity activity, RecyclerView listView, boolean animation, TaskListCallback taskListCallback)
  {
    this.context = context;
    this.taskItems = taskItems;
    this.activity = activity;
    // Comes after the activity is stored, since fetchPrimaryColor reads the activity's theme.
    this.ThemeColor = fetchPrimaryColor();
    this.adapter = this;
    this.listView = listView;
    this.taskListCallback = taskListCallback;
    this.animation = animation;

    mInflater = LayoutInflater.from(context);

    typeface = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.ttf");

    oClock = context.getString(R.string.oClock);
  }

  @Override
  public void onItemDismiss(int position)
  {
    // The list is changed before the notification, so the view sees a count already reduced by
    // one.
    taskItems.remove(position);
    notifyItemRemoved(position);
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition)
  {
    // Moves the item one step at a time toward its target with adjacent swaps. Moving from 1 to 3
    // swaps (1,2) then (2,3): the item lands at 3, and the items formerly at 2 and 3 shift to 1
    // and 2. Moving from 3 to 1 does the mirror, swapping (3,2) then (2,1).
    if (fromPosition < toPosition)
    {
      for (int i = fromPosition; i < toPosition; i++)
      {
        Collections.swap(taskItems, i, i + 1);
      }
    }
    else
    {
      for (int i = fromPosition; i > toPosition; i--)
      {
        Collections.swap(taskItems, i, i - 1);
      }
    }
    notifyItemMoved(fromPosition, toPosition);

    return true;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
  }

  public void animate(RecyclerView.ViewHolder viewHolder)
  {
    final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    viewHolder.itemView.setAnimation(fadeIn);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item_simple, parent, false);
    ViewHolder vh = new ViewHolder(v);

    return vh;
  }

  /**
   * Linear scan over all tasks, run on each click so the callback receives the count after the
   * change just made.
   */
  public int getCheckedItemCount()
  {
    int r = 0;

    for(int i = 0; i < taskItems.size(); i++)
    {
      if (taskItems.get(i).Checked)
        r++;
    }

    return r;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position)
  {
    // The listeners read the holder's position at click time, so moves and removals made after this
    // bind are reflected.
    final Task taskItem = taskItems.get(position);

    holder.MainItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The flag is flipped before the callback, so the checked count passed along already
        // includes this change.
        taskItem.Checked = !taskItem.Checked;
        taskListCallback.onTaskClick(taskItem, holder.MainItem, holder.getAdapterPosition(), getCheckedItemCount());
      }
    });

    holder.MainItem.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view)
      {
        // Sets the flag rather than toggling it; returning true consumes the long press so the
        // plain click listener does not also fire.
        taskItem.Checked = true;
        taskListCallback.onTaskLongClick(taskItem, holder.MainItem, holder.getAdapterPosition(), getCheckedItemCount());
        return true;
      }
    });

    // Status 1 selects the reverse checker drawable and every other status the grey one, both
    // tinted light grey on the next line.
    holder.Check.setImageResource(taskItem.Status == 1 ? R.drawable.ic_checker_reverse_36dp : R.drawable.ic_checker_grey_36dp);
    holder.Check.setColorFilter(ContextCompat.getColor(context, R.color.light_gray));

    holder.CheckButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        taskListCallback.onTaskCheckClick(taskItem, adapter, holder.Check, holder.MainItem, holder.getAdapterPosition(), getCheckedItemCount());
      }
    });

    holder.Headline.setText(taskItem.Headline);
    holder.Headline.setTextColor(taskItem.PriorityColor);
    holder.Headline.setPaintFlags(holder.Headline.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

    // Hidden first so a recycled row never keeps the picture of an earlier task; it is shown again
    // only when an assigned user ID above zero is present.
    holder.UserImage.setVisibility(View.GONE);

    if (taskItem.AssignedUserID > 0)
    {
      holder.UserImage.setVisibility(View.VISIBLE);
      Picasso.with(context).load(taskItem.AssignedProfilePicture).into(holder.UserImage);
    }

    if (taskItem.Date != null)
    {
      holder.Date.setText(dateFormatView.format(taskItem.Date) + " " + oClock);
      holder.Date.setVisibility(View.VISIBLE);
    }
    else
    {
      // Cleared as well as hidden, so a recycled row carries no stale date.
      holder.Date.setText("");
      holder.Date.setVisibility(View.GONE);
    }

    if (taskItem.CountComments > 0)
      holder.CommentImage.setVisibility(View.VISIBLE);
    else
      holder.CommentImage.setVisibility(View.GONE);

    if (taskItem.CountAttachments > 0)
      holder.AttachmentIcon.setVisibility(View.VISIBLE);
    else
      holder.AttachmentIcon.setVisibility(View.GONE);

    if (!taskItem.Checked)
      holder.MainItem.setBackgroundResource(R.drawable.border_bottom_gray_background_white);
    else
      holder.MainItem.setBackgroundResource(R.drawable.border_bottom_gray_background_gray);
  }

  @Override
  public int getItemCount()
  {
    // Reports zero rows when the constructor was given a null list.
    return taskItems == null ? 0 : taskItems.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder
  {
    TextView Headline;
    RelativeLayout MainItem;
    RelativeLayout CheckButton;
    ImageView Check;
    RoundedImageView UserImage;
    TextView_Hind Date;
    TextView_Hind Project;
    ImageView CommentImage;
    ImageView AttachmentIcon;

    public ViewHolder(View convertView)
    {
      super(convertView);

      Headline = (TextView) convertView.findViewById(R.id.taskName);
      Headline.setTypeface(typeface);
      Project = (TextView_Hind) convertView.findViewById(R.id.project);
      MainItem = (RelativeLayout) convertView.findViewById(R.id.mainItem);
      Check = (ImageView) convertView.findViewById(R.id.check);
      CheckButton = (RelativeLayout) convertView.findViewById(R.id.checkButton);
      UserImage = (RoundedImageView) convertView.findViewById(R.id.userImage);
      Date = (TextView_Hind) convertView.findViewById(R.id.startdate);
      CommentImage = (ImageView) convertView.findViewById(R.id.commentImage);
      AttachmentIcon = (ImageView) convertView.findViewById(R.id.attachmentIcon);
    }
  }

  private int fetchPrimaryColor()
  {
    TypedValue typedValue = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    int color = typedValue.data;

    return color;
  }

  /**
   * Receives every row interaction; the check callback also gets this adapter, the check icon and
   * the row, so it can update them directly.
   */
  public interface TaskListCallback
  {
    void onTaskClick(Task taskItem, View mainItem, int position, int checkedItemCount);
    void onTaskLongClick(Task taskItem, View mainItem, int position, int checkedItemCount);
    void onTaskCheckClick(Task taskItem, TasksListRecylerViewAdapter adapter, ImageView check, RelativeLayout mainItem, int position, int checkedItemCount);
  }
}
