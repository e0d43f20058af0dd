/*
 * Keeps a single profile row in the local SQLite store. Get reads the first row of the table, and
 * Commit stores the object and writes a Protocol entry of type UserProfile, while
 * CommitNoProtocol, Delete and DeleteAll touch only local rows.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;

import java.util.ArrayList;

public class UserProfile {

    public int ID, UserID, OnlineID;
    public String Fullname, EMail, Picture;

    public boolean Insert;
    public String Columns;

    public static String table = "tblUserProfile";

    public void Commit(Context context) {
        String Action;
        // The action is chosen from ID before the commit, so a profile never stored has ID 0 and
        // is reported as Insert.
        if (ID > 0) {
            Action = "Update";
        } else {
            Action = "Insert";
        }
        DBHelper.Commit(context, this);

        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.UserProfile;
        p.OnlineID = this.OnlineID;
        p.ReferenceID = this.ID;
        p.Action = Action;
        p.Columns = Columns;
        p.Commit(context);
    }

    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }


    public void Delete(Context context) {
        DBHelper.Delete(context, this);
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Returns the stored profile; without one, a new profile holding only the picture path.
     */
    public UserProfile Get(Context context) {
        // With no WHERE clause, the whole table is read and only its first row is used.
        ArrayList<UserProfile> list = DBHelper.ToList(context, UserProfile.class, "SELECT * FROM " + table);
        if (list.size() > 0) {
            return list.get(0);
        }
        UserProfile x = new UserProfile();
        x.Picture = "/Global/";
        return x;
    }

}
