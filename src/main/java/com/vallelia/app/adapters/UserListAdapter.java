/*
 * Binds a list of User records to ListView rows, showing each name and picture, an accent-coloured
 * check on the row whose UserID matches the selected ID, and, in management mode, a remove icon
 * and an administrator or normal-user badge. A tap on the remove icon is passed to the
 * UserListCallback with that row's user and position. RemoveClickListener holds a confirmation
 * flow. It picks a dialog from whether the stored profile owns the workspace and from the user's
 * Author, Members and Own fields. On confirmation it deletes the user, drops it from the shared
 * list and refreshes this adapter.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallelia.app.R;
import com.vallelia.app.classes.User;
import com.vallelia.app.classes.UserProfile;
import com.vallelia.app.classes.Workspace;
import com.vallelia.app.util.RoundedImageView;
import com.vallelia.app.util.TextView_Hind;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
    private List<User> userItems;
    private UserListAdapter adapter;
    private Context context;
    private ListView listView;
    private Activity activity;
    /**
     * The row whose UserID equals this value shows the check icon.
     */
    private int selectedUserID;
    /**
     * Resolved once, in the constructor, from the theme's colorAccent and applied as a tint to
     * every check icon.
     */
    private int color;
    /**
     * When true, rows show the remove icon and the user-type badge.
     */
    private boolean manageUsers = false;
    private Workspace workspace = null;
    private View.OnClickListener removeListener;
    private UserListCallback callback;
    private String textUser = "";
    private String textAdministrator = "";

    public UserListAdapter(Context context,  List<User> userItems, Activity activity,
                           ListView listView, int selectedUserID, boolean manageUsers, UserListCallback callback, Workspace workspace) {
        this.context = context;
        this.userItems = userItems;
        this.activity = activity;
        // Self-reference used by the dialog listener inside RemoveClickListener to refresh this
        // adapter after a removal.
        this.adapter = this;
        this.listView = listView;
        this.selectedUserID = selectedUserID;
        // Must come after activity is assigned, because fetchPrimaryColor reads the activity's
        // theme.
        this.color = fetchPrimaryColor();
        this.manageUsers = manageUsers;
        this.workspace = workspace;

        // Both badge labels are looked up once here rather than on every row bind.
        textUser = context.getString(R.string.user_type_normal);
        textAdministrator = context.getString(R.string.user_type_administrator);

        this.callback = callback;
    }

    @Override
    public int getCount() {
        return userItems.size();
    }

    @Override
    public Object getItem(int position) {
        return userItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when an earlier item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User userItem = userItems.get(position);

        ViewHolder holder;

        // Inflates a row and caches its child views in a ViewHolder stored as the tag; recycled
        // rows take the holder back from the tag instead of searching again.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.user_item, null);

            holder = new ViewHolder();
            holder.FullName = (TextView_Hind) convertView.findViewById(R.id.userFullname);
            holder.UserImage = (RoundedImageView) convertView.findViewById(R.id.userImage);
            holder.CheckIcon = (ImageView) convertView.findViewById(R.id.checkIcon);
            holder.RemoveIcon = (ImageView) convertView.findViewById(R.id.removeIcon);
            holder.UserType = (TextView_Hind) convertView.findViewById(R.id.userType);

            convertView.setTag(holder);
        }else
            holder = (ViewHolder) convertView.getTag();

        // Every visible property is set on every bind, because a recycled row still carries the
        // values of the user it last showed.
        holder.RemoveIcon.setVisibility((manageUsers) ? View.VISIBLE : View.GONE);
        // A fresh listener is attached on each bind so it captures this row's user and position
        // rather than those of the recycled row.
        holder.RemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRemove(userItem, position);
            }
        });

        holder.CheckIcon.setVisibility((userItem.UserID == selectedUserID) ? View.VISIBLE : View.GONE);
        holder.CheckIcon.setColorFilter(color);

        holder.FullName.setText(userItem.Name);


        // Users with a UserID of zero or less never get a badge, even in management mode.
        if(userItem.UserID <= 0){
            holder.UserType.setVisibility(View.GONE);
        }else{
            if(manageUsers){
                holder.UserType.setVisibility(View.VISIBLE);

                // Author users get the blue administrator badge; all others get the grey
                // normal-user badge.
                if(userItem.Author){
                    holder.UserType.setBackgroundResource(R.drawable.border_radius_blue);
                    holder.UserType.setTextColor(ContextCompat.getColor(context, R.color.blue));
                    holder.UserType.setText(textAdministrator);
                }else{
                    holder.UserType.setBackgroundResource(R.drawable.border_radius_normal);
                    holder.UserType.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                    holder.UserType.setText(textUser);
                }
            }else{
                holder.UserType.setVisibility(View.GONE);
            }
        }

        // A null picture, or a path containing "/_Global/", falls back to the bundled user_image
        // drawable; any other value is loaded as a remote image.
        if (userItem.ProfilePicture == null)
            Picasso.with(context).load(R.drawable.user_image).into(holder.UserImage);
        else if (userItem.ProfilePicture.indexOf("/_Global/") == -1)
            Picasso.with(context).load(userItem.ProfilePicture).into(holder.UserImage);
        else
            Picasso.with(context).load(R.drawable.user_image).into(holder.UserImage);

        return convertView;
    }

    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();

        // With resolveRefs true, a colour attribute that points to a resource is followed through,
        // so data holds the final colour int.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;

        return color;
    }

    /**
     * Events a row reports to its host; getView invokes onRemove from the remove icon.
     */
    public interface UserListCallback {
        public void onClick(User userItem, int position);
        public void onRemove(User userItem, int position);
    }

    public static class ViewHolder {
        TextView_Hind FullName;
        ImageView CheckIcon;
        ImageView RemoveIcon;
        RoundedImageView UserImage;
        TextView_Hind UserType;
    }

    /**
     * Confirmation flow for removing one user, built from the position and user it is given at
     * construction.
     */
    public class RemoveClickListener implements View.OnClickListener {
        View View;
        Activity Activity;
        Context Context;
        User UserItem;
        int Position;

        public RemoveClickListener(Context context, Activity activity, View view, int position, User userItem) {
            this.View = view;
            this.Activity = activity;
            this.Context = context;
            this.UserItem = userItem;
            this.Position = position;
        }

        @Override
        public void onClick(View v) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            User u = userItems.get(Position);
                            u.Delete(context);
                            userItems.remove(Position);

                            // When the last user is removed, the activity restarts itself with its
                            // own intent instead of showing an empty list.
                            if(userItems.size() == 0){
                                activity.finish();
                                activity.startActivity(activity.getIntent());
                            }

                            adapter.notifyDataSetChanged();

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            // Ownership is decided by comparing the workspace's UserID with that of the stored
            // profile, so workspace must be non-null here.
            UserProfile userProfile = new UserProfile().Get(context);

            // If the profile owns the workspace: a non-author with members gets a named removal
            // prompt, an author with no members gets a removal prompt, an author with members gets
            // only an acknowledgement, and a non-author with zero members gets no dialog.
            if(workspace.UserID == userProfile.UserID){
                if(!UserItem.Author && UserItem.Members > 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_remove_user_from_workspace, UserItem.Name))
                            .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                }else if(UserItem.Author && UserItem.Members == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_remove_from_workspace))
                            .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                }else if(UserItem.Author && UserItem.Members > 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Only a negative button is added, and the listener's BUTTON_NEGATIVE case
                    // does nothing, so this dialog just informs.
                    builder.setMessage(context.getString(R.string.teaser_cant_remove_from_workspace))
                            .setNegativeButton(context.getString(R.string.okay), dialogClickListener).show();
                }
            }else{
                // For a non-owner, a user marked Own can be removed after confirmation; any other
                // user gets only a notice that an administrator must do it.
                if(UserItem.Own) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_remove_from_workspace))
                            .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(context.getString(R.string.teaser_only_admin_can_remove_user_from_workspace))
                            .setNegativeButton(context.getString(R.string.okay), dialogClickListener).show();
                }
            }
        }
    }
}
