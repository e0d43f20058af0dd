/*
 * Keeps a local queue of pending changes in tblProtocol, one row per change to an entity, until
 * they are read back through Get. Entity classes fill in Type, Action and IDs and call Commit,
 * which stamps the user and a numeric TypeID and then either writes the entry or discards it. The
 * enum is stored as a number through GetTypeID and restored in Get through GetType, so the two
 * mappings must stay aligned. The other methods change queued rows in bulk: they fill in online
 * IDs, restamp creation times or clear the queue.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Protocol {
    public static String table = "tblProtocol";

    /**
     * Declaration order matches the numbers 1 to 10 used by GetTypeID and GetType; a new constant
     * needs an entry in both.
     */
    public enum ProtocolTypes {
        Task,
        Project,
        Workspace,
        Notification,
        Invitation,
        Comment,
        TaskAssignedUser,
        UserProfile,
        TaskAttachment,
        WorkspaceToUser;
    }

    public Protocol() {
        // Every new entry starts with StartBackgroundService set to true.
        this.StartBackgroundService = true;
    }

    public int ID;
    public ProtocolTypes Type;
    public int WorkspaceID;
    public int OnlineID;
    public int ReferenceID;
    /**
     * Numeric form of Type, set by Commit; the queries filter on this column.
     */
    public int TypeID;
    public int UserID;
    public String Action;
    public String Columns;
    public Date Created;

    public boolean Insert;
    public boolean StartBackgroundService;

    /**
     * Action and Type must be non-null because both are dereferenced. Nothing is written or
     * removed when no UserProfile exists.
     */
    public void Commit(Context activity) {
        try {
            // Runs before every protocol write; an IOException here skips only the backup, and the
            // entry is still written.
            DBHandler.exportDatabase(false, activity);
        } catch (IOException e) {
            e.printStackTrace();
        }
        UserProfile userProfile = new UserProfile().Get(activity);
        if (userProfile != null) {
            UserID = userProfile.UserID;
            TypeID = GetTypeID(this.Type);
            // Every action other than Delete is written; a Delete is written only for an entity
            // that already has an OnlineID.
            if ((OnlineID > 0 && Action.equals("Delete"))
                    || !(Action.equals("Delete"))) {

                // A time supplied by the caller is kept; otherwise the entry gets the current
                // time.
                if (Created == null) {
                    Created = new Date();
                }
                DBHelper.Commit(activity, this);
            }
            // A Delete for an entity with no OnlineID removes every queued entry with that
            // ReferenceID and TypeID, so an item created and deleted locally leaves nothing
            // queued.
            if (Action.equals("Delete") && OnlineID == 0) {
                DeleteFromReferenceID(activity, ReferenceID, TypeID);
            }
        }
    }

    public void Delete(Context context) {
        DBHelper.Delete(context, this);
    }

    /**
     * Sets OnlineID on one entity's queued entries that still hold 0 and leaves entries that
     * already carry an online ID untouched.
     */
    public void UpdateOnlineIDs(Context context, ProtocolTypes protocolType, int OnlineID, int ReferenceID) {
        int typeID = GetTypeID(protocolType);
        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("UPDATE "+ table + " set OnlineID="+OnlineID+" WHERE OnlineID=0 AND ReferenceID="+ReferenceID+" AND TypeID="+typeID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Rewrites Created on every entry of the given type to one hour after now, as yyyy-MM-dd
     * HH:mm:ss in the default locale; at 14:20 the value becomes 15:20. Get orders by Created, so
     * this moves where these entries fall in that order.
     */
    public void Update(Context context, ProtocolTypes protocolType) {
        int typeID = GetTypeID(protocolType);

        String format="yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 1);

        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("UPDATE "+ table + " set Created='"+sdf.format(cal.getTime())+"' WHERE TypeID="+typeID);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void DeleteFromReferenceID (Context context, int ReferenceID, int TypeID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("delete from " + table  + " WHERE ReferenceID="+ReferenceID+" AND TypeID="+TypeID);
        DBHandler.getInstance().closeDatabase();
    }

    public ArrayList<Protocol> Get(Context context) {
        // TypeID > 0 skips rows whose type had no number. Type is rebuilt from TypeID because only
        // the number is stored.
        ArrayList<Protocol> list = DBHelper.ToList(context, Protocol.class, "SELECT * FROM " + table + " WHERE TypeID > 0 " + "order by Created");
        for (int x = 0; x < list.size(); x++) {
            list.get(x).Type = GetType(list.get(x).TypeID);
        }
        return list;
    }

    private ProtocolTypes GetType(int ID) {
        // Numbers outside 1 to 10 map to null.
        return ID == 1 ? ProtocolTypes.Task :
                        ID == 2 ? ProtocolTypes.Project :
                                ID == 3 ? ProtocolTypes.Workspace :
                                        ID == 4 ? ProtocolTypes.Notification :
                                                ID == 5 ? ProtocolTypes.Invitation :
                                                        ID == 6 ? ProtocolTypes.Comment :
                                                                ID == 7 ? ProtocolTypes.TaskAssignedUser :
                                                                        ID == 8 ? ProtocolTypes.UserProfile :
                                                                                ID == 9 ? ProtocolTypes.TaskAttachment :
                                                                                        ID == 10 ? ProtocolTypes.WorkspaceToUser : null;
    }

    private int GetTypeID(ProtocolTypes Type) {
        // Returns 0 for an unmapped type, and Get filters those rows out.
        return Type.equals(ProtocolTypes.Task) ? 1 :
                Type.equals(ProtocolTypes.Project) ? 2 :
                        Type.equals(ProtocolTypes.Workspace) ? 3 :
                                Type.equals(ProtocolTypes.Notification) ? 4 :
                                        Type.equals(ProtocolTypes.Invitation) ? 5 :
                                                Type.equals(ProtocolTypes.Comment) ? 6 :
                                                        Type.equals(ProtocolTypes.TaskAssignedUser) ? 7 :
                                                                Type.equals(ProtocolTypes.UserProfile) ? 8 :
                                                                        Type.equals(ProtocolTypes.TaskAttachment) ? 9 :
                                                                                Type.equals(ProtocolTypes.WorkspaceToUser) ? 10 : 0;
    }
}
