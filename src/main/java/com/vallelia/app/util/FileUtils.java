package com.vallelia.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.vallelia.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Files picked as attachments: their path, whether their type is accepted, their icon and MIME
 * type. Extensions are given with their dot, as ".pdf".
 */
public class FileUtils {

    /**
     * The accepted file types and their MIME types.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put(".pdf", "application/pdf");
        MIME_TYPES.put(".doc", "application/msword");
        MIME_TYPES.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put(".xls", "application/vnd.ms-excel");
        MIME_TYPES.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put(".ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put(".odt", "application/vnd.oasis.opendocument.text");
        MIME_TYPES.put(".ods", "application/vnd.oasis.opendocument.spreadsheet");
        MIME_TYPES.put(".txt", "text/plain");
        MIME_TYPES.put(".csv", "text/csv");
        MIME_TYPES.put(".rtf", "application/rtf");
        MIME_TYPES.put(".zip", "application/zip");
        MIME_TYPES.put(".jpg", "image/jpeg");
        MIME_TYPES.put(".jpeg", "image/jpeg");
        MIME_TYPES.put(".png", "image/png");
        MIME_TYPES.put(".gif", "image/gif");
        MIME_TYPES.put(".mp3", "audio/mpeg");
        MIME_TYPES.put(".ogg", "audio/ogg");
        MIME_TYPES.put(".wav", "audio/x-wav");
        MIME_TYPES.put(".m4a", "audio/mp4");
        MIME_TYPES.put(".mp4", "video/mp4");
    }

    /**
     * A file path for a picked file: the path of a file URI; for a content URI, the file the
     * provider names in its _data column, or else a copy of the content in the app's cache under
     * its display name.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "attachment";
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).canRead()) {
                        return cursor.getString(data);
                    }
                    int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayName >= 0 && cursor.getString(displayName) != null) {
                        name = new File(cursor.getString(displayName)).getName();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        File copy = new File(context.getCacheDir(), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            return uri.getPath();
        }
        return copy.getAbsolutePath();
    }

    public static boolean IsValidFileType(String extension) {
        return MIME_TYPES.containsKey(extension.toLowerCase());
    }

    /**
     * The icon shown for a document attachment: one per kind of document, a plain file otherwise.
     */
    public static int GetFileImage(String extension) {
        switch (extension.toLowerCase()) {
            case ".pdf":
                return R.drawable.ic_file_pdf;
            case ".doc": case ".docx": case ".odt": case ".rtf": case ".txt":
                return R.drawable.ic_file_text;
            case ".xls": case ".xlsx": case ".ods": case ".csv":
                return R.drawable.ic_file_sheet;
            case ".ppt": case ".pptx":
                return R.drawable.ic_file_slides;
            default:
                return R.mipmap.ic_file;
        }
    }

    /**
     * The MIME type of the extension, the wildcard type for an unknown one.
     */
    public static String getRightMimeFromExtension(String extension) {
        String mime = MIME_TYPES.get(extension.toLowerCase());
        return mime != null ? mime : "*/*";
    }

    /**
     * Copies the whole input into the output and closes both.
     */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fromFile.read(buffer)) > 0) {
                toFile.write(buffer, 0, length);
            }
        } finally {
            fromFile.close();
            toFile.close();
        }
    }
}
