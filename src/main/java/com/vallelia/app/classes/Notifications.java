/*
 * Local per-workspace notification status rows, written through DBHelper. Commit logs an Insert or
 * Update Protocol entry after writing. CommitNoProtocol and the list Commit write without one, the
 * latter importing rows received from the server. Deletes and updates select rows by WorkspaceID,
 * with SQL built by concatenation.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;

import java.util.ArrayList;

public class Notifications {

	public int ID;
	public int OnlineID;
	public String Workspace;
	public int WorkspaceID;
	public int NotificationStatus;
	public static String table = "tblNotifications";
	public int Synchronized_Insert;
	public int Synchronized_Update;
	public int Synchronized_Delete;
	public String Columns;
	public boolean Insert;

	public void Commit(Context context) {
		
		String action = ID > 0 ? "Update" : "Insert";

		DBHelper.Commit(context, this);

		Protocol protocol = new Protocol();
		protocol.Type = Protocol.ProtocolTypes.Notification;
		protocol.OnlineID = OnlineID;
		protocol.ReferenceID = ID;
		protocol.Action = action;
		protocol.Columns = Columns;
		protocol.Commit(context);
	}

	public void CommitNoProtocol(Context context) {

		DBHelper.Commit(context, this);
	}

	public void Commit(Context context, ArrayList<Notifications> status) {

		// A null list is ignored, and an empty one writes nothing.
		if(status != null) {
			for (int x = 0; x < status.size(); x++) {
				status.get(x).Insert = true;
				// OnlineID copies WorkspaceID for each imported row, and Synchronized_Insert is
				// set before the write.
				status.get(x).OnlineID = status.get(x).WorkspaceID;
				// Явно пометим, что в онлайн базе это существует
				status.get(x).Synchronized_Insert = 1;
				DBHelper.Commit(context, status.get(x));
			}
		}
	}

	public void DeleteAll(Context context) {
		DBHandler.initializeInstance(context);
		SQLiteDatabase db = DBHandler.getInstance().openDatabase();
		db.execSQL("delete from " + table);
		DBHandler.getInstance().closeDatabase();
	}

	public void Delete(Context context, int id) {

		DBHandler.initializeInstance(context);
		SQLiteDatabase db = DBHandler.getInstance().openDatabase();
		// Removes every status row of the given workspace.
		db.execSQL("DELETE FROM " + Notifications.table + " WHERE WorkspaceID="+id);
		DBHandler.getInstance().closeDatabase();
	}

	/**
	 * Takes no ID and empties the whole table, just like DeleteAll.
	 */
	public void Delete(Context context) {

		DBHandler.initializeInstance(context);
		SQLiteDatabase db = DBHandler.getInstance().openDatabase();
		db.execSQL("delete from " + table);
		DBHandler.getInstance().closeDatabase();
	}

	public void Update(Context context, int workspace_id, int online_workspace_id) {

		DBHandler.initializeInstance(context);
		SQLiteDatabase db = DBHandler.getInstance().openDatabase();
		// Rewrites rows still carrying the online workspace ID to the local one; the first
		// argument is the new value.
		db.execSQL("UPDATE " + table + " set WorkspaceID="+workspace_id+" WHERE WorkspaceID=" + online_workspace_id);
		DBHandler.getInstance().closeDatabase();
	}

	public ArrayList<Notifications> Get(Context context, int id) {

		// Returns every row for the workspace, not a single one.
		return DBHelper.ToList(context, Notifications.class, "SELECT * FROM " + table + " WHERE WorkspaceID=" + id);
	}

	public Notifications GetNotification(Context context, int id) {

		// Takes the first result, so a row with this ID must exist.
		return DBHelper.ToList(context, Notifications.class, "SELECT * FROM "
				+ table + " WHERE ID=" + id).get(0);
	}
}
