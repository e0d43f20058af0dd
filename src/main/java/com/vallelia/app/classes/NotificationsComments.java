package com.vallelia.app.classes;

/**
 * Users on notification enable disable for workspace
 */

public class NotificationsComments {

    /**
     * Plain data for a comment-notification setting of a workspace.
     */
    public int CommentType;
    public int WorkspaceID;
    public String Checked;
}
