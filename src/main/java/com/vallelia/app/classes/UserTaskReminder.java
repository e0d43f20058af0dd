/*
 * Plain data holder for a task reminder, with no storage methods.
 */
package com.vallelia.app.classes;

import java.util.Date;

public class UserTaskReminder {

    public int ID, UserID, TaskID, SelectedReminder, SelectedReminderRepetition;
    public String ReminderRepetition;
    public Date ReminderDate, Created;

}
