/*
 * Exercises the data classes against the app database: each test writes rows through Commit,
 * Delete or the bulk import overloads, reads them back, and checks the Protocol change log they
 * leave. The entries helper keeps the order that Protocol Get returns, and tests index into its
 * result as the first, second and third recorded change. onlineProject and imported create items
 * that carry server IDs, which drive the delete, online-ID and task-move rules checked here. One
 * test also checks that a failing workspace import leaves no rows and no open transaction on the
 * shared DBHandler database.
 */
package com.vallelia.app.classes;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.vallelia.app.AppTestCase;
import com.vallelia.app.util.DBHandler;
import com.vallelia.app.util.DBHelper;
import com.vallelia.app.util.Functions;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataTest extends AppTestCase {

    /**
     * Scans every Protocol row and keeps those whose Type and ReferenceID both match, so an item's
     * entries come back in log order and index 0 is the entry from its first commit.
     */
    private List<Protocol> entries(Protocol.ProtocolTypes type, int referenceID) {
        List<Protocol> found = new ArrayList<>();
        for (Protocol entry : new Protocol().Get(context)) {
            if (entry.Type == type && entry.ReferenceID == referenceID) found.add(entry);
        }
        return found;
    }

    /**
     * A nonzero OnlineID marks the project as known to the server, which is what makes Delete
     * record a change in deleteIsRecordedOnlyForItemsKnownOnline.
     */
    private Project onlineProject(String headline, int onlineID) {
        Project project = new Project();
        project.Headline = headline;
        project.OnlineID = onlineID;
        project.Commit(context);
        return project;
    }

    /**
     * Sends a one-element list through the bulk Commit overload; the task's ID is the given server
     * ID and its ProjectID the given project ID, and tests read it back with GetTask by that same
     * ID.
     */
    private Task imported(int serverID, int projectID) {
        Task task = new Task();
        task.ID = serverID;
        task.ProjectID = projectID;
        task.Headline = "Task " + serverID;
        new Task().Commit(context, 1, projectID, new ArrayList<>(Collections.singletonList(task)));
        return task;
    }

    /**
     * Has only a private constructor, so ToList has no way to create instances of it from the
     * rows.
     */
    static class Unmade {
        public String Headline;

        private Unmade() {
        }
    }

    @Test
    public void rowsOfAClassThatCannotBeMadeGiveAnEmptyList() throws Exception {
        project("Home");
        project("Work");
        // ToList runs on its own thread and the result is awaited for at most 10 seconds, so a
        // mapping that hung on this class would fail the test by timeout instead of blocking the
        // run.
        Future<ArrayList<Unmade>> rows = Executors.newSingleThreadExecutor().submit(() -> DBHelper.ToList(context, Unmade.class, "SELECT * FROM tblProjects"));
        assertTrue(rows.get(10, TimeUnit.SECONDS).isEmpty());
    }

    @Test
    public void commitRecordsChangeUnderStoredUserAndBacksUpDatabase() {
        Project home = project("Home");
        // The first commit of a new project is logged as an Insert, and with no profile stored yet
        // its UserID is 0.
        Protocol entry = entries(Protocol.ProtocolTypes.Project, home.ID).get(0);
        assertEquals("Insert", entry.Action);
        assertEquals(0, entry.UserID);
        // Each commit is also expected to write a non-empty backup file, named by
        // Functions.getBackupDBName, in an iDO folder under the public Downloads directory.
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "iDO/" + Functions.getBackupDBName(context));
        assertTrue(backup.length() > 0);

        // Before any profile is committed, Get still returns a profile, whose Picture is the
        // global default path.
        assertEquals("/Global/", new UserProfile().Get(context).Picture);
        UserProfile profile = new UserProfile();
        profile.UserID = 42;
        profile.EMail = "ann@example.org";
        profile.CommitNoProtocol(context);
        assertEquals("ann@example.org", new UserProfile().Get(context).EMail);
        // Once a profile with UserID 42 is stored, the project's next commit produces its second
        // log entry under user 42, so the log takes the user from the stored profile at commit
        // time.
        home.Commit(context);
        assertEquals(42, entries(Protocol.ProtocolTypes.Project, home.ID).get(1).UserID);
    }

    @Test
    public void storedInvitationCommitUpdatesItsOwnRow() {
        Invitations invitation = new Invitations();
        invitation.EMail = "bob@example.org";
        // The first Commit inserts the invitation and gives it an ID.
        invitation.Commit(context);
        int id = invitation.ID;
        invitation.EMail = "bea@example.org";
        // A second Commit on the same object must update that row instead of inserting another, so
        // the ID stays the same and the second log entry is an Update.
        invitation.Commit(context);

        assertEquals(id, invitation.ID);
        assertEquals("bea@example.org", new Invitations().Get(context, id).EMail);
        assertEquals("Update", entries(Protocol.ProtocolTypes.Invitation, id).get(1).Action);
    }

    @Test
    public void deleteIsRecordedOnlyForItemsKnownOnline() {
        Project local = project("Local");
        // The Insert entry from project() is gone after Delete, so an item that never got an
        // OnlineID leaves no log entries at all.
        local.Delete(context);
        assertTrue(entries(Protocol.ProtocolTypes.Project, local.ID).isEmpty());

        // With OnlineID 70 the Insert entry stays and a Delete entry carrying 70 is added, two
        // entries in all.
        Project online = onlineProject("Online", 70);
        online.Delete(context);
        List<Protocol> recorded = entries(Protocol.ProtocolTypes.Project, online.ID);
        assertEquals(2, recorded.size());
        assertEquals("Delete", recorded.get(1).Action);
        assertEquals(70, recorded.get(1).OnlineID);
    }

    @Test
    public void updateOnlineIDsFillsOnlyEntriesStillWithout() {
        // project() and the extra Commit give two entries without an OnlineID; the hand-made entry
        // with OnlineID 5 becomes the third.
        Project project = project("Home");
        project.Commit(context);
        Protocol known = new Protocol();
        known.Type = Protocol.ProtocolTypes.Project;
        known.OnlineID = 5;
        known.ReferenceID = project.ID;
        known.Action = "Update";
        known.Commit(context);
        Task task = task(project, "Call Bob");
        // The task has the same local ID as the project, so the last assertion shows the update is
        // limited by type as well as by reference ID.
        assertEquals(project.ID, task.ID);

        // Expected result: entries 0 and 1, which had OnlineID 0, become 90; entry 2 keeps 5; the
        // Task entry with the same reference ID keeps 0.
        new Protocol().UpdateOnlineIDs(context, Protocol.ProtocolTypes.Project, 90, project.ID);

        List<Protocol> recorded = entries(Protocol.ProtocolTypes.Project, project.ID);
        assertEquals(90, recorded.get(0).OnlineID);
        assertEquals(90, recorded.get(1).OnlineID);
        assertEquals(5, recorded.get(2).OnlineID);
        assertEquals(0, entries(Protocol.ProtocolTypes.Task, task.ID).get(0).OnlineID);
    }

    @Test
    public void taskUpdateMovesTasksFiledUnderOnlineProjectToLocalProject() {
        // The local project has OnlineID 500; one task is imported under 500 and one under 501,
        // which has no local project.
        Project project = onlineProject("Home", 500);
        Task filed = imported(9000, 500);
        Task other = imported(9001, 501);

        // Rewrites ProjectID 500 to the local project's ID and leaves 501 as it is.
        new Task().Update(context, 500);

        assertEquals(project.ID, new Task().GetTask(context, filed.ID).ProjectID);
        assertEquals(501, new Task().GetTask(context, other.ID).ProjectID);
    }

    @Test
    public void importedTaskIsStoredWithCommentsAssigneeAndAttachmentsAndQueuesNothing() {
        // Each ID set on these objects is a server ID, and the assertions below show which field
        // of the stored local row each value lands in.
        Comment comment = new Comment();
        comment.ID = 321;
        comment.commentsRaw = "Looks good";
        comment.thumb_raw = "ann.png";
        comment.authorUserID = 7;
        User user = new User();
        user.ID = 55;
        user.UserID = 7;
        TaskAttachment attachment = new TaskAttachment();
        attachment.ID = 66;
        attachment.File = "plan.pdf";
        Task task = new Task();
        task.ID = 9000;
        task.Headline = "Paint";
        task.comments = new ArrayList<>(Collections.singletonList(comment));
        task.Users = new ArrayList<>(Collections.singletonList(user));
        task.attachments = new ArrayList<>(Collections.singletonList(attachment));
        // Bulk import is expected to log nothing, so the Protocol table is still empty afterwards.
        new Task().Commit(context, 1, 1, new ArrayList<>(Collections.singletonList(task)));

        List<Comment> stored = new Comment().GetFromTaskID(context, task.ID);
        assertEquals(1, stored.size());
        assertEquals(321, stored.get(0).OnlineID);
        assertEquals("Looks good", stored.get(0).Comment);
        assertEquals("ann.png", stored.get(0).Picture);
        assertEquals(7, stored.get(0).UserID);
        // The assignee comes from the user's UserID, 7, not from its ID, 55.
        assertEquals(7, new Task().GetTask(context, task.ID).AssignedUserID);
        assertEquals(66, new TaskAttachment().GetFromTaskID(context, task.ID).get(0).OnlineID);
        assertTrue(new Protocol().Get(context).isEmpty());
    }

    @Test
    public void changeIsRecordedWhenTheBackupCannotBeWritten() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A plain file named iDO takes the place of the backup folder, so the backup cannot be
        // written; the commit must still record its Insert.
        assertTrue(new File(downloads, "iDO").createNewFile());

        Project home = project("Home");

        assertEquals("Insert", entries(Protocol.ProtocolTypes.Project, home.ID).get(0).Action);
    }

    @Test
    public void failedWorkspaceImportIsRolledBackAndReleasesTheDatabase() {
        Project project = new Project();
        project.ID = 40;
        project.Headline = "Garden";
        project.Tasks = new ArrayList<>();
        Workspace workspace = new Workspace();
        workspace.ID = 30;
        workspace.Headline = "Home";
        workspace.Users = new ArrayList<>();
        workspace.Notification = new ArrayList<>();
        workspace.Projects = new ArrayList<>(Collections.singletonList(project));
        try {
            // The project's description is left unset, and the import is expected to throw
            // IllegalArgumentException while writing it.
            new Workspace().Commit(context, new ArrayList<>(Collections.singletonList(workspace)));
            fail("a project without description is not bound");
        } catch (IllegalArgumentException expected) {
        }

        // No workspace row remains, so the whole import was rolled back, not just the failing
        // project.
        assertTrue(new Workspace().Get(context).isEmpty());
        // inTransaction on a fresh handle shows the failed import ended its transaction;
        // closeDatabase is paired with the openDatabase call made here.
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();
        assertFalse(db.inTransaction());
        DBHandler.getInstance().closeDatabase();
    }
}
