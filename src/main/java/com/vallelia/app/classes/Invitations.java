/*
 * Local invitation row stored through DBHelper. Commit writes it and then logs an Insert or Update
 * Protocol entry that carries this object's OnlineID. Delete and DeleteAll remove rows without any
 * Protocol entry.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;

import java.util.Date;

public class Invitations {

	public int ID;
	public int OnlineID;
	public int WorkspaceID;
	public Date created;
	public String EMail;
	public String Hash;
	public static String table = "tblInvitations";
	public int Synchronized_Insert;
	public int Synchronized_Update;
	public int Synchronized_Delete;
	public String Columns;
	public boolean Insert;

	public void Commit(Context context) {
		// Decided before the commit, so it reflects whether ID was set beforehand.
		String action = ID > 0 ? "Update" : "Insert";

		DBHelper.Commit(context, this);

		Protocol protocol = new Protocol();
		protocol.Type = Protocol.ProtocolTypes.Invitation;
		protocol.OnlineID = OnlineID;
		protocol.ReferenceID = ID;
		protocol.Action = action;
		protocol.Columns = Columns;
		protocol.Commit(context);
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

	public Invitations Get(Context context, int id) {
		// Takes the first result, so a row with this ID must exist.
		return DBHelper.ToList(context, Invitations.class, "SELECT * FROM "
				+ table + " WHERE ID=" + id).get(0);
	}
}
