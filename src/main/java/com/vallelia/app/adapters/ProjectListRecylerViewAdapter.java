/*
 * Binds a list of projects into a RecyclerView grid, one inflated project_item_grid cell per
 * entry. The constructor resolves the theme's accent colour and the task-count labels once. Each
 * bind then uses them to tint the icon and to build a subheadline from the project's open and
 * critical task counts. Taps go from each holder's own click listener to the ProjectListCallback
 * given at construction, along with the tapped project and its current adapter position. The list
 * passed in is used directly, so its size and order define what the adapter shows.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelia.app.R;
import com.vallelia.app.classes.Project;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_RobotoSlab_Regular;

import java.util.ArrayList;

public class ProjectListRecylerViewAdapter extends RecyclerView.Adapter<ProjectListRecylerViewAdapter.ViewHolder>
{
  private Context context;
  private Activity activity;
  private ArrayList<Project> projectItems;
  private ProjectListCallback projectListCallback;

  /**
   * Accent colour resolved once in the constructor and applied as a colour filter to the icon on
   * every bind.
   */
  private int ThemeColor;

  /**
   * Label strings loaded once in the constructor: the singular and plural task nouns and the
   * critical-priority label, joined with counts in onBindViewHolder.
   */
  private String todo;
  private String todos;
  private String critical;

  public ProjectListRecylerViewAdapter(Context context, ArrayList<Project> projectItems, Activity activity, ProjectListCallback projectListCallback)
  {
    this.context = context;
    this.projectItems = projectItems;
    this.activity = activity;

    // Must come after the activity is stored above, because fetchPrimaryColor reads the activity's
    // theme; before that assignment activity is still null.
    this.ThemeColor = fetchPrimaryColor();

    this.projectListCallback = projectListCallback;

    todo = context.getString(R.string.task);
    todos = context.getString(R.string.tasks);
    critical = context.getString(R.string.priority_critical);
  }

  public void animate(RecyclerView.ViewHolder viewHolder)
  {
    final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    viewHolder.itemView.setAnimation(fadeIn);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View v = LayoutInflater.from(context).inflate(R.layout.project_item_grid, parent, false);
    ViewHolder vh = new ViewHolder(v);

    return vh;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position)
  {
    Project projectItem = projectItems.get(position);

    holder.Icon.setColorFilter(ThemeColor);
    holder.Headline.setText(projectItem.Headline);

    // With zero open tasks the subheadline is emptied, so a recycled holder drops the text of the
    // project it showed before.
    holder.Subheadline.setText("");
    if (projectItem.CountTasksOpen > 0)
    {
      // Picks the noun by count: exactly 1 uses the singular string, anything greater uses the
      // plural. For example, 3 open and 2 critical tasks yield "3 " plus the plural, then ", 2 "
      // plus the critical label wrapped in a coloured font tag.
      String s = todos;

      if (projectItem.CountTasksOpen == 1)
        s = todo;

      String subheadlineText = projectItem.CountTasksOpen + " " + s;

      if (projectItem.CountTasksCritical > 0)
        subheadlineText += ", <font color='#D40000'>" + projectItem.CountTasksCritical + " " + critical + "</font>";

      // The string holds HTML, so it is parsed into styled text; set raw, the font tag would
      // appear literally in the cell.
      holder.Subheadline.setText(Html.fromHtml(subheadlineText), TextView.BufferType.SPANNABLE);
    }

    if (holder.TextCritical != null)
    {
      holder.TextCritical.setText(String.valueOf(projectItem.CountTasksCritical));
      holder.TextHigh.setText(String.valueOf(projectItem.CountTasksHigh));
      holder.TextNormal.setText(String.valueOf(projectItem.CountTasksNormal));
      holder.TextLow.setText(String.valueOf(projectItem.CountTasksLow));

      holder.LayoutCritical.setVisibility(projectItem.CountTasksCritical > 0 ? View.VISIBLE : View.GONE);
      holder.LayoutHigh.setVisibility(projectItem.CountTasksHigh > 0 ? View.VISIBLE : View.GONE);
      holder.LayoutNormal.setVisibility(projectItem.CountTasksNormal > 0 ? View.VISIBLE : View.GONE);
      holder.LayoutLow.setVisibility(projectItem.CountTasksLow > 0 ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public int getItemCount()
  {
    return projectItems.size();
  }

  /**
   * Non-static so the click listener can reach the adapter's projectItems and projectListCallback.
   */
  public class ViewHolder extends RecyclerView.ViewHolder
  {
    TextView_RobotoSlab_Regular Headline;
    LinearLayout MainItem;
    TextView Subheadline;
    ImageView Icon;

    TextView TextCritical;
    TextView TextHigh;
    TextView TextNormal;
    TextView TextLow;
    LinearLayout LayoutCritical;
    LinearLayout LayoutHigh;
    LinearLayout LayoutNormal;
    LinearLayout LayoutLow;

    public ViewHolder(View convertView)
    {
      super(convertView);

      Headline = (TextView_RobotoSlab_Regular) convertView.findViewById(R.id.workspaceName);
      MainItem = (LinearLayout) convertView.findViewById(R.id.mainItem);
      Subheadline = (TextView) convertView.findViewById(R.id.workspaceSubheadline);
      Icon = (ImageView) convertView.findViewById(R.id.icon);

      // Registered once per holder rather than on each bind, which is why the position has to be
      // looked up at click time.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          Functions.createLog();

          // The position is read at click time, not bind time, so it reflects moves and removals
          // made after binding; a cell whose removal or rebind is pending has none and is ignored.
          int pos = getAdapterPosition();
          if (pos == RecyclerView.NO_POSITION)
            return;
          Project projectItem = projectItems.get(pos);
          projectListCallback.onProjectClick(projectItem, pos);
        }
      });
    }
  }

  /**
   * Resolves colorAccent from the activity theme with reference resolution on, so typedValue.data
   * holds the final colour integer rather than a resource ID.
   */
  private int fetchPrimaryColor()
  {
    TypedValue typedValue = new TypedValue();
    activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    int color = typedValue.data;

    return color;
  }

  private void setScaleAnimation(View view)
  {
    ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    anim.setDuration(200);
    view.startAnimation(anim);
  }

  /**
   * Implemented by the owner of the list to react when a project cell is tapped.
   */
  public interface ProjectListCallback
  {
    void onProjectClick(Project projectItem, int position);
  }
}
