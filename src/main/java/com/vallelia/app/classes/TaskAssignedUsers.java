/*
 * Maps rows of the task-to-user assignment table to objects and keeps them in the local SQLite
 * store through DBHelper and DBHandler. Commit and Delete also write a Protocol entry of type
 * TaskAssignedUser carrying the OnlineID, the local ID and the action, while the list Commit and
 * CommitNoProtocol store rows without one. Each bulk delete calls DBHandler.initializeInstance
 * before getInstance, opens the shared database, runs one statement and closes it again.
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

public class TaskAssignedUsers implements Serializable {

    /**
     * OnlineID is the row's server ID: the list Commit copies ID into it, and Delete reads it from
     * the stored row rather than from this object.
     */
    public int ID, UserID, TaskID, ByUserID, Synchronized_Insert, Synchronized_Update, Synchronized_Delete, OnlineID;
    public Date created;
    public static String table = "tblTaskID_UserID";

    /**
     * Columns is passed unchanged into every Protocol entry that Commit and Delete write.
     */
    public boolean Insert;
    public String Columns;

    /**
     * Stores a list as received, with no Protocol entries; a null list does nothing, and each row
     * gets Insert true and Synchronized_Insert 1 before DBHelper.Commit.
     */
    public void Commit(Context context, List<TaskAssignedUsers> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).Insert = true;
                list.get(i).Synchronized_Insert = 1;
                // The incoming ID becomes the OnlineID, so a row arriving with ID 42 is stored
                // with OnlineID 42.
                list.get(i).OnlineID = list.get(i).ID;
                DBHelper.Commit(context, list.get(i));
            }
        }
    }

    public void Commit(Context context) {
        String Action;
        // The action is chosen from ID as it is before the commit, so an ID of 0 or less is
        // reported as Insert.
        if (ID > 0) {
            Action = "Update";
        } else {
            Action = "Insert";
        }
        DBHelper.Commit(context, this);

        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.TaskAssignedUser;
        p.OnlineID = this.OnlineID;
        // ReferenceID is read after DBHelper.Commit, so it holds the ID the object has once
        // stored.
        p.ReferenceID = this.ID;
        p.Action = Action;
        p.Columns = Columns;
        p.Commit(context);
    }

    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }

    /**
     * Returns only the first row for the task, or null when none match; with no ORDER BY, SQLite
     * decides which of several rows comes first.
     */
    public TaskAssignedUsers GetUserFromTask(Context context, int TaskID) {
        ArrayList<TaskAssignedUsers> userFromTask_list = DBHelper.ToList(context, TaskAssignedUsers.class, "SELECT * FROM " + table + " WHERE TaskID=" + TaskID);
        if (userFromTask_list != null && userFromTask_list.size() > 0) {
            return userFromTask_list.get(0);
        }
        return null;
    }

    public void DeleteFromTask(Context context, int TaskID){
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " WHERE TaskID=" + TaskID);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromWorkspaceID(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        // Removes assignments whose task belongs to the workspace, found through a subquery on
        // Task.table; the task rows themselves stay.
        db.execSQL("delete from " + table + " WHERE TaskID" + " in (SELECT ID FROM " + Task.table + " WHERE WorkspaceID=" + WorkspaceID + ")");
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        // The stored row supplies the OnlineID, so the caller needs only ID set. The Protocol
        // entry is written before the local row is deleted.
        TaskAssignedUsers storedAssignedUser = new TaskAssignedUsers().Get(context, ID);
        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.TaskAssignedUser;
        p.OnlineID = storedAssignedUser.OnlineID;
        p.ReferenceID = this.ID;
        p.Action = "Delete";
        p.Columns = Columns;
        p.Commit(context);

        DBHelper.Delete(context, this);
    }

    public TaskAssignedUsers Get(Context context, int ID) {
        // Takes the first row whose local ID matches.
        return DBHelper.ToList(context, TaskAssignedUsers.class, "SELECT * FROM " + TaskAssignedUsers.table + " WHERE ID=" + ID).get(0);
    }

    public TaskAssignedUsers GetFromOnlineID(Context context, int OnlineID) {
        // Looks a row up by its server ID and returns null when none match.
        ArrayList<TaskAssignedUsers> userFromOnlineID_list = DBHelper.ToList(context, TaskAssignedUsers.class, "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineID);
        if (userFromOnlineID_list != null && userFromOnlineID_list.size() > 0) {
            return userFromOnlineID_list.get(0);
        }
        return null;
    }
}
