/*
 * Stores projects in the local SQLite table tblProjects, reads them back, and records local
 * changes in the Protocol table. Commit and Delete write a Protocol entry with each row change.
 * CommitNoProtocol and the workspace-wide Commit write rows only, and the latter replaces a
 * workspace's projects with a given list. The read methods load rows through DBHelper.ToList and
 * then fill task counters by asking Task, so counts on a returned Project reflect the Task table
 * at read time. Each raw SQL method opens the shared DBHandler database around one statement and
 * closes it again.
 */
package com.vallelia.app.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;
import com.vallelia.app.util.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Project implements Serializable {

    /**
     * Table name concatenated into every SQL string below, both raw statements and DBHelper.ToList
     * queries.
     */
    public static String table = "tblProjects";

    public int ID;
    public int Theme;
    public int WorkspaceID;
    public int OnlineID;
    public int CustomerID;
    public int UserID;
    public String Headline;
    public String Description;
    public Date stardate;
    public Date enddate;
    /**
     * Passed unchanged into each Protocol entry that Commit and Delete write.
     */
    public String Columns;
    public boolean Insert;
    public Date created;
    /**
     * CountTasksOpen, CountTasksComplete, CountTasksMy and CountTasksCritical are set only by the
     * getters below, from Task counts; the commit methods never set them.
     */
    public int CountTasksOpen;
    public int CountTasksComplete;
    public int CountTasksMy;
    public int CountTasksLow;
    public int CountTasksNormal;
    public int CountTasksHigh;
    public int CountTasksCritical;
    public int CountTasksAll;
    public String Timespan;
    public int Synchronized_Insert;
    public int Synchronized_Update;
    public int Synchronized_Delete;
    /**
     * Set by Commit only while ID is 0, so a project keeps the Hash from its first commit.
     */
    public String Hash;
    public List<Task> Tasks;
    public List<Task> TasksIncomplete;
    public List<Task> TasksComplete;
    public List<Task> TasksMy;
    public Customer Customer;

    public void Commit(Context context) {
        // The action is decided from ID before DBHelper.Commit runs, so a project with ID 0 is
        // logged as Insert and any other as Update.
        String action = ID > 0 ? "Update" : "Insert";
        if (ID == 0) {
            Hash = Functions.createHash();
        }
        DBHelper.Commit(context, this);

        // Protocol
        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.Project;
        p.OnlineID = this.OnlineID;
        // ID is read after the write, so the entry points at whatever ID the row holds once
        // committed.
        p.ReferenceID = this.ID;
        p.Action = action;
        p.Columns = this.Columns;
        p.Commit(context);
    }

    /**
     * Same row write as Commit, but no Protocol entry is queued and no Hash is created, even when
     * ID is 0.
     */
    public void CommitNoProtocol(Context context) {
        DBHelper.Commit(context, this);
    }

    /**
     * Replaces every project of one workspace: the delete runs first, then each incoming project
     * is written with its own ID copied to OnlineID and marked as synchronized for insert. For
     * example, a project with ID 42 is stored with OnlineID 42 and WorkspaceID set to the
     * argument. A null list leaves the workspace with no projects, and no Protocol entries are
     * written.
     */
    public void Commit(Context context, int workspaceID, ArrayList<Project> projects) {
        Delete(context, workspaceID);
        if (projects != null) {
            for (int i = 0; i < projects.size(); i++) {
                projects.get(i).WorkspaceID = workspaceID;
                projects.get(i).Insert = true;
                projects.get(i).Synchronized_Insert = 1;
                projects.get(i).OnlineID = projects.get(i).ID;
                DBHelper.Commit(context, projects.get(i));
            }
        }
    }

    public void DeleteAll(Context context) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("delete from " + table);
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context, int workspaceID) {
        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("delete from " + table + " where WorkspaceID=" + workspaceID);
        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Looks up the Workspace by its online ID, then rewrites every project row whose WorkspaceID
     * equals w.OnlineID to carry w.ID instead.
     */
    public void Update(Context context, int OnlineWorkspaceID) {
        Workspace w = new Workspace().Get(context, OnlineWorkspaceID);

        DBHandler.initializeInstance(context);
        SQLiteDatabase database = DBHandler.getInstance().openDatabase();
        database.execSQL("UPDATE " + table + " set WorkspaceID=" + w.ID + " WHERE WorkspaceID=" + w.OnlineID);
        DBHandler.getInstance().closeDatabase();
    }

    public void Delete(Context context) {
        // OnlineID is taken from the stored row rather than from this instance, so a caller's copy
        // with an outdated OnlineID still logs the stored one.
        Project project = new Project().GetProjectFromID(context, this.ID);

        Protocol p = new Protocol();
        p.Type = Protocol.ProtocolTypes.Project;
        p.OnlineID = project.OnlineID;
        p.ReferenceID = this.ID;
        p.Action = "Delete";
        p.Columns = this.Columns;
        // The entry is committed before the row is removed; with OnlineID 0, Protocol.Commit
        // writes no Delete entry and instead drops the queued entries for this project.
        p.Commit(context);

        DBHelper.Delete(context, this);
    }

    public Project GetProjectFromOnlineID(Context context, int OnlineProjectID) {
        ArrayList<Project> projectsResponse = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table + " WHERE OnlineID=" + OnlineProjectID);
        // Returns the first matching row, or null when the query gives null or no rows; task
        // counts are not filled here.
        return projectsResponse != null && projectsResponse.size() > 0 ? projectsResponse.get(0) : null;
    }

    /**
     * Returns null when no row has this ID; otherwise fills open and complete counts, and the
     * user's own task count only when a UserProfile exists.
     */
    public Project GetProjectFromID(Context context, int ProjectID) {

        UserProfile userProfile = new UserProfile().Get(context);
        Project project = null;
        ArrayList<Project> projects = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table + " WHERE ID=" + ProjectID);
        if (projects != null && projects.size() > 0) {
            project = projects.get(0);
            project.CountTasksOpen = new Task().GetCountIncomplete(context, ProjectID);
            project.CountTasksComplete = new Task().GetCountComplete(context, ProjectID);
            if (userProfile != null) {
                project.CountTasksMy = new Task().GetCountMy(context, ProjectID, userProfile.UserID);
            }
        }
        return project;
    }

    public Project GetNextProjectFromID(Context context, Project currentProject) {

        UserProfile userProfile = new UserProfile().Get(context);
        // Tries projects with a higher ID first and falls back to lower IDs, taking the first row
        // returned. With IDs 3, 5 and 8 and current 8, the first query is empty and the second
        // returns 3 and 5. When only the current project exists, it comes back unchanged with its
        // counts not refreshed.
        ArrayList<Project> projects = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table + " WHERE ID>" + currentProject.ID);
        if (projects == null || projects.size() == 0) {
            projects = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table + " WHERE ID<" + currentProject.ID);
        }
        if (projects != null && projects.size() > 0) {
            currentProject = projects.get(0);
            currentProject.CountTasksOpen = new Task().GetCountIncomplete(context, currentProject.ID);
            currentProject.CountTasksComplete = new Task().GetCountComplete(context, currentProject.ID);
            if (userProfile != null) {
                currentProject.CountTasksMy = new Task().GetCountMy(context, currentProject.ID, userProfile.UserID);
            }
        }
        return currentProject;
    }

    public ArrayList<Project> GetAll(Context context) {
        ArrayList<Project> list = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table);
        return list;
    }

    /**
     * Fills the open and critical counts with two Task queries per project. On API 19 and above
     * the list is then ordered by critical count, highest first; below that it keeps the query's
     * order.
     */
    public ArrayList<Project> Get(Context context, int WorkspaceID) {
        ArrayList<Project> list = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table + " WHERE WorkspaceID=" + WorkspaceID);
        for (int x = 0; x < list.size(); x++) {
            Project item = list.get(x);
            item.CountTasksOpen = new Task().GetCountIncomplete(context, item.ID);
            item.CountTasksCritical = new Task().GetCountCritical(context, item.ID);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Collections.sort(list, new Comparator<Project>() {
                @Override
                public int compare(Project t0, Project t1) {
                    // Arguments are swapped to sort descending: a project with 3 critical tasks
                    // comes before one with 1.
                    return Integer.compare(t1.CountTasksCritical, t0.CountTasksCritical);
                }
            });
        }

        return list;
    }
    public static int GetTheme(Context context, int ID) {
        ArrayList<Project> list = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table + " WHERE ID=" + ID);
        // Returns -1 when no project has this ID.
        return list != null && list.size() > 0 ? list.get(0).Theme : -1;
    }

    /**
     * Same counting and ordering as the workspace overload, but across all projects.
     */
    public ArrayList<Project> Get(Context context) {
        ArrayList<Project> list = DBHelper.ToList(context, Project.class, "SELECT * FROM " + table);
        for (int x = 0; x < list.size(); x++) {
            Project item = list.get(x);
            item.CountTasksOpen = new Task().GetCountIncomplete(context, item.ID);
            item.CountTasksCritical = new Task().GetCountCritical(context, item.ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Collections.sort(list, new Comparator<Project>() {
                @Override
                public int compare(Project t0, Project t1) {
                    return Integer.compare(t1.CountTasksCritical, t0.CountTasksCritical);
                }
            });
        }
        return list;
    }
}
