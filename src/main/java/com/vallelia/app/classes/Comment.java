/*
 * Keeps task comments in a local SQLite table through DBHelper. Commit and Delete change the row
 * and also record a Protocol entry with the action, local ID and online ID, for later sync.
 * CommitNoProtocol and the list Commit write without such an entry. Queries build their SQL by
 * concatenating the numeric ID into the string.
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

public class Comment implements Serializable {

    public int ID;
    public int OnlineID;
    public int TaskID;
    public String Comment;
    public int UserID;
    public Date Created;
    public String Columns;
    public String Picture;
    public String Name;
    public boolean Insert;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;
    public String Timespan;

    public String commentsRaw;
    public String thumb_raw;
    public int authorUserID;

    public static String table = "tblComments";

    public void Commit(Context context) {

        // Decided before DBHelper.Commit runs, so the action reflects whether the row existed
        // beforehand.
        String action = ID > 0 ? "Update" : "Insert";

        // For an update, the online ID is read from the stored row instead of this object's field.
        // Get expects that row to exist, as it takes the first result.
        int onlineID = 0;
        if (ID > 0) {
            Comment comment = new Comment().Get(context, ID);
            onlineID = comment.OnlineID;
        }

        DBHelper.Commit(context, this);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Comment;
        protocol.OnlineID = onlineID;
        // ReferenceID is read after the commit, so for an insert it is whatever ID holds once
        // DBHelper.Commit returns.
        protocol.ReferenceID = ID;
        protocol.Action = action;
        protocol.Columns = Columns;
        protocol.Commit(context);
    }

    public void CommitNoProtocol(Context context) {

        DBHelper.Commit(context, this);
    }

    /**
     * Imports comments received from the server: each server ID becomes OnlineID, and the raw
     * fields are copied into the stored columns. Each comment is then stored as a new row without
     * a protocol entry, as it already is on the server.
     */
    public void Commit(Context context, int tasklocalid, List<Comment> arrcomment) {

        // The list's objects are modified in place; this instance itself is not used.
        for (int x = 0; x < arrcomment.size(); x++) {
            arrcomment.get(x).Insert = true;
            arrcomment.get(x).OnlineID = arrcomment.get(x).ID;
            // Устанавливаем уникальное значение
            arrcomment.get(x).TaskID = tasklocalid;
            arrcomment.get(x).Comment = arrcomment.get(x).commentsRaw;
            arrcomment.get(x).Picture = arrcomment.get(x).thumb_raw;
            arrcomment.get(x).UserID = arrcomment.get(x).authorUserID;

            // Сохраняем
            arrcomment.get(x).CommitNoProtocol(context);
        }
    }

    public void DeleteAll(Context context) {

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        // Removes every comment row without writing any Protocol entry.
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromWorkspaceID(Context context, int ws_id) {

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        // Deletes the comments of every task in the workspace through a subquery on the task
        // table's WorkspaceID, again without a Protocol entry.
        db.execSQL("delete from " + table + " WHERE TaskID in (SELECT ID FROM " + Task.table + " WHERE WorkspaceID=" + ws_id + ")");
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {

        // The stored row is read before the deletion, because the Protocol entry needs its online
        // ID.
        Comment comment = new Comment().Get(context, ID);

        Protocol protocol = new Protocol();
        protocol.Type = Protocol.ProtocolTypes.Comment;
        protocol.OnlineID = comment.OnlineID;
        protocol.ReferenceID = ID;
        protocol.Action = "Delete";
        protocol.Columns = Columns;
        protocol.Commit(context);

        DBHelper.Delete(context, this);
    }

    public Comment Get(Context context, int id) {

        // Expects a row with this ID, since it takes the first result directly; GetFromOnline
        // returns null instead when nothing matches.
        return DBHelper.ToList(context, Comment.class, "SELECT * FROM " + table + " WHERE ID=" + id).get(0);
    }

    public Comment GetFromOnline(Context context, int id) {

        List<Comment> list = DBHelper.ToList(context, Comment.class, "SELECT * FROM " + table + " WHERE OnlineID=" + id);
        if (list != null && list.size() > 0)
            return list.get(0);

        return null;
    }

    public ArrayList<Comment> GetFromTaskID(Context context, int id) {

        // Newest comments come first, ordered by Created.
        ArrayList<Comment> comments = DBHelper.ToList(context, Comment.class, "SELECT * FROM " + table + " WHERE TaskID=" + id + " order by Created desc");
        return comments;
    }
}
