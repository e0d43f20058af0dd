/*
 * Maps rows of the attachment table to objects, keeps them in the local SQLite store and builds
 * their full file addresses by prefixing File and Thumb with the same base held in LinkToFile.
 * Commit and Delete write Protocol entries of type TaskAttachment, while the list Commit stores
 * each attachment through CommitNoProtocol. Attachments can also be addressed by Hash: rows are
 * found, moved to a task or deleted by that value, with single quotes doubled before it enters the
 * SQL text. compareTo orders attachments by their created date.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskAttachment implements Serializable, Comparable<TaskAttachment> {

    /**
     * OnlineID is the server's ID for the row; a TaskID of 0 keeps Commit from asking for the
     * background service.
     */
    public int ID, TaskID, UserID, Synchronized_Insert, Synchronized_Update, Synchronized_Delete, OnlineID;
    public Date created;
    public static String table = "tblAttachments";
    /**
     * File and Thumb hold names relative to the base address, and URL and URL_Thumb hold the full
     * addresses built from them. Hash identifies an attachment apart from its ID, so Update can
     * later move it to a task.
     */
    public String File, URL, Thumb, URL_Thumb, Hash, Extension, Name;

    public static String LinkToFile = "https://images.vendor.example/files/project/";

    public boolean Insert;
    public String Columns;

    private static void update(TaskAttachment taskAttachment) {
        // Fills URL_Thumb and URL from Thumb and File and leaves File and Thumb as they are.
        taskAttachment.URL_Thumb = "https://images.vendor.example/files/project/" + taskAttachment.Thumb;
        taskAttachment.URL = "https://images.vendor.example/files/project/" + taskAttachment.File;
    }

    /**
     * Applies the address update to each element in place; nothing is written to the database.
     */
    public static void update(List<TaskAttachment> list) {
        for (int i = 0; i < list.size(); i++) {
            update(list.get(i));
        }
    }

    public void Commit(Context context) {
        String Action;
        // The action is chosen from ID before the commit: an ID of 0 or less gives Insert.
        if (ID > 0) {
            Action = "Update";
        } else {
            Action = "Insert";
        }
        DBHelper.Commit(context, this);

        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.TaskAttachment;
        p.OnlineID = this.OnlineID;
        p.ReferenceID = this.ID;
        // The background service is requested only for attachments tied to a task, so TaskID 7
        // gives true and TaskID 0 gives false.
        p.StartBackgroundService = this.TaskID != 0;
        p.Action = Action;
        p.Columns = Columns;
        p.Commit(context);
    }

    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }

    public void DeleteFromWorkspaceID(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " WHERE TaskID" + " in (SELECT ID FROM " + Task.table + " WHERE WorkspaceID=" + WorkspaceID + ")");
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Prepares attachments received for a task: each takes its ID as OnlineID and gets the given
     * TaskID.
     */
    public void Commit(Context context, int TaskID, List<TaskAttachment> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).Insert = true;
            list.get(i).OnlineID = list.get(i).ID;
            list.get(i).TaskID = TaskID;
            // Both addresses are built before File and Thumb are cleared, so only full addresses
            // are stored; clearing first would produce addresses ending in "null".
            list.get(i).URL = "https://images.vendor.example/files/project/" + list.get(i).File;
            list.get(i).URL_Thumb = "https://images.vendor.example/files/project/" + list.get(i).Thumb;
            list.get(i).File = null;
            list.get(i).Thumb = null;

            // Stored without a Protocol entry, as the attachment already is on the server.
            list.get(i).CommitNoProtocol(context);
        }
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromTaskID(Context context, int TaskID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " where taskID=" + TaskID);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromHash(Context context, String Hash) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        // quotes are doubled so the hash cannot break out of the SQL string literal
        db.execSQL("delete from " + table + " where hash='" + String.valueOf(Hash).replace("'", "''") + "'");
        DBHandler.getInstance().closeDatabase();
    }

    public void Update(Context context, String Hash, int TaskID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        // Moves every row carrying this hash to the given task.
        db.execSQL("UPDATE " + table + " set TaskID=" + TaskID + " where hash='" + String.valueOf(Hash).replace("'", "''") + "'");
        DBHandler.getInstance().closeDatabase();
    }

    public ArrayList<TaskAttachment> GetFromHash(Context context, String Hash) {
        // Rows come back newest first by local ID.
        return DBHelper.ToList(context, TaskAttachment.class, "SELECT * FROM " + table + " WHERE Hash='" + String.valueOf(Hash).replace("'", "''") + "' order by ID desc");
    }

    public ArrayList<TaskAttachment> GetFromTaskID(Context context, int TaskID) {
        return DBHelper.ToList(context, TaskAttachment.class, "SELECT * FROM " + table + " WHERE TaskID=" + TaskID + " order by ID desc");
    }

    public void Delete(Context context) {
        // The stored row supplies the OnlineID, so only ID must be set. The Protocol entry is
        // written before the local row is deleted.
        TaskAttachment storedAttachment = new TaskAttachment().Get(context, ID);
        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.TaskAttachment;
        p.OnlineID = storedAttachment.OnlineID;
        p.ReferenceID = this.ID;
        p.Action = "Delete";
        p.Columns = Columns;
        p.Commit(context);

        DBHelper.Delete(context, this);
    }

    public TaskAttachment Get(Context context, int ID) {
        // Takes the first row whose local ID matches.
        return DBHelper.ToList(context, TaskAttachment.class, "SELECT * FROM " + TaskAttachment.table + " WHERE ID=" + ID).get(0);
    }

    public TaskAttachment GetFromOnlineID(Context context, int OnlineID) {
        // Looks a row up by its server ID and returns null when none match.
        ArrayList<TaskAttachment> fromOnlineID_list = DBHelper.ToList(context, TaskAttachment.class, "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineID);
        if (fromOnlineID_list != null && fromOnlineID_list.size() > 0) {
            return fromOnlineID_list.get(0);
        }
        return null;
    }

    public Date getDateTime() {
        return created;
    }

    public void setDateTime(Date datetime) {
        this.created = datetime;
    }

    @Override
    public int compareTo(TaskAttachment taskAttachment) {
        // Compares created dates, so sorting a list puts the oldest attachment first.
        return getDateTime().compareTo(taskAttachment.getDateTime());
    }
}
