/*
 * Shows a task's attachments as a swipeable full-screen gallery, loaded through TaskAttachment
 * from the task id and start page passed in the "extra" bundle. The inner pager adapter builds one
 * page per attachment: pictures load through Picasso into zoomable views, and other files show as
 * an icon plus a name that opens or downloads the file. The list `pictures` and the index
 * `globalPosition` are shared by the pager, the share and delete handlers and the page builder.
 * Each page change rebinds the toolbar actions and caption to the new index. A top options bar
 * slides in and out under a flag and a 4-second handler timer. Closing or going back returns
 * RESULT_OK with an "Update" flag that turns true once an attachment is deleted.
 */
package com.vallelia.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelia.app.R;
import com.vallelia.app.classes.TaskAttachment;
import com.vallelia.app.util.FileUtils;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.RequestTask;
import com.vallelia.app.util.TextView_Hind;
import com.vallelia.app.util.ViewPagerFixed;
import com.vallelia.app.util.ZoomOutPageTransformer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AttachmentActivity extends Activity {

    Context context;
    Activity activity;
    ProgressBar progressBar;
    ViewPagerFixed viewPager;
    ImagePagerAdapter adapter;
    /**
     * Backs both the adapter's page count and every toolbar action. Indices into it are page
     * positions, so removing an entry shifts every later page down by one.
     */
    ArrayList<TaskAttachment> pictures;
    /**
     * Page the pager opens on; it is reused as the page to reopen on after a delete.
     */
    int startPosition = 0;
    TextView_Hind galleryCaption;
    ImageView galleryShare, galleryDownload, galleryDelete, galleryReport, galleryClose;
    RelativeLayout galleryOptions;
    RelativeLayout galleryOuter;
    /**
     * 150 dp converted to pixels: the distance the options bar moves up to leave the screen.
     */
    float dp150;
    /**
     * True while the options bar is on screen; the tap toggle and the auto-hide timers both read
     * and flip it.
     */
    boolean showOptions = true;
    boolean showAsGrid;
    String MediaURL;
    boolean isWifi = false;
    /**
     * Index of the page now on screen, updated on every page selection and after a delete. Share
     * and delete read it at click time instead of capturing a position.
     */
    int globalPosition;
    /**
     * Becomes true after the first confirmed delete and is returned to the caller as "Update".
     */
    boolean updatePreviousPictureList = false;
    String PictureUri;
    /**
     * Holds only the most recently created attacher; each page build and each successful image
     * load replace it, so it need not belong to the visible page.
     */
    PhotoViewAttacher mAttacher;
    /**
     * Created with the activity, so the posted hide timers run on the main thread and may touch
     * views.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait_only resource decides whether rotation is locked for this screen.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(Functions.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_attachment);

        context = getApplicationContext();
        // The adapter's page count reads `pictures`, which is still null here; it is only attached
        // to the pager in initViewPager, after the list has been loaded.
        adapter = new ImagePagerAdapter(context);
        activity = this;

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        MediaURL = "";
        isWifi = Functions.WifiConnected(context);
        viewPager = (ViewPagerFixed) findViewById(R.id.view_pager);
        galleryOptions = (RelativeLayout) findViewById(R.id.galleryOptions);
        dp150 = Functions.dpToPx(150, context);
        galleryCaption = (TextView_Hind) findViewById(R.id.galleryCaption);
        galleryOuter = (RelativeLayout) findViewById(R.id.galleryOuter);
        galleryShare = (ImageView) findViewById(R.id.galleryShare);
        galleryDownload = (ImageView) findViewById(R.id.galleryDownload);
        galleryDelete = (ImageView) findViewById(R.id.galleryDelete);
        galleryReport = (ImageView) findViewById(R.id.galleryReport);
        galleryClose = (ImageView) findViewById(R.id.galleryClose);
        activity = this;

        Bundle extras = getIntent().getExtras();
        // With no extras at all nothing is loaded and no listener is bound, so only the bare
        // layout shows.
        if (extras != null) {
            Bundle extra = getIntent().getBundleExtra("extra");
            // Without "StartPosition" both the start page and `globalPosition` stay at 0.
            if(extra.containsKey("StartPosition")){
                startPosition = extra.getInt("StartPosition");
                globalPosition = startPosition;
            }
            int taskid = 0;
            if(extra.containsKey("TaskID")){
                taskid = extra.getInt("TaskID");
            }
            pictures = new TaskAttachment().GetFromTaskID(context, taskid);

            // A zero-length animation with fill-after moves the bar from -dp150 to its shown
            // position at once; later slides start from that spot.
            TranslateAnimation taIn = new TranslateAnimation(
                    0, 0,
                    -dp150, 0);
            taIn.setDuration(0);
            taIn.setFillAfter(true);
            galleryOptions.startAnimation(taIn);

            // Hide the options bar again after a few seconds
            if(showOptions) {
                // Fires once after 4000 ms; if a tap already hid the bar, `showOptions` is false
                // and it does nothing.
                Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        if(showOptions) {
                            showOptions = false;
                            TranslateAnimation taOut = new TranslateAnimation(
                                    0, 0,
                                    0, -dp150);
                            taOut.setDuration(400);
                            taOut.setFillAfter(true);
                            galleryOptions.startAnimation(taOut);
                        }
                    }   };
                handler.postDelayed(runner, 4000);
            }

            // The pager is set up first so the page exists; the caption then reads, for example,
            // "3/5" for start position 2 of 5 attachments.
            int pos = startPosition;
            initViewPager();
            initGalleryOptions(pos);
            initGalleryCaption(pos, pictures.size());
            initGalleryReport(pos);
            initGalleryDownload(pos);
            initGalleryClose();
        }
    }

    void initViewPager() {
        // Passing true draws pages in reverse order while the zoom-out transform runs.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Keeps at most one page on each side of the current one alive; pages further away are
        // destroyed and rebuilt when revisited.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        // The current item is set before the change listener is attached, so the first page's
        // caption and actions come from the calls in onCreate, not from onPageSelected.
        viewPager.setCurrentItem(startPosition);
        // Setting a listener replaces any earlier one, so calling initViewPager again after a
        // delete leaves a single listener.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Report and download capture the position when bound, so they are rebound here
                // for every new page; share and delete read `globalPosition` instead.
                globalPosition = position;
                initGalleryOptions(position);
                initGalleryCaption(position, pictures.size());
                initGalleryReport(position);
                initGalleryDownload(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * The position is not used: share and delete look up `globalPosition` when clicked.
     */
    void initGalleryOptions(int pos) {
        galleryShare.setOnClickListener(shareListener);
        galleryDelete.setOnClickListener(deleteListener);
    }

    void initGalleryCaption(int pos, int all) {
        // Positions are zero-based, so position 0 of 4 attachments reads "1/4".
        galleryCaption.setText((pos + 1) + "/" + all);
    }

    void initGalleryReport(final int pos) {
        galleryReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> values = new HashMap<String, String>();
                // The report is one string joined by "@": a fixed tag, the attachment's OnlineID,
                // its URL and the current user name. It is sent with no result callback.
                values.put("Errors", "Report-AttachmentActivity" + "@" + pictures.get(pos).OnlineID + "@" + pictures.get(pos).URL + "@" + Functions.getUsername(context));
                new RequestTask(context, Functions.getAPIUrl_SendError(), values, null).execute();
            }
        });
    }

    void initGalleryDownload(final int pos) {
        galleryDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an attachment kept on the server is downloaded; a local file is already on
                // the device.
                if (checkPerWrite() && pictures.get(pos).File == null) {
                    download(pictures.get(pos));
                }
            }
        });
    }

    /**
     * Downloads the attachment from the server into the public Downloads folder.
     */
    void download(TaskAttachment attachment) {
        // The system download service fetches the URL and saves it under the attachment's Name in
        // the public Downloads folder. A notification stays visible after the download completes,
        // and the media scanner may index the file.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachment.URL));
        request.setTitle(attachment.Name);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String filename = attachment.Name;
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueueing returns at once; the transfer runs in the system service, not in this
        // activity.
        manager.enqueue(request);
    }

    void initGalleryClose() {
        galleryClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("Update", updatePreviousPictureList);
                // The caller reads "Update" to decide whether to reload its list.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Share works on whichever page is shown when tapped, through `globalPosition`.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AttachmentActivity.this.shareIntent();
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is built on the activity, not the application context, because a dialog
            // needs a window. Both buttons go to one listener that switches on the button pressed.
            new AlertDialog.Builder(activity).setMessage(getString(R.string.delete_attachment))
                    .setPositiveButton(getString(R.string.yes), dialogOnDeleteClickListener)
                    .setNegativeButton(getString(R.string.no), dialogOnDeleteClickListener).show();
        }
    };

    DialogInterface.OnClickListener dialogOnDeleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The shown attachment is deleted and its page dropped; with none left the
                    // gallery closes, otherwise it is rebuilt on the page that took its place.
                    pictures.get(globalPosition).Delete(context);
                    updatePreviousPictureList = true;
                    pictures.remove(globalPosition);
                    if (pictures.size() == 0) {
                        // Closing through the button's own handler returns "Update" as true, since
                        // the flag was just set.
                        galleryClose.performClick();
                        break;
                    }
                    // Deleting index 4 of 5 leaves 4 items and moves to index 3; deleting index 1
                    // stays at 1, which now shows the item that followed.
                    startPosition = Math.min(globalPosition, pictures.size() - 1);
                    globalPosition = startPosition;
                    // Setting the adapter again makes the pager re-read the shorter count and
                    // rebuild its pages.
                    initViewPager();
                    initGalleryOptions(startPosition);
                    initGalleryCaption(startPosition, pictures.size());
                    initGalleryReport(startPosition);
                    initGalleryDownload(startPosition);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Shares the current attachment on the positive button; the negative button does nothing.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    AttachmentActivity.this.shareIntent();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * Handles the buttons the same way as dialogClickListener: positive shares, negative does
     * nothing.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    AttachmentActivity.this.shareIntent();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back returns the same result as the close button. setResult comes before
        // super.onBackPressed because that call finishes the activity.
        Intent intent = new Intent();
        intent.putExtra("Update", updatePreviousPictureList);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Resolves the theme's colorAccent attribute and returns its data field, which holds the color
     * when the attribute resolves to a color value.
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;
        return color;
    }

    /**
     * Returns true below API 23, or when the app targets below API 23, or when write access is
     * already granted. Otherwise it requests the permission with request code 2 and returns false
     * without waiting for the answer.
     */
    private boolean checkPerWrite() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                int result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    }
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    granted = true;
                }
            }
        }
        return granted;
    }

    /**
     * Builds one page view per entry of `pictures` and tags each page with its position so other
     * code can find it.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public ImagePagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the live list, so the count only changes for the pager when the adapter is set
            // again.
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check
            // matches a page to its key.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false; the page is added to the container explicitly just
            // before it is returned.
            View itemView = mLayoutInflater.inflate(R.layout.gallery_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            final TextView_Hind loadHD = (TextView_Hind) itemView.findViewById(R.id.loadHD);
            TextView_Hind date = (TextView_Hind) itemView.findViewById(R.id.date);
            final RelativeLayout fileView = (RelativeLayout) itemView.findViewById(R.id.fileView);
            final TaskAttachment attachment = pictures.get(position);
            boolean isImage = false;
            loadHD.setVisibility(View.VISIBLE);
            // An attacher is set up before any image arrives so a tap toggles the bar even while
            // the page is loading.
            mAttacher = new PhotoViewAttacher(imageView);
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    topBar(true);
                }
            });
            if(attachment.File == null) {
                // The image test is a case-insensitive substring search, so a thumb URL like
                // "a.JPG?w=1" also counts as an image.
                if (attachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1
                    || attachment.URL_Thumb.toLowerCase().indexOf(".png") > -1
                    || attachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1
                    || attachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {
                isImage = true;
                 // A width of 1024 with height 0 lets Picasso keep the aspect ratio. On success a
                 // fresh attacher with update() fits the zoom bounds to the new bitmap.
                 Picasso.with(AttachmentActivity.this.context).load(attachment.URL_Thumb).resize(1024, 0).into(imageView, new Callback() {
                     @Override
                     public void onSuccess() {
                         mAttacher = new PhotoViewAttacher(imageView);
                         mAttacher.update();
                         mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                             @Override
                             public void onViewTap(View view, float x, float y) {
                                 topBar(true);
                             }
                         });
                     }

                     @Override
                     public void onError() {
                     }
                 });
                     // The thumbnail is shown first; tapping the label loads the full URL into the
                     // same view. The spinner shows until success or error, and success relabels
                     // the button. With no connection the tap does nothing.
                     loadHD.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             if (Functions.IsConnected(context)) {
                                 progressBar.setVisibility(View.VISIBLE);
                                 Picasso.with(AttachmentActivity.this.context).load(attachment.URL).resize(1024, 0).into(imageView, new Callback() {
                                     @Override
                                     public void onSuccess() {
                                         mAttacher = new PhotoViewAttacher(imageView);
                                         mAttacher.update();
                                         mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                             @Override
                                             public void onViewTap(View view, float x, float y) {
                                                 topBar(true);
                                             }
                                         });
                                         progressBar.setVisibility(View.GONE);
                                         loadHD.setText(getString(R.string.loaded_hd));
                                     }

                                     @Override
                                     public void onError() {
                                         progressBar.setVisibility(View.GONE);
                                     }
                                 });
                             }
                         }
                     });
             }
            } else {
                // A locally stored attachment shows its Thumb path as the image, and the HD label
                // is hidden for it.
                File attachmentPhoto = new File(attachment.Thumb);
                if(attachmentPhoto != null){
                    if(attachmentPhoto.getName().toLowerCase().indexOf(".jpg") > -1
                            || attachmentPhoto.getName().toLowerCase().indexOf(".png") > -1
                            || attachmentPhoto.getName().toLowerCase().indexOf(".jpeg") > -1
                            || attachmentPhoto.getName().toLowerCase().indexOf(".gif") > -1) {
                        isImage = true;
                        Picasso.with(AttachmentActivity.this.context).load(attachmentPhoto).resize(1024, 0).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mAttacher = new PhotoViewAttacher(imageView);
                                mAttacher.update();
                                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                    @Override
                                    public void onViewTap(View view, float x, float y) {
                                        topBar(true);
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                            }
                        });
                        loadHD.setVisibility(View.GONE);
                    }
                } else {
                    if(attachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1
                            || attachment.URL_Thumb.toLowerCase().indexOf(".png") > -1
                            || attachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1
                            || attachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {
                        isImage = true;
                        Picasso.with(AttachmentActivity.this.context).load(attachment.URL_Thumb).resize(1024, 0).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mAttacher = new PhotoViewAttacher(imageView);
                                mAttacher.update();
                                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                    @Override
                                    public void onViewTap(View view, float x, float y) {
                                        topBar(true);
                                    }
                                });
                            }

                            @Override
                            public void onError() {
                            }
                        });
                        loadHD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Functions.IsConnected(context)) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    Picasso.with(AttachmentActivity.this.context).load(attachment.URL).resize(1024, 0).into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                            mAttacher = new PhotoViewAttacher(imageView);
                                            mAttacher.update();
                                            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                                @Override
                                                public void onViewTap(View view, float x, float y) {
                                                    topBar(true);
                                                }
                                            });
                                            progressBar.setVisibility(View.GONE);
                                            loadHD.setText(getString(R.string.loaded_hd));
                                        }

                                        @Override
                                        public void onError() {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }

            // shareIntent finds the visible page through this tag and `globalPosition`.
            itemView.setTag("gallery_item_" + position);

            // Non-image attachments are shown as a document icon with their file name
            if(!isImage) {
                fileView.setVisibility(View.VISIBLE);

                // Built in code for non-image pages and placed under the file icon.
                final TextView documentTextView = new TextView(AttachmentActivity.this.context);
                String extension = "";
                if(attachment.File == null) {
                    // The extension keeps its dot, so "report.pdf" gives ".pdf". A name with no
                    // dot has no extension and gets the plain file icon.
                    extension = attachment.Name.lastIndexOf(".") < 0 ? "" : attachment.Name.substring(attachment.Name.lastIndexOf("."));
                    documentTextView.setText(attachment.Name);
                } else {
                    File attachmentPhoto = new File(attachment.File);
                    if(attachmentPhoto == null) {
                        extension = attachment.Name.lastIndexOf(".") < 0 ? "" : attachment.Name.substring(attachment.Name.lastIndexOf("."));
                        documentTextView.setText(attachment.Name);
                    } else {
                        // For a local file the extension, dot included, comes from the file's own
                        // name rather than from Name.
                        extension = attachmentPhoto.getName().substring(attachmentPhoto.getName().lastIndexOf("."));
                        documentTextView.setText(attachmentPhoto.getName());
                    }
                }
                documentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                documentTextView.setTextSize(12);
                documentTextView.setEllipsize(TextUtils.TruncateAt.END);
                documentTextView.setLines(2);
                documentTextView.setTextColor(Color.parseColor("#5a5a5a"));
                // Tapping the name needs write permission. A remote-only attachment is downloaded;
                // a local one is opened in a viewing app, with the MIME type worked out from its
                // extension.
                documentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkPerWrite()) {
                            if (attachment.File == null) {
                                download(attachment);
                            } else {
                                File file = new File(attachment.File);
                                if(file == null) {
                                    download(attachment);
                                } else {
                                    String extension = file.getName().substring(file.getName().lastIndexOf("."));
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                        Uri fileUri = FileProvider.getUriForFile(
                                                context,
                                                context.getApplicationContext()
                                                        .getPackageName() + ".provider", file);
                                        intent.setDataAndType(fileUri, FileUtils.getRightMimeFromExtension(extension));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        intent.setDataAndType(Uri.fromFile(file), FileUtils.getRightMimeFromExtension(extension));
                                    }
                                    // Opened with request code 10.
                                    startActivityForResult(intent, 10);
                                }
                            }
                        }
                    }
                });

                LinearLayout outer = new LinearLayout(AttachmentActivity.this.context);
                // The 140 here and the 130 icon size below are raw pixels, while the bottom margin
                // is converted from 10 dp.
                final LinearLayout.LayoutParams paramsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
                paramsLinearLayout.setMargins(0, 0, 0, Functions.dpToPx(10, context));
                outer.setLayoutParams(paramsLinearLayout);
                outer.setGravity(Gravity.CENTER_HORIZONTAL);

                ImageView documentImageView = new ImageView(AttachmentActivity.this.context);
                documentImageView.setImageResource(FileUtils.GetFileImage(extension));
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(130, 130);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                documentImageView.setLayoutParams(params);
                outer.addView(documentImageView);

                final LinearLayout doc = new LinearLayout(AttachmentActivity.this.context);
                doc.setBackgroundColor(Color.parseColor("#FFFFFF"));
                doc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                doc.setOrientation(LinearLayout.VERTICAL);
                doc.setGravity(Gravity.CENTER_VERTICAL);
                doc.addView(outer);
                doc.addView(documentTextView);

                // fileView is the overlay shown only for non-image pages; image pages hide it.
                fileView.addView(doc);
            } else {
                fileView.setVisibility(View.GONE);
            }

            // The page is added to the container and returned as its own key, to match
            // isViewFromObject.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view once the pager drops it beyond the offscreen limit or after a
            // reset.
            container.removeView((View) object);
        }
    }

    void shareIntent() {
        // A picture is shared as the bitmap its page shows, any other attachment as its local
        // file or, when it has none, as its link.
        TaskAttachment attachment = pictures.get(globalPosition);
        View page = viewPager.findViewWithTag("gallery_item_" + globalPosition);
        // A bitmap is exported only when the page is found and its file overlay is hidden.
        // getLocalBitmapUri gives null when the image view holds no bitmap yet, and the share then
        // falls back to the local file or the link.
        Uri bmpUri = page == null || page.findViewById(R.id.fileView).getVisibility() == View.VISIBLE ? null : getLocalBitmapUri((ImageView) page.findViewById(R.id.imageView));
        File file = bmpUri != null ? new File(bmpUri.getPath()) : attachment.File != null ? new File(attachment.File) : null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (file != null) {
            // An exported bitmap is always JPEG; a local file gets the MIME type for its
            // extension.
            intent.setType(bmpUri != null ? "image/jpeg" : FileUtils.getRightMimeFromExtension(file.getName().substring(file.getName().lastIndexOf("."))));
            // Same rule as opening a file: a FileProvider content URI from API 24 on, a plain file
            // URI below.
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file) : Uri.fromFile(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, attachment.URL);
        }
        // The chooser is titled with the attachment's name.
        startActivity(Intent.createChooser(intent, attachment.Name));
    }

    /**
     * Opens a connection to src on the calling thread and decodes the response into a bitmap. It
     * returns null if the connection or read throws IOException or the data can't be decoded, and
     * it always disconnects in finally.
     */
    public Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return myBitmap;
    }

    Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        Date currDate = new Date();
        // The name joins Date's getters with no separators: years since 1900, zero-based month,
        // day, hour, minute and second. Two exports in the same second therefore write the same
        // file.
        String randomString = "" + currDate.getYear() + currDate.getMonth() + currDate.getDate() + currDate.getHours() + currDate.getMinutes() + currDate.getSeconds() + ".jpg" ;

        // Only a BitmapDrawable has a bitmap to write; any other drawable, or none, yields null.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
            Bitmap bmp = bitmapDrawable.getBitmap();
            try {
                File file =  new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), randomString);
                // Creates the public Downloads folder if it is missing before the file is opened.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // Written as JPEG at quality 100, the highest setting.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bmpUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }

    /**
     * Toggles the options bar: a shown bar slides up out of view over 400 ms, and a hidden one
     * slides back in and restarts the hide timer. A timer left over from a tap-hide finds
     * `showOptions` false and does nothing.
     */
    void topBar(boolean fromIcon) {
        if(showOptions){
            showOptions = false;
            TranslateAnimation taOut = new TranslateAnimation(
                    0, 0,
                    0, -dp150);
            taOut.setDuration(400);
            taOut.setFillAfter(true);
            galleryOptions.startAnimation(taOut);
        } else {
            showOptions = true;
            TranslateAnimation taIn = new TranslateAnimation(
                    0, 0,
                    -dp150, 0);
            taIn.setDuration(400);
            taIn.setFillAfter(true);
            galleryOptions.startAnimation(taIn);

            // Every show cancels the earlier timers and posts a new 4-second one, so the bar stays
            // for the full 4 seconds after this show.
            handler.removeCallbacksAndMessages(null);
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    if(showOptions) {
                        showOptions = false;
                        TranslateAnimation taOut = new TranslateAnimation(
                                0, 0,
                                0, -dp150);
                        taOut.setDuration(400);
                        taOut.setFillAfter(true);
                        galleryOptions.startAnimation(taOut);
                    }
                }   };
            handler.postDelayed(runner, 4000);
        }
    }

    void downloadFile(String uRl) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

}
