/*
 * Robolectric tests of AttachmentActivity, a swipeable gallery of one task's stored attachments.
 * Each test commits TaskAttachment rows through attach or localFile and opens the gallery with
 * open. The tests then check the pager position and caption, file-type icons, deletion after a
 * confirmation dialog together with its Protocol record, sharing through a chooser, queued
 * downloads after a storage permission is granted, and a report sent to the test server. The task
 * field is shared state: attach creates the task on its first call, open reads it, and setting it
 * back to null makes the next attach start a new task.
 */
package com.vallelia.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelia.app.R;
import com.vallelia.app.ServerTestCase;
import com.vallelia.app.classes.Protocol;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.TaskAttachment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentActivityTest extends ServerTestCase {

    /**
     * This stays null until attach runs, so attach must be called before open.
     */
    private Task task;

    /**
     * The same path is stored as file and thumbnail, and the same URL as link and thumbnail link.
     * An onlineID of 0 marks a copy that only exists locally.
     */
    private TaskAttachment attach(String name, String file, String url, int onlineID) {
        if (task == null) task = task(project("Home"), "Paint the fence");
        TaskAttachment attachment = new TaskAttachment();
        attachment.TaskID = task.ID;
        attachment.OnlineID = onlineID;
        attachment.Name = name;
        attachment.File = file;
        attachment.Thumb = file;
        attachment.URL = url;
        attachment.URL_Thumb = url;
        attachment.Commit(context);
        return attachment;
    }

    private TaskAttachment localFile(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // A .png name gets a real 4×4 RGB image so the gallery can decode it. Any other name gets
        // an empty file.
        if (name.endsWith(".png")) ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        else file.createNewFile();
        return attach(name, file.getPath(), null, 0);
    }

    /**
     * Both ints travel inside one Bundle under the "extra" key, not as separate top-level extras.
     */
    private AttachmentActivity open(int startPosition) {
        Bundle extra = new Bundle();
        extra.putInt("TaskID", task.ID);
        extra.putInt("StartPosition", startPosition);
        Intent intent = new Intent(context, AttachmentActivity.class).putExtra("extra", extra);
        return Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
    }

    private static String caption(Activity activity) {
        return ((TextView) activity.findViewById(R.id.galleryCaption)).getText().toString();
    }

    /**
     * Gallery pages are located by their "gallery_item_<position>" tag inside the pager.
     */
    private static View page(Activity activity, int position) {
        return activity.findViewById(R.id.view_pager).findViewWithTag("gallery_item_" + position);
    }

    /**
     * The IDs come back in the order GetFromTaskID returns them, and the deletion test compares
     * that list directly.
     */
    private List<Integer> storedIDs() {
        List<Integer> ids = new ArrayList<>();
        for (TaskAttachment attachment : new TaskAttachment().GetFromTaskID(context, task.ID)) ids.add(attachment.ID);
        return ids;
    }

    @Test
    public void galleryOpensAtStartPosition() throws Exception {
        localFile("a.pdf");
        localFile("b.pdf");
        localFile("c.pdf");
        AttachmentActivity activity = open(1);

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // The caption is the one-based position over the count, so start position 1 of 3 reads
        // "2/3".
        assertEquals("2/3", caption(activity));
        // A document page nests a group whose child 0 holds the icon and whose child 1 is the file
        // name.
        ViewGroup document = (ViewGroup) ((ViewGroup) page(activity, 1).findViewById(R.id.fileView)).getChildAt(0);
        assertEquals("b.pdf", ((TextView) document.getChildAt(1)).getText().toString());
        ImageView icon = (ImageView) ((ViewGroup) document.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.ic_file_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The permission is granted first. The name click then opens the file with ACTION_VIEW
        // through a content URI and a read-permission grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        document.getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void documentNamedWithoutExtensionShowsPlainFileIcon() {
        // This attachment has no local file, only a link. A name with no extension gets the plain
        // file icon.
        attach("README", null, "https://files.example/README", 14);
        AttachmentActivity activity = open(0);

        ViewGroup document = (ViewGroup) ((ViewGroup) page(activity, 0).findViewById(R.id.fileView)).getChildAt(0);
        assertEquals("README", ((TextView) document.getChildAt(1)).getText().toString());
        ImageView icon = (ImageView) ((ViewGroup) document.getChildAt(0)).getChildAt(0);
        assertEquals(R.mipmap.ic_file, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteAsksThenDeletesAndClosesWhenNoneIsLeft() throws Exception {
        // One attachment exists only online (OnlineID 31) and one is a local file. The assertions
        // below show that the online one is deleted first.
        attach("old.pdf", null, "https://files.example/old.pdf", 31);
        TaskAttachment newer = localFile("new.pdf");
        AttachmentActivity activity = open(1);

        activity.findViewById(R.id.galleryDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.delete_attachment), shadowOf(confirm).getMessage().toString());
        // Opening the confirmation alone deletes nothing.
        assertEquals(2, storedIDs().size());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, only the local file remains and the caption shrinks to "1/1". Deleting
        // the online attachment appends a "Delete" Protocol entry with its online ID 31.
        assertEquals(List.of(newer.ID), storedIDs());
        assertEquals("1/1", caption(activity));
        List<Protocol> log = new Protocol().Get(context);
        Protocol last = log.get(log.size() - 1);
        assertEquals("Delete", last.Action);
        assertEquals(31, last.OnlineID);

        activity.findViewById(R.id.galleryDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the last attachment finishes the activity with RESULT_OK and "Update" set to
        // true.
        assertTrue(storedIDs().isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("Update", false));
    }

    @Test
    public void shareSendsThePictureShownOrTheLinkThroughAChooser() throws Exception {
        // As on a device, Downloads lies inside external storage; FileProvider caches its roots per JVM.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // sCache is a private static field, so it is cleared through reflection.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        localFile("fence.png");
        AttachmentActivity activity = open(0);
        ImageView image = page(activity, 0).findViewById(R.id.imageView);
        // The loop idles the main looper in 250 ms steps until the image view holds a
        // BitmapDrawable or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; !(image.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }

        activity.findViewById(R.id.galleryShare).performClick();
        // A picture is shared as an image/jpeg stream through the app's FileProvider authority,
        // pointing to a non-empty .jpg written into Downloads.
        Intent send = chosen(activity);
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.vallelia.app.provider", stream.getAuthority());
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), stream.getLastPathSegment());
        assertTrue(shared.getName().endsWith(".jpg") && shared.length() > 0);

        // A null task makes attach create a new task, so this gallery holds only the link-only
        // attachment. That attachment is shared as plain text carrying its URL.
        task = null;
        attach("plan.pdf", null, "https://files.example/plan.pdf", 8);
        AttachmentActivity linkOnly = open(0);
        linkOnly.findViewById(R.id.galleryShare).performClick();
        send = chosen(linkOnly);
        assertEquals("text/plain", send.getType());
        assertEquals("https://files.example/plan.pdf", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The chooser is unwrapped to the ACTION_SEND intent it carries, and both actions are asserted
     * on the way.
     */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesIntoDownloads() {
        attach("report.pdf", null, "https://files.example/report.pdf", 12);
        AttachmentActivity activity = open(0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));

        activity.findViewById(R.id.galleryDownload).performClick();
        // Without the storage permission, the first click only requests WRITE_EXTERNAL_STORAGE and
        // queues no download.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.galleryDownload).performClick();
        // Once the permission is granted, one request is queued from the attachment URL to a file
        // of the same name in Downloads.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse("https://files.example/report.pdf"), request.getUri());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf")), request.getDestination());
    }

    @Test
    public void reportSendsTheAttachmentToTheServer() throws Exception {
        login();
        attach("report.pdf", null, "https://files.example/report.pdf", 12);
        AttachmentActivity activity = open(0);

        activity.findViewById(R.id.galleryReport).performClick();
        await(() -> !server.errors().isEmpty());

        // The reported error joins "Report-AttachmentActivity", the online ID 12, the URL and the
        // logged-in email with "@". No activity is started for it.
        assertEquals(List.of("Report-AttachmentActivity@12@https://files.example/report.pdf@ann@example.org"), server.errors());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
