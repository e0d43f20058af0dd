/*
 * Lists file-chooser entries, each a ListObject that either wraps a File or carries only a
 * fileName. For a File, the row shows its name, a folder or file icon, a readable size and the
 * last-modified date and time. Size and date sit in a subheadline that is shown only for plain
 * files. Entries without a File show just fileName, with no icon and an empty date.
 */
package com.vallelia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelia.app.R;
import com.vallelia.app.classes.ListObject;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

public class FileChooserAdapter extends ArrayAdapter<ListObject> {
    /**
     * Binary units: one KiB is 1024 bytes and one MiB is 1,048,576 bytes.
     */
    private static final long KiB = 1024;
    private static final long MiB = 1024 * KiB;
    private static final DecimalFormat format = new DecimalFormat("#.##");
    public Context mActivity;
    public List<ListObject> mFiles;

    public FileChooserAdapter(Activity activity, List<ListObject> files) {
        super(activity, 0);
        mActivity = activity;
        mFiles = files;
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        final ListObject f = mFiles.get(pos);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.dialog_simple_list, parent, false);
        }

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(f.file != null ? f.file.getName() : f.fileName);

        TextView size = (TextView) view.findViewById(R.id.size);
        // The size text is set for every file, so an empty file shows "0 B" rather than an earlier
        // row's size. The subheadline holding it is hidden for folders.
        if (f.file != null) {
            size.setText(getFileSize(f.file.length()));
        }

        // Zero means no icon. It stays zero only for entries without a File, and those rows then
        // hide the icon.
        int ic = 0;
        if (f.file != null) {
            ic = f.file.isDirectory() ? R.mipmap.ic_folder : R.mipmap.ic_file;
        }

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (ic != 0) {
            icon.setVisibility(View.VISIBLE);
            Picasso.with(mActivity.getApplicationContext()).load(ic).into(icon);
        } else
            icon.setVisibility(View.GONE);

        LinearLayout subheadline = (LinearLayout) view.findViewById(R.id.subheadline);
        subheadline.setVisibility(f.file != null && !f.file.isDirectory() ? View.VISIBLE
                : View.GONE);

        TextView date = (TextView) view.findViewById(R.id.date);
        // The date and time formats follow the device locale and its 12/24-hour setting through
        // android.text.format.DateFormat.
        date.setText(f.file != null ? DateFormat.getMediumDateFormat(mActivity).format(
                f.file.lastModified())
                + " "
                + DateFormat.getTimeFormat(mActivity).format(f.file.lastModified()) : "");

        return view;
    }

    /**
     * Picks the largest unit that the length strictly exceeds and prints at most two decimals. For
     * example, 1536 gives 1.5 KB and 500 gives 500 B. Exactly 1024 gives 1024 B, because the tests
     * use greater-than.
     */
    public String getFileSize(double length) {
        if (length > MiB) {
            return format.format(length / MiB) + " MB";
        }
        if (length > KiB) {
            return format.format(length / KiB) + " KB";
        }
        return format.format(length) + " B";
    }
}
