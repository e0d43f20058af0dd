/*
 * Shows a list of comments, each row with its text, the author's picture, the author's name and a
 * formatted time. The constructor does the lookups up front: it writes each comment's author name
 * and display time into the Comment objects themselves. After that, getView only copies fields
 * into the row views. Rows are recycled through a ViewHolder kept in the view's tag.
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
import com.vallelia.app.classes.Comment;
import com.vallelia.app.classes.User;
import com.vallelia.app.util.DateTimeUtil;
import com.vallelia.app.util.RoundedImageView;
import com.vallelia.app.util.TextView_Hind;
import com.vallelia.app.util.TextView_Medium;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommentsListAdapter extends BaseAdapter {

    private Context context;
    private List<Comment> commentItems;
    private Activity activity;

    /**
     * Users that the constructor uses to turn each comment's UserID into a display name.
     */
    private List<User> workspaceUser;

    public CommentsListAdapter(Context context, List<Comment> commentItems, Activity activity, List<User> user) {
        this.context = context;
        this.commentItems = commentItems;
        this.activity = activity;
        this.workspaceUser = user;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // Checks users in list order and stops at the first equal UserID. When no user matches,
        // the comment's Name stays as it was. With c comments and u users this takes up to c times
        // u comparisons. Only comments already in the list at this point get Name and Timespan
        // filled.
        for (int i = 0; i < commentItems.size(); i++) {
            for (int j = 0; j < workspaceUser.size(); j++) {
                if (workspaceUser.get(j).UserID == commentItems.get(i).UserID){
                    commentItems.get(i).Name = workspaceUser.get(j).Name;
                    break;
                }
            }
            // Builds the display time from Created with the date pattern dd.MM.yyyy and the time
            // pattern HH:mm. The result is cached in Timespan, so getView does not format it again
            // while scrolling.
            DateTimeUtil dateTimeUtil = new DateTimeUtil(context, "dd.MM.yyyy", "HH:mm", true);
            commentItems.get(i).Timespan = dateTimeUtil.get(commentItems.get(i).Created);
        }
    }

    @Override
    public int getCount() {
        return commentItems.size();
    }

    @Override
    public Object getItem(int position) {
        return commentItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when comments are inserted or removed above a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Comment commentItem = commentItems.get(position);

        //Starting ViewHolder
        final ViewHolder holder;

        //Check, if there are already items
        if (convertView == null) {
            //Load custom layout
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.comment_item, null);

            holder = new ViewHolder();

            //Apply all views to holder
            holder.Comment = (TextView_Hind) convertView.findViewById(R.id.comment);
            holder.Picture = (RoundedImageView) convertView.findViewById(R.id.picture);
            holder.Username = (TextView_Medium) convertView.findViewById(R.id.username);
            holder.Timestamp = (TextView_Hind) convertView.findViewById(R.id.timestamp);

            //Add holder to view
            convertView.setTag(holder);
        } else {
            //if there is already a holder, just use it
            holder = (ViewHolder) convertView.getTag();
        }

        holder.Comment.setText(commentItem.Comment);
        // Picasso loads the picture asynchronously. Binding into the ImageView of a recycled row
        // replaces any earlier request for that view.
        Picasso.with(context).load(commentItem.Picture).into(holder.Picture);
        holder.Timestamp.setText(commentItem.Timespan);
        holder.Username.setText(commentItem.Name);

        return convertView;
    }

    public static class ViewHolder {
        TextView_Hind Comment;
        RoundedImageView Picture;
        TextView_Medium Username;
        TextView_Hind Timestamp;
        RelativeLayout MainItem;
    }
}
