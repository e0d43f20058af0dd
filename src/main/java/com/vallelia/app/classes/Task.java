/*
 * Holds one task row and the local SQLite access for it: each instance is both the record and the
 * object used to load, save, count and delete rows in the tasks table. Saves go through
 * DBHelper.Commit. User-driven saves and deletes also write a Protocol entry with the local ID,
 * the stored online ID and an action, while batches received from the server use the no-protocol
 * path. List queries take their ORDER BY from a Sort and fall back to the project's previously
 * saved sort when the chosen one would not separate the tasks. The static update methods fill
 * display fields after loading, and each method that queries through DBHandler initializes it,
 * opens the database and closes it before returning.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.vallelia.app.R;
import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Hind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Task implements Serializable {
    //General
    public int ID;
    /**
     * Online ID of the task; 0 for a new task. Commit copies it from the stored row, and the batch
     * Commit sets it to the ID each incoming task carries.
     */
    public int OnlineID;
    public int WorkspaceID;
    public int ProjectID;

    /**
     * Sync markers; the batch Commit sets Synchronized_Insert to 1 on incoming tasks and on their
     * assignment rows.
     */
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;

    /**
     * completedate is the key of GetComplete's default order, and created breaks ties in the
     * default orderings of the other lists.
     */
    public Date created;
    public Date completedate;
    public int UserID;
    public boolean Insert;

    public int Sort_2;
    public int My;

    /**
     * Table name used by every query in this class; the joins reach the comment, attachment and
     * assignment tables through their own static table fields.
     */
    public static String table = "tblTasks";
    /**
     * Passed unchanged into each Protocol entry this class writes, next to the action and the IDs.
     */
    public String Columns;
    /**
     * Set by Commit only when the task has no local ID yet, so an existing task keeps the hash it
     * was created with.
     */
    public String Hash;

    //Specific
    public String Headline;
    public String Description;
    public Date Date;
    public Date startdate;
    public Date enddate;
    public double Duration;
    /**
     * update handles the values 2, 1, 0 and -1, from critical down to low; the priority counts
     * group by this value and the default orders sort it descending.
     */
    public int Priority;
    public String PriorityName;
    /**
     * Every query below treats 0 as open and 1 as completed, and update strikes the headline
     * through only for 1.
     */
    public int Status;
    public List<UserTaskReminder> Reminder;
    public Date ReminderDate;
    public String RecurringAlarm;
    public int SelectedReminder;
    public int SelectedRepetition;
    public int AssignedUserID;
    public String AssignedProfilePicture;
    public List<User> Users;
    public List<TaskAttachment> attachments;
    public List<Comment> comments;
    /**
     * Filled only by the queries that join comment and attachment counts (GetMy, GetComplete,
     * GetIncomplete); other loads leave them at their defaults.
     */
    public int CountComments;
    public int CountAttachments;
    public int PaintFlag; //Used when Task is completed, to make the headline have a strikethrough.
    /**
     * These fields and PriorityName are derived from Priority by the static update methods, so
     * call update after loading before using them.
     */
    public int PriorityColor;
    public int PriorityStyle;
    public int PriorityDrawable;
    public TextView_Hind Priority_TextView;
    public boolean Checked;

    public Customer Customer;
    public String CustomerName;
    public Project Project;
    public String ProjectName;

    /**
     * Fills the display fields from Priority and Status. Priority 2 gives the critical name,
     * drawable, style and a color resolved through ContextCompat, 1 gives high, 0 normal and -1
     * low; for any other value the name stays empty and the low style and drawable are kept. A
     * null task is ignored.
     */
    public static void update(Context context, Task task)
    {
        if(task!=null)
        {
            int priorityColor = R.color.normal;
            String priorityName = "";
            int priorityStyle = R.style.priority_low;
            int priorityDrawable = R.drawable.border_radius_low;
            if(task.Priority==2)
            {
                priorityName=context.getString(R.string.priority_critical);
                priorityDrawable=R.drawable.border_radius_critical;
                priorityStyle=R.style.priority_critical;
                priorityColor= ContextCompat.getColor(context, R.color.critical);
            }
            else if(task.Priority==1)
            {
                priorityName=context.getString(R.string.priority_high);
                priorityDrawable=R.drawable.border_radius_high;
                priorityStyle=R.style.priority_high;
                priorityColor= ContextCompat.getColor(context, R.color.high);
            }
            else if(task.Priority==0)
            {
                priorityName=context.getString(R.string.priority_normal);
                priorityDrawable=R.drawable.border_radius_normal;
                priorityStyle=R.style.priority_normal;
                priorityColor= ContextCompat.getColor(context, R.color.normal);
            }
            else if(task.Priority==-1)
            {
                priorityName=context.getString(R.string.priority_low);
                priorityDrawable=R.drawable.border_radius_low;
                priorityStyle=R.style.priority_low;
                priorityColor= ContextCompat.getColor(context, R.color.low);
            }
            // A Status other than 1 leaves PaintFlag as it was, because this method only sets the
            // flag and never clears it.
            if(task.Status==1) task.PaintFlag= Paint.STRIKE_THRU_TEXT_FLAG;
            task.PriorityColor=priorityColor;
            task.PriorityName=priorityName;
            task.PriorityStyle=priorityStyle;
            task.PriorityDrawable=priorityDrawable;
        }
    }

    /**
     * Applies the single-task update to each element in list order; a null list does nothing, and
     * null elements are skipped by that method.
     */
    public static void update(Context context, List<Task> tasks)
    {
        if(tasks!=null)
        {
            for(int i=0; i<tasks.size(); i++)
            {
                Task task = tasks.get(i);
                update(context, task);
            }
        }
    }

    /**
     * Saves this task and records the change in a Protocol entry. Action is decided before the
     * save, from whether a local ID exists, so a new task is logged as Insert even if the save
     * assigns it an ID.
     */
    public void Commit(Context context)
    {
        String Action = ID>0?"Update":"Insert";
        int OnlineID = 0;

        if(ID>0)
        {
            // For an update, the online ID comes from the stored row and not from this object, and
            // it is copied back onto this object so the save keeps it.
            Task task = new com.vallelia.app.classes.Task().GetTask(context, ID);
            OnlineID=task.OnlineID;
            this.OnlineID=OnlineID;
        }
        else
        {
            // Only a new task gets a fresh hash; its online ID stays 0, so the protocol entry
            // carries 0.
            this.Hash = Functions.createHash();
        }

        // Runs after the online ID and the hash are set on this object, so the save stores both.
        DBHelper.Commit(context, this);

        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.Task;
        p.OnlineID=OnlineID;
        // Read after DBHelper.Commit, so the entry takes whatever ID this object holds once the
        // row is saved.
        p.ReferenceID=ID;
        p.Action=Action;
        p.Columns=this.Columns;
        p.Commit(context);
    }
    /**
     * Writes the row without a Protocol entry; the batch Commit below uses it for the assignee
     * update of incoming tasks.
     */
    public void CommitNoProtocol(Context context)
    {
        DBHelper.Commit(context, this);
    }
    private String GetChangedColumns(Task oldTask, Task newTask)
    {
        return "all";
    }

    /**
     * Stores a batch of tasks received for a workspace. Each task is saved with Insert set and
     * marked as synchronized. Its existing assignments are replaced by one built from its first
     * user, and its attachments and comments are saved under its ID.
     */
    public void Commit(Context context, int WorkspaceID, int ProjectID, List<Task> Tasks)
    {
        if(Tasks!=null)
        {
            for(int i=0; i<Tasks.size(); i++)
            {
                Tasks.get(i).Insert=true;
                Tasks.get(i).Synchronized_Insert=1;
                Tasks.get(i).WorkspaceID=WorkspaceID;
                // The incoming ID is kept as OnlineID, and the same value stays in ID, so the row
                // and its assignment, attachment and comment rows all use it.
                Tasks.get(i).OnlineID=Tasks.get(i).ID;
                DBHelper.Commit(context, Tasks.get(i));

                (new TaskAssignedUsers()).DeleteFromTask(context, Tasks.get(i).ID);

                // Earlier assignments of the task were deleted just before this check, so only the
                // first user becomes the assignee and further users are not stored. A task without
                // users ends with no assignment row.
                if(Tasks.get(i).Users!=null && Tasks.get(i).Users.size()>0)
                {
                    // u.ID goes into the assignment's OnlineID and u.UserID into its UserID;
                    // ByUserID and Created are copied as they are.
                    User u = Tasks.get(i).Users.get(0);

                    TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();
                    taskAssignedUsers.TaskID=Tasks.get(i).ID;
                    taskAssignedUsers.OnlineID=u.ID;
                    taskAssignedUsers.UserID=u.UserID;
                    taskAssignedUsers.Insert = true;
                    taskAssignedUsers.ByUserID=u.ByUserID;
                    taskAssignedUsers.Synchronized_Insert=1;
                    taskAssignedUsers.created=u.Created;
                    taskAssignedUsers.CommitNoProtocol(context);

                    // Insert is cleared before the second commit so the assignee fields are saved
                    // as an update of the row just written. Like the first, it writes no protocol
                    // entry, as the task already is on the server.
                    Tasks.get(i).Insert=false;
                    Tasks.get(i).AssignedUserID=u.UserID;
                    Tasks.get(i).AssignedProfilePicture=u.ProfilePicture;
                    Tasks.get(i).CommitNoProtocol(context);
                }
                // Attachments and comments are handed over with the task ID, and only when the
                // list is non-empty.
                if(Tasks.get(i).attachments!=null && Tasks.get(i).attachments.size()>0)
                {
                    (new TaskAttachment()).Commit(context, Tasks.get(i).ID, Tasks.get(i).attachments);
                }
                if(Tasks.get(i).comments!=null && Tasks.get(i).comments.size()>0)
                {
                    (new Comment()).Commit(context, Tasks.get(i).ID, Tasks.get(i).comments);
                }
            }
        }
    }

    /**
     * Logs the delete and then removes the row. The stored row is read first to get its online ID,
     * because after DBHelper.Delete there would be no row left to read it from.
     */
    public void Delete(Context context)
    {
        Task deleteTask = GetTask(context, this.ID);

        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.Task;
        p.OnlineID=deleteTask.OnlineID;
        p.ReferenceID=this.ID;
        p.Action="Delete";
        p.Columns=this.Columns;
        p.Commit(context);

        DBHelper.Delete(context,this);
    }

    /**
     * Deletes every task row locally and writes no Protocol entries, unlike Delete(Context).
     */
    public void DeleteAll(Context context)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Removes all tasks of one workspace, again without Protocol entries.
     */
    public void Delete(Context context, int WorkspaceID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " WHERE WorkspaceID=" + WorkspaceID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Removes the tasks of one project within one workspace, without Protocol entries; both
     * conditions must match.
     */
    public void Delete(Context context , int WorkspaceID, int ProjectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("delete from " + table + " WHERE WorkspaceID=" + WorkspaceID + " AND ProjectID=" + ProjectID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Looks up the project by its online ID and changes the ProjectID of tasks that still hold
     * that online ID to the project's local ID. Example: a project with online ID 57 and local ID
     * 3 turns ProjectID 57 into 3 on every matching task.
     */
    public void Update(Context context, int OnlineProjectID)
    {
        Project project = new Project().GetProjectFromOnlineID(context, OnlineProjectID);

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        db.execSQL("UPDATE " + table + " set ProjectID=" + project.ID + " WHERE ProjectID=" + project.OnlineID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Sets Sort to 0 for the project's tasks. With SortID 1 only tasks with a non-empty Date are
     * reset, and any other SortID resets all of them.
     */
    public void ResetSort(Context context, int ProjectID, int SortID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        String sqlAdd="";
        if(SortID==1)
        {
            sqlAdd = " AND Date is not null AND Date!=''";
        }

        db.execSQL("UPDATE " + table + " set Sort=0 WHERE ProjectID=" + ProjectID + " " + sqlAdd);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Returns null when no row has this ID. Otherwise it attaches the task's attachments and
     * comments and, when an assignment row exists, the users looked up from that row's UserID;
     * without one, Users stays as loaded.
     */
    public Task GetTask(Context context, int taskID)
    {
        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE ID=" + taskID);
        Task t;
        if(tasks.size()==0) {
            t = null;
        }
        else
        {
            t = tasks.get(0);
            t.attachments=(new TaskAttachment()).GetFromTaskID(context, taskID);
            t.comments=(new Comment()).GetFromTaskID(context, taskID);

            TaskAssignedUsers user = (new TaskAssignedUsers()).GetUserFromTask(context, taskID);
            if(user!=null)
            {
              t.Users=(new User().GetUser(context, user.UserID));
            }
        }

        return t;
    }

    /**
     * Plain lookup by online ID that loads no attachments, comments or users; it returns null when
     * no row matches.
     */
    public Task GetTaskFromOnlineID(Context context, int OnlineTaskID)
    {
        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineTaskID);
        Task t = tasks.size()==0?null:tasks.get(0);
        return t;
    }

    /**
     * All tasks of the project with both statuses, ordered by manual Sort, then higher priority,
     * then newest.
     */
    public ArrayList<Task> Get(Context context, int projectID)
    {
        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE ProjectID=" + projectID +
                " order by Sort asc, priority desc, created desc");

        return tasks;
    }

    /**
     * Open tasks with a reminder selected. When the table lacks the SelectedReminder column the
     * filter cannot run, so every task row is returned unfiltered.
     */
    public ArrayList<Task> GetIncompleteReminderTasks(Context context)
    {
        ArrayList<Task> tasks;
        if(DBHelper.ColumnExists(context, "tblTasks", "SelectedReminder"))
        {
            tasks = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table + " WHERE SelectedReminder > 0 AND Status=0");
        }
        else
        {
            tasks = DBHelper.ToList(context, Task.class, "SELECT * FROM " + table);
        }

        return tasks;
    }

    /**
     * Defaults to Sort ID 0 with the manual-sort, priority, newest ordering.
     */
    public ArrayList<Task> GetMy(Context context, int projectID, int userID)
    {
        return GetMy(context, projectID, userID, new Sort(0, "Sort asc, priority desc, created desc", ""));
    }

    /**
     * Completed tasks default to newest completion first, still under Sort ID 0.
     */
    public ArrayList<Task> GetComplete(Context context, int projectID)
    {
        return GetComplete(context, projectID, new Sort(0, "completedate desc", ""));
    }

    public ArrayList<Task> GetIncomplete(Context context, int projectID)
    {
        return GetIncomplete(context, projectID, new Sort(0, "Sort asc, priority desc, created desc", ""));
    }

    /**
     * Open tasks of the project assigned to userID. The requested sort is used only when it would
     * separate the tasks: ID 0 (priority) needs more than one distinct priority, ID 1 (date) at
     * least one dated task and ID 3 (assignee) at least one assigned task. Otherwise the project's
     * previously saved sort is used, and any other ID is used as given.
     */
    public ArrayList<Task> GetMy(Context context, int projectID, int userID, Sort sort)
    {
        int cnt=0;
        String order="";
        if(sort.ID==0)
        {
            // The counts cover all open tasks of the project, not only this user's. Example: open
            // priorities 0, 0, 0 form one group, so cnt is 1 and the saved previous sort is used.
            cnt = GetCountIncompletePriorities(context, projectID);
            if(cnt>1)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else if(sort.ID==1)
        {
            cnt = GetCountIncompleteDates(context, projectID);
            if(cnt>0)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else if(sort.ID==3)
        {
            cnt = GetCountIncompleteAssignedUsers(context, projectID);
            if(cnt>0)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else
        {
            order= sort.Value ;
        }

        // The left joins add per-task comment and attachment counts, and IFNULL turns the missing
        // count of a task without any into 0. The subquery keeps only tasks with an assignment row
        // for userID.
        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class,
                "SELECT *, IFNULL(tmp.cnt, 0) as CountComments, IFNULL(tmp2.cnt, 0) as CountAttachments FROM " + table +
                        " a " +
                        "LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM " + Comment.table + " b group by b.TaskID) tmp" +
                        "\n\tON tmp.id = a.id " +
                        "LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM " + TaskAttachment.table + " b group by b.TaskID) tmp2 " +
                        "\n\tON tmp2.id = a.id " +
                        "WHERE a.ProjectID=" + projectID + " " +
                        "AND a.Status=0 " +
                        "AND a.ID in (SELECT TaskID FROM " + TaskAssignedUsers.table + " WHERE UserID=" + userID + ") order by " + order);
        return tasks;
    }

    /**
     * Completed tasks of the project, with the same fallback rules as GetMy, but the counts are
     * taken over completed tasks and there is no assignee filter.
     */
    public ArrayList<Task> GetComplete(Context context, int projectID, Sort sort)
    {
        int cnt=0;
        String order="";
        if(sort.ID==0)
        {
            cnt = GetCountCompletePriorities(context, projectID);
            if(cnt>1)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else if(sort.ID==1)
        {
            cnt = GetCountCompleteDates(context, projectID);
            if(cnt>0)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else if(sort.ID==3)
        {
            cnt = GetCountCompleteAssignedUsers(context, projectID);
            if(cnt>0)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else
        {
            order= sort.Value ;
        }

        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class,
                "SELECT *, IFNULL(tmp.cnt, 0) as CountComments, IFNULL(tmp2.cnt, 0) as CountAttachments FROM " + table +
                        " a " +
                        "LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM " + Comment.table + " b group by b.TaskID) tmp" +
                        "\n\tON tmp.id = a.id " +
                        "LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM " + TaskAttachment.table + " b group by b.TaskID) tmp2 " +
                        "\n\tON tmp2.id = a.id " +
                        "WHERE a.ProjectID=" + projectID + " " +
                        "AND a.Status=1 order by " + order);
        return tasks;
    }

    /**
     * Open tasks of the project, with the same sort fallback and count joins as GetMy but without
     * the assignee filter.
     */
    public ArrayList<Task> GetIncomplete(Context context, int projectID, Sort sort)
    {
        int cnt=0;
        String order="";
        if(sort.ID==0)
        {
            cnt = GetCountIncompletePriorities(context, projectID);
            if(cnt>1)
            {
                order= sort.Value ;
            }
            else
            {
               sort=new Sort(0, "", "");
               order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else if(sort.ID==1)
        {
            cnt = GetCountIncompleteDates(context, projectID);
            if(cnt>0)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else if(sort.ID==3)
        {
            cnt = GetCountIncompleteAssignedUsers(context, projectID);
            if(cnt>0)
            {
                order= sort.Value ;
            }
            else
            {
                sort=new Sort(0, "", "");
                order=Sort.GetSort(context, Functions.getTasksPrevSort(context, projectID)).Value;
            }
        }
        else
        {
            order= sort.Value ;
        }

        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class,
                "SELECT *, IFNULL(tmp.cnt, 0) as CountComments, IFNULL(tmp2.cnt, 0) as CountAttachments FROM " + table +
                        " a " +
                        "LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM " + Comment.table + " b group by b.TaskID) tmp" +
                        "\n\tON tmp.id = a.id " +
                        "LEFT OUTER JOIN (SELECT b.TaskID as id, count(0) as cnt FROM " + TaskAttachment.table + " b group by b.TaskID) tmp2 " +
                        "\n\tON tmp2.id = a.id " +
                        "WHERE a.ProjectID=" + projectID + " " +
                        "AND a.Status=0 order by " + order);
        return tasks;
    }

    /**
     * Returns the number of distinct priority values among open tasks, not the number of tasks:
     * the query yields one row per group and the loop counts the rows. Example: priorities 2, 2, 0
     * give 2. With no open tasks moveToFirst fails and the result is 0.
     */
    public int GetCountIncompletePriorities(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0 group by Priority", null);
        int r = 0;
        if (mCount.moveToFirst()) {
            while (!mCount.isAfterLast()) {
                r++;
                mCount.moveToNext();
            }
        }
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return r;
    }

    /**
     * The same distinct-priority count, taken over completed tasks.
     */
    public int GetCountCompletePriorities(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=1 group by Priority", null);
        int r = 0;
        if (mCount.moveToFirst()) {
            while (!mCount.isAfterLast()) {
                r++;
                mCount.moveToNext();
            }
        }
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return r;
    }

    /**
     * Counts open tasks with an assignee (AssignedUserID above 0). A count without GROUP BY
     * returns one row even when nothing matches, so getInt(0) reads 0 in that case.
     */
    public int GetCountIncompleteAssignedUsers(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0 AND AssignedUserID > 0", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * The same assignee count, taken over completed tasks.
     */
    public int GetCountCompleteAssignedUsers(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=1 AND AssignedUserID > 0", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts open tasks that have a real date: NULL, empty text and the literal text 'null' are
     * all excluded.
     */
    public int GetCountIncompleteDates(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0 AND Date is not null AND Date != '' AND Date != 'null'", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * The same date test, applied to completed tasks.
     */
    public int GetCountCompleteDates(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=1 AND Date is not null AND Date != '' AND Date != 'null'", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Total completed tasks of the project.
     */
    public int GetCountComplete(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=1", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Total open tasks of the project.
     */
    public int GetCountIncomplete(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts open tasks of the project that have an assignment row for userID; the ORDER BY does
     * not change the single count row.
     */
    public int GetCountMy(Context context, int projectID, int userID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0 AND ID in (SELECT TaskID FROM " + TaskAssignedUsers.table + " WHERE UserID=" + userID + ") order by priority desc, created desc", null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts open critical (priority 2) tasks; any exception while reading is swallowed and 0 is
     * returned.
     */
    public int GetCountCritical(Context context, int projectID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT count(0) as ID FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0 AND Priority=2", null);
        int count=0;
        try
        {
            mCount.moveToFirst();
            count = mCount.getInt(0);
        }
        catch (Exception e)
        {}
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Returns the smallest Sort value among the project's tasks with this priority.
     */
    public int GetMaxSort(Context context, int projectID, int priority)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT min(Sort) FROM " + table + " WHERE ProjectID=" + projectID + " AND Priority=" + priority, null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return count;
    }

    /**
     * Returns 0 when no row has this ID: moveToFirst fails, getInt throws, and the catch leaves
     * onlineID at 0.
     */
    public int GetOnlineID(Context context, int taskID)
    {
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        Cursor mCount = db.rawQuery("SELECT OnlineID FROM " + table + " WHERE ID=" + taskID, null);
        int onlineID=0;
        try
        {
            mCount.moveToFirst();
            onlineID = mCount.getInt(0);
        }
        catch (Exception e)
        {}
        mCount.close();
        DBHandler.getInstance().closeDatabase();
        return onlineID;
    }

    /**
     * Open critical tasks, highest priority then newest. No comment or attachment counts are
     * joined, so those fields keep their defaults.
     */
    public ArrayList<Task> GetIncompleteCritical(Context context, int projectID)
    {
        ArrayList<Task> tasks = DBHelper.ToList(context, Task.class,
                "SELECT * FROM " + table + " WHERE ProjectID=" + projectID + " AND Status=0 AND Priority=2 order by priority desc, created desc");
        return tasks;
    }

    public Date getCreated() {
        return created;
    }
}
