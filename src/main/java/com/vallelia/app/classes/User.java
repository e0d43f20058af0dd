/*
 * Maps rows of the user table, grouped by workspace, to objects and keeps them in the local SQLite
 * store. No method here writes a Protocol entry: Commit and both Delete methods change only local
 * rows. The list Commit replaces a workspace's users wholesale by deleting them first and then
 * inserting the new list.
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

public class User implements Serializable {

    public int ID, UserID, WorkspaceID, TaskID, Synchronized_Insert, Synchronized_Update, Synchronized_Delete, OnlineID, Members, ByUserID;
    public Date Created;
    public static String table = "tblUsers";
    public String Name;

    /**
     * Get sorts on Author, so authors are listed before other members.
     */
    public boolean Insert, Own, Author;
    public String Columns;

    public String ProfilePicture;

    public void Commit(Context context) {
        DBHelper.Commit(context, this);
    }

    /**
     * A workspace is cleared before the insert, so a null list leaves it empty. Each row gets the
     * WorkspaceID, Insert true and Synchronized_Insert 1, and unlike TaskAssignedUsers, OnlineID
     * is not copied from ID.
     */
    public void Commit(Context context, int WorkspaceID, List<User> list) {
        Delete(context, WorkspaceID);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).Insert = true;
                list.get(i).WorkspaceID = WorkspaceID;
                list.get(i).Synchronized_Insert = 1;
                DBHelper.Commit(context, list.get(i));
            }
        }
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        DBHelper.Delete(context, this);
    }

    public void Delete(Context context, int WorkspaceID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " where WorkspaceID=" + WorkspaceID);
        DBHandler.getInstance().closeDatabase();
    }

    public ArrayList<User> GetUser(Context context, int UserID) {
        // Can return several rows, for example one for each workspace in which the same user was
        // stored.
        return DBHelper.ToList(context, User.class, "SELECT * FROM " + table + " WHERE UserID=" + UserID);
    }

    public User GetFromOnlineID(Context context, int OnlineID) {
        ArrayList<User> fromOnlineID_list = DBHelper.ToList(context, User.class, "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineID);
        if (fromOnlineID_list != null && fromOnlineID_list.size() > 0) {
            return fromOnlineID_list.get(0);
        }
        return null;
    }

    public ArrayList<User> Get(Context context, int WorkspaceID) {
        // Sorting by Author descending puts authors before other members.
        return DBHelper.ToList(context, User.class, "SELECT * FROM " + table + " WHERE WorkspaceID=" + WorkspaceID + " order by Author desc");
    }
}
