/*
 * Stores workspace records in a local SQLite table and reads them back. Single-object saves and
 * deletes go through DBHelper. The Commit and Delete variants without NoProtocol also write a
 * Protocol entry of type Workspace. The list overload of Commit imports a whole tree of
 * workspaces, members, notifications, projects, tasks, task assignments, attachments and comments
 * in one transaction, passing each inserted row ID down as the parent key of its children. The Get
 * methods run SELECT queries on the workspace table and map the rows through DBHelper.ToList.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;
import com.vallelia.app.util.Functions;

import java.io.Serializable;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Workspace implements Serializable {
	/**
	 * Table name used by every workspace query here; the child tables are named by the static
	 * table fields of their own classes.
	 */
	public static String table = "tblWorkspaces";
	/**
	 * Local row ID; zero means not yet stored, which makes Commit log an Insert and create a new
	 * Hash.
	 */
	public int ID;
    /**
     * Copied into Protocol entries; Delete reads it from the stored row rather than from this
     * object.
     */
    public int OnlineID;
    public String Headline;
    public int UserID;
    public int Members;
    public int CountTasks;
    public int PortalID;
    /**
     * Generated by Functions.createHash when a workspace with ID 0 is committed; the bulk import
     * writes an empty string when it is null.
     */
    public String Hash;
    
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;
    
    public boolean Insert;
    public boolean Author;
    /**
     * Passed unchanged into each Protocol entry this class writes.
     */
    public String Columns;
    
    public Date created;
    
    /**
     * The bulk import calls size() on Users, Notification and Projects without a null check, so
     * each workspace passed to it needs all three lists set, even if empty.
     */
    public List<User> Users;
    public List<Notifications> Notification;
    public List<Project> Projects;
    
    /**
     * Action is chosen before DBHelper.Commit runs: an ID above zero gives Update, anything else
     * Insert, while the hash is set only for an ID of exactly zero. ReferenceID is read after the
     * commit, so it carries whatever ID the object holds at that point.
     */
    public void Commit(Context context)
    {
    	String Action = this.ID > 0 ? "Update" : "Insert";
    	
    	//Neuen Hash setzen
    	if (this.ID == 0)
    		this.Hash = Functions.createHash();
    	
    	DBHelper.Commit(context, this);
    	
    	//Protokoll speichern
		Protocol p = new Protocol(); 
		p.Type = Protocol.ProtocolTypes.Workspace;
		p.OnlineID = this.OnlineID; 
		p.ReferenceID = this.ID;
		p.Action = Action;
		p.Columns = Columns;
		p.Commit(context);
    }
    
    /**
     * Same store step as Commit, but it writes no Protocol entry and leaves Hash untouched.
     */
    public void CommitNoProtocol(Context context)
    {
    	DBHelper.Commit(context, this);
    }
    
    /**
     * Imports the given workspaces as new rows; this instance's own fields are not used. Each
     * statement is compiled once and reused, and clearBindings after every execution resets its
     * parameters so values from one row do not carry into the next.
     */
    public void Commit(Context context, ArrayList<Workspace> workspaces)
    {
    	SQLiteDatabase db;
	    // Adds the Date column to tblTasks when the one-row probe query does not report it,
	    // because the task insert below names that column. Any exception here is swallowed and the
	    // import continues.
	    try{
		    	DBHandler.initializeInstance(context);
		        db = DBHandler.getInstance().openDatabase();

		        Cursor cur = null;
		        cur = db.rawQuery("SELECT * FROM tblTasks LIMIT 1", null);
		        
		        if (cur.getColumnIndex("Date") == -1)
		        {
		        	db.execSQL("ALTER TABLE tblTasks ADD COLUMN Date DATETIME DEFAULT NULL;");	        	
		        }
		        
		        if (cur != null)
		            cur.close();
		        
		        DBHandler.getInstance().closeDatabase(); 
		} catch (Exception e){
			
		}
    	
	    DBHandler.initializeInstance(context);
        db = DBHandler.getInstance().openDatabase();
        
        // Everything from here to the end is one transaction, so a failure in any insert discards
        // the rows already written in this call.
        db.beginTransaction();
        try {

        //WORKSPACE
    	String sql = "INSERT INTO " + table + "(OnlineID, UserID, Headline, Hash) VALUES(?,?,?,?)";
    	SQLiteStatement statement = db.compileStatement(sql);
    	
        //PROJECT
        String sql2 = "INSERT INTO " + Project.table + "(OnlineID, WorkspaceID, UserID, Headline, Description, Hash) VALUES(?,?,?,?,?,?)";
    	SQLiteStatement statement2 = db.compileStatement(sql2);
    	
        //TASKS
        String sql3 = "INSERT INTO " + Task.table + "(OnlineID, WorkspaceID, ProjectID, UserID, Status, Priority, " +
        		"AssignedUserID, AssignedProfilePicture, Headline, Description, completedate, Sort, Date, ReminderDate, RecurringAlarm, " +
        		"SelectedReminder, SelectedRepetition, Hash) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    	SQLiteStatement statement3 = db.compileStatement(sql3);
    	
    	//ASSIGNED 
        String sql4 = "UPDATE " + Task.table + " set AssignedUserID=?, AssignedProfilePicture=? WHERE ID=?";
    	SQLiteStatement statement4 = db.compileStatement(sql4);
    	
    	//ASSIGNED
        String sql5 = "INSERT INTO " + TaskAssignedUsers.table + "(OnlineID, UserID, TaskID, ByUserID) VALUES(?,?,?,?)";
    	SQLiteStatement statement5 = db.compileStatement(sql5);
    	
    	//USERS
    	String sql6 = "INSERT INTO " + User.table + "(OnlineID, WorkspaceID, UserID, Author, Name, ProfilePicture) VALUES(?,?,?,?,?,?)";
    	SQLiteStatement statement6 = db.compileStatement(sql6);
    	
    	//NOTIFICATIONS
    	String sql7 = "INSERT INTO " + Notifications.table + "(OnlineID, WorkspaceID, Workspace, NotificationStatus) VALUES(?,?,?,?)";
    	SQLiteStatement statement7 = db.compileStatement(sql7);
    	
    	//ATTACHMENTS
    	String sql8 = "INSERT INTO " + TaskAttachment.table + "(OnlineID, TaskID, UserID, Hash, URL, URL_Thumb, Name) VALUES(?,?,?,?,?,?,?)";
    	SQLiteStatement statement8 = db.compileStatement(sql8);
    	
    	//COMMENTS
    	String sql9 = "INSERT INTO " + Comment.table + "(OnlineID, TaskID, UserID, Comment, Picture, Name, Created) VALUES(?,?,?,?,?,?,?)";
    	SQLiteStatement statement9 = db.compileStatement(sql9);
    	
    	// One formatter and one Calendar with a fixed English locale are reused for every date
    	// below, turning each date into yyyy-MM-dd HH:mm:ss text.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en", "EN"));
    	java.util.Calendar c = Calendar.getInstance(new Locale("en", "EN")); 
    	
    	// A null list imports nothing but still commits an empty transaction.
    	if (workspaces != null)
    	{
	    	for (int i = 0; i < workspaces.size(); i++)
	    	{
	    		Workspace workspace = workspaces.get(i);
	    		
	    		// The workspace's ID value goes into the OnlineID column; the new local ID comes
	    		// from executeInsert.
	    		statement.bindLong(1, workspace.ID);
	    		statement.bindLong(2, workspace.UserID);
	    		statement.bindString(3, workspace.Headline);
	    		statement.bindString(4, workspace.Hash == null ? "" : workspace.Hash);
	    		
	      		// The new row ID becomes the WorkspaceID of this workspace's users, notifications,
	      		// projects and tasks.
	      		long WorkspaceID = statement.executeInsert();
	      		statement.clearBindings();
	      		
	      		for (int i1 = 0; i1 < workspace.Users.size(); i1++)
	        	{
	      			User user = workspace.Users.get(i1);
	      			
	      			statement6.bindLong(1, user.ID);
	      			statement6.bindLong(2, WorkspaceID);
	      			statement6.bindLong(3, user.UserID);
	      			// Author is stored as 1 for true and 0 for false.
	      			statement6.bindLong(4, (user.Author == true ? 1:0) );
	      			statement6.bindString(5, user.Name);
	      			statement6.bindString(6, user.ProfilePicture);
	      			
	      			statement6.executeInsert();
	      			statement6.clearBindings();
	        	}
	    		
	    		for (int i3 = 0; i3 < workspace.Notification.size(); i3++)
	        	{
	    			Notifications notification = workspace.Notification.get(i3);
	    			
	    			// The notification's WorkspaceID fills the OnlineID column, while the
	    			// WorkspaceID column takes the new local workspace row.
	    			statement7.bindLong(1, notification.WorkspaceID);
	    			statement7.bindLong(2, WorkspaceID);
	    			statement7.bindString(3, notification.Workspace);
	    			statement7.bindLong(4, notification.NotificationStatus);
	    			
	    			statement7.executeInsert();
	    			statement7.clearBindings();
	        	}
	    		
	    		for (int i2 = 0; i2 < workspace.Projects.size(); i2++)
	        	{
	    			Project project = workspace.Projects.get(i2);
	    			
	    			statement2.bindLong(1, project.ID);
	    			statement2.bindLong(2, WorkspaceID);
	    			statement2.bindLong(3, project.UserID);
	    			statement2.bindString(4, project.Headline);
	    			statement2.bindString(5, project.Description);
	    			statement2.bindString(6, project.Hash == null ? "" : project.Hash);
	    			
	    			// The new project row ID becomes ProjectID for each of its tasks.
	    			long ProjectID = statement2.executeInsert();
	    			long TaskID = 0;
	    			statement2.clearBindings();
	    			
	    			for (int i3 = 0; i3 < project.Tasks.size(); i3++)
	    			{
	    				Task task = project.Tasks.get(i3);
	    				
	    				String completedate = "";
	    				String date = "";
	    				
	    				// Calendar.setTime throws on a null date, and the empty catch then leaves
	    				// the text empty, so a task without a completion date stores an empty
	    				// string.
	    				try
	    				{
	    					 c.setTime(task.completedate);
	    					 completedate = formatter.format(c.getTime());
	    				}
	    				catch (Exception ex) { }
	    				
	    				try
	    				{
	    					 c.setTime(task.Date);
	    					 date = formatter.format(c.getTime());
	    				}
	    				catch (Exception ex) { }
	    				
	    				String Hash = task.Hash == null ? "" : task.Hash;
	    				// The assignment columns are first inserted as 0 and empty, then filled by
	    				// the UPDATE below when the task has users.
	    				int AssignedUserID = 0;
	    				String AssignedProfilePicture = "";
	    				
	    				statement3.bindLong(1, task.ID);
	    				statement3.bindLong(2, WorkspaceID);
	    				statement3.bindLong(3, ProjectID);
	    				statement3.bindLong(4, task.UserID);
	    				statement3.bindLong(5, task.Status);
	    				statement3.bindLong(6, task.Priority);
	    				statement3.bindLong(7, AssignedUserID);
	    				statement3.bindString(8, AssignedProfilePicture);
	    				statement3.bindString(9, task.Headline);
	    				statement3.bindString(10, task.Description);
	    				statement3.bindString(11, completedate);
	    				// Sort is the task's position in the project's list, so the third task
	    				// gets 2.
	    				statement3.bindLong(12, i3);
	    				statement3.bindString(13, date);
	    				// Only the first reminder is stored. Without one, parameters 14 to 17 are
	    				// left unbound and, after the previous clearBindings, insert as NULL.
	    				if (task.Reminder != null && task.Reminder.size() > 0)
	    				{
	    					UserTaskReminder userTaskReminder = task.Reminder.get(0);
	    					
	    					String ReminderDate = "";
	    					
	    					try
		    				{
		    					 c.setTime(userTaskReminder.ReminderDate);
		    					 ReminderDate = formatter.format(c.getTime());
		    				}
		    				catch (Exception ex) { }
	    					
	    					// The decoded repetition text is written back onto the reminder
	    					// object, so the caller's data changes as well as the stored value.
	    					userTaskReminder.ReminderRepetition = URLDecoder.decode(userTaskReminder.ReminderRepetition);
	    					
	    					statement3.bindString(14, ReminderDate);
	    					statement3.bindString(15, userTaskReminder.ReminderRepetition);
	    					statement3.bindLong(16, userTaskReminder.SelectedReminder);
	    					statement3.bindLong(17, userTaskReminder.SelectedReminderRepetition);
	    				}
	    				statement3.bindString(18, Hash);
	    				
	    				// TaskID links the assignment, attachments and comments below to this task
	    				// row.
	    				TaskID = statement3.executeInsert();
	    				statement3.clearBindings();
	    				
	    				// Only the first user is treated as assigned: one TaskAssignedUsers row is
	    				// inserted, and the task row is updated with that user's ID and picture.
	    				if (task.Users != null && task.Users.size() > 0)
		    			{
		    				User user = task.Users.get(0);
		    				
		    				statement5.bindLong(1, user.ID);
		    				statement5.bindLong(2, user.UserID);
		    				statement5.bindLong(3, TaskID);
		    				statement5.bindLong(4, user.ByUserID);
		    				
		    				statement5.executeInsert();
		    				statement5.clearBindings();
		    				
		    				statement4.bindLong(1, user.UserID);
		    				statement4.bindString(2, user.ProfilePicture);
		    				statement4.bindLong(3, TaskID);
		    				
		    				statement4.execute();
		    				statement4.clearBindings();
		    			}
	    				
	    				// Each attachment's file and thumbnail names are prefixed with the same
	    				// fixed base address to form full URLs.
	    				if (task.attachments != null && task.attachments.size() > 0)
	    				{
			    			for (int i4 = 0; i4 < task.attachments.size(); i4++)
			    			{
			    				TaskAttachment attachment = task.attachments.get(i4);
			    				
			    				statement8.bindLong(1, attachment.ID);
			    				statement8.bindLong(2, TaskID);
			    				statement8.bindLong(3, attachment.UserID);
			    				statement8.bindString(4, attachment.Hash);
			    				statement8.bindString(5, "https://images.example/files/project/" + attachment.File);
			    				statement8.bindString(6, "https://images.example/files/project/" + attachment.Thumb);
			    				statement8.bindString(7, attachment.Name);
			    				
			    				statement8.executeInsert();
			    				statement8.clearBindings();
			    			}
	    				}
	    				
	    				if (task.comments != null && task.comments.size() > 0)
	    				{
			    			for (int i5 = 0; i5 < task.comments.size(); i5++)
			    			{
			    				Comment comment = task.comments.get(i5);
			    				
			    				// Created is formatted like the task dates and stays empty when
			    				// the comment has no date.
			    				String Created = "";
			    				
			    				try
			    				{
			    					 c.setTime(comment.Created);
			    					 Created = formatter.format(c.getTime());
			    				}
			    				catch (Exception ex) { }
			    				
			    				statement9.bindLong(1, comment.ID);
			    				statement9.bindLong(2, TaskID);
			    				statement9.bindLong(3, comment.authorUserID);
			    				statement9.bindString(4, comment.commentsRaw);
			    				statement9.bindString(5, comment.thumb_raw);
			    				// A null Name is stored as an empty string.
			    				statement9.bindString(6, comment.Name == null ? "" : comment.Name);
			    				statement9.bindString(7, Created);
			    				
			    				statement9.executeInsert();
			    				statement9.clearBindings();
			    			}
	    				}
	    				
			    	}
	    		}
	    	}
    	}
    	
    	// The transaction is only marked successful here. An exception earlier in the import
    	// leaves it unmarked, so it is rolled back when it ends.
    	db.setTransactionSuccessful();
        } finally {
    	// Runs even after an exception, so the transaction is ended and the shared handle opened
    	// above is released through DBHandler.
    	db.endTransaction();
    	DBHandler.getInstance().closeDatabase(); 
        }
    }
    
    /**
     * Empties the workspace table only: no Protocol entry is written, and rows in the child tables
     * are left in place.
     */
    public void DeleteAll(Context context){
		
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from "+ table);
        DBHandler.getInstance().closeDatabase(); 
	}
    
    /**
     * The stored row is loaded first because the Protocol entry needs its OnlineID, which must be
     * read before DBHelper.Delete removes the row. The entry's ReferenceID and Columns come from
     * this object.
     */
    public void Delete(Context context)
    {
    	Workspace workspace = new Workspace().GetWorkspace(context, this.ID);
    	
    	//Protokoll speichern
		Protocol p = new Protocol(); 
		p.Type = Protocol.ProtocolTypes.Workspace;
		p.OnlineID = workspace.OnlineID;
		p.ReferenceID = this.ID;
		p.Action = "Delete";
		p.Columns = Columns;
		p.Commit(context);
		
    	DBHelper.Delete(context, this);
    }
    
    public void DeleteNoProtocol(Context context)
    {
    	DBHelper.Delete(context, this);
    }
    
    /**
     * Returns every stored workspace, mapped by DBHelper.ToList.
     */
    public ArrayList<Workspace> Get(Context context)
    {
    	return DBHelper.ToList(context, Workspace.class, "SELECT * FROM " + Workspace.table);
    }
    
    /**
     * Matches on OnlineID, not the local ID, and returns the first match, or null when ToList
     * gives null or no rows.
     */
    public Workspace Get(Context context, int OnlineWorkspaceID)
    {
    	List<Workspace> w = DBHelper.ToList(context, Workspace.class, "SELECT * FROM " + Workspace.table + " WHERE OnlineID=" + OnlineWorkspaceID);
    	if (w != null && w.size() > 0) return w.get(0);
    	else return null;
    }
    
    /**
     * Matches on the local ID and returns null when ToList gives null or no rows.
     */
    public Workspace GetWorkspace(Context context, int WorkspaceID)
    {
    	ArrayList<Workspace> w = DBHelper.ToList(context, Workspace.class, "SELECT * FROM " + Workspace.table + " WHERE ID=" + WorkspaceID);
    	if (w != null && w.size() > 0) return w.get(0);
    	else return null;
    }
}
