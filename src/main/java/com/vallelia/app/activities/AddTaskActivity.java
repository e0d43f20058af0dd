/*
 * Shows a full-screen dialog for composing one new task in the project whose ProjectID arrives as
 * an intent extra, and closes the activity when that dialog goes away. The fields hold the draft's
 * selections: the assignee, list, priority and schedule dialogs write them, and the save handler
 * reads them to build and commit a Task. Attachments are picked through the system chooser before
 * the task exists, so they are stored under a per-draft hash with TaskID 0. On save they are moved
 * to the new task's ID, an alarm is set, any assignment is recorded and the widget list is told to
 * reload. addTaskDialog must run first, because it resets the selections and creates the views the
 * other dialogs and setAttachments write into.
 */
package com.vallelia.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelia.app.R;
import com.vallelia.app.adapters.PriorityListAdapter;
import com.vallelia.app.adapters.UserListAdapter;
import com.vallelia.app.classes.Alarm;
import com.vallelia.app.classes.Priority;
import com.vallelia.app.classes.Project;
import com.vallelia.app.classes.Protocol;
import com.vallelia.app.classes.Task;
import com.vallelia.app.classes.TaskAssignedUsers;
import com.vallelia.app.classes.TaskAttachment;
import com.vallelia.app.classes.User;
import com.vallelia.app.classes.UserProfile;
import com.vallelia.app.services.WidgetProvider;
import com.vallelia.app.util.AppRater;
import com.vallelia.app.util.DatePicker;
import com.vallelia.app.util.EditText_Hind;
import com.vallelia.app.util.EditText_Medium;
import com.vallelia.app.util.FileUtils;
import com.vallelia.app.util.Functions;
import com.vallelia.app.util.TextView_Hind;
import com.vallelia.app.util.TextView_Medium;
import com.vallelia.app.util.ThemeHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fields are shared draft state: the sub-dialogs and DatePicker callbacks write them, and only the
 * save handler turns them into stored records.
 */
public class AddTaskActivity extends AppCompatActivity {

    Context context;
    Activity activity;
    UserProfile me;
    /**
     * Groups the attachments picked for this draft; addTaskDialog gives it a fresh value each time
     * the task dialog is built.
     */
    String hash = "";
    /**
     * Rebuilt from storage by hash after each pick, and shrunk by the remove buttons, so its size
     * is what the attachment limit checks.
     */
    ArrayList<TaskAttachment> taskAttachments;
    ArrayList<User> userArrayList;
    ArrayList<Project> projectArrayList;

    /**
     * Priority ID from -1 (low) to 2 (critical); 0 is normal, the default.
     */
    int selectedPriority = 0;
    /**
     * 0 means nobody chosen yet and -1 is the "no one" entry; the save handler assigns the task
     * only when this matches a user in userArrayList.
     */
    int selectedUserID = 0;
    /**
     * Starts as the launched project's ID; a positive value is used as the task's list, anything
     * else falls back to project.ID.
     */
    int selectedProjectID = 0;

    /**
     * True only after DatePicker saved a schedule; the save handler writes Task.Date only then.
     */
    boolean selectedScheduleDate = false;
    Calendar scheduleSelectedDate;
    /**
     * Index into DatePicker.reminderItems; 0 means no reminder and 5 means a custom time held in
     * reminderSelectedDate.
     */
    int selectedReminderDate = 0;
    Calendar reminderSelectedDate;
    /**
     * Request code for the read-storage permission; the write check in checkPerWrite uses 2
     * instead.
     */
    int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    Project project;
    /**
     * Must stay equal to the 1002 case in onActivityResult, or picked files are never handled.
     */
    int FILE_SELECT_CODE = 1002;
    AlertDialog projectDialog;
    LinearLayout linearLayoutAttachments;
    LinearLayout attachmentsList;
    ProgressDialog loadingDialog;
    /**
     * Recurrence settings copied from the last DatePicker save and stored on the task as they are.
     */
    String recurringAlarmString = "";
    int selectedRepetition = 0;

    /**
     * Function being called when the activity starts up
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Devices whose resources set portrait_only are locked to portrait before any layout is
        // inflated.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        int theme = Functions.getTheme(getApplicationContext());
        // The theme is set before setContentView so the layout inflates with the user's chosen
        // theme.
        setTheme(ThemeHelper.getNoActionBarTheme(theme));
        setContentView(R.layout.activity_add_task);

        activity = this;
        context = getApplicationContext();

        // An empty auth code means no session. The activity then shows no dialog and closes at
        // once.
        if (Functions.getAuthCode(context).equals("")) {
            Toast.makeText(context, "NOT_LOGGED_IN", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Bundle extras = getIntent().getExtras();

            // Only an intent carrying a ProjectID extra leads to the task dialog; without it
            // nothing is shown by this method.
            if (extras != null) {
                if (extras.containsKey("ProjectID")) {
                    int ProjectID = extras.getInt("ProjectID", 0);

                    // A null result means no stored project has this ID, so the activity closes
                    // with a message instead of opening the dialog.
                    project = new Project().GetProjectFromID(context, ProjectID);

                    if (project == null) {
                        Toast.makeText(context, "PLEASE RELOAD YOUR WIDGET", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Projects, users and the profile are loaded for the project's workspace
                        // before addTaskDialog, because the sub-dialogs and the save handler read
                        // these lists.
                        projectArrayList = new Project().Get(context, project.WorkspaceID);
                        userArrayList = new User().Get(context, project.WorkspaceID);
                        me = new UserProfile().Get(context);

                        addTaskDialog();
                    }
                }
            }
        }
    }

    /**
     * Sets the user dialog
     */
    public void setUserDialog(final TextView_Hind user) {
        // Wrapping the activity in the light dialog style themes the dialog the same way
        // regardless of the activity's own theme.
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_user_task_dialog);

        // A synthetic entry with UserID -1 lets the user clear the assignee; -1 matches no user in
        // the save loop, so the task is saved unassigned.
        User noOne = new User();
        noOne.UserID = -1;
        noOne.Name =  getString(R.string.no_one);

        // The "no one" entry goes into a copy at index 0, so userArrayList, which the save handler
        // searches, never contains it.
        final ArrayList<User> userArrayListCopy = new ArrayList<>(userArrayList);
        userArrayListCopy.add(0, noOne);

        ListView userList = (ListView) dialog.findViewById(R.id.list);
        // The adapter receives selectedUserID so it can mark the current choice.
        UserListAdapter userListAdapter = new UserListAdapter(context, userArrayListCopy, activity, userList, selectedUserID, false, null, null);
        userList.setAdapter(userListAdapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the copy, so position 0 is "no one" and position 1 is
                // userArrayList element 0.
                User selectedUser = userArrayListCopy.get(position);

                selectedUserID = selectedUser.UserID;
                user.setText(selectedUser.Name);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sets the project dialog
     *
     * @param project the project UI item
     */
    public void setProjectDialog(final TextView_Hind project) {
        // Row 0 is the "no list" entry and project i sits in row i + 1; if the third project (i =
        // 2) is selected, checkedItem becomes 3 and that row opens checked.
        int checkedItem = 0;
        List<String> listProjects = new ArrayList<>();
        listProjects.add(getString(R.string.no_list));
        if (userArrayList != null) {
            for (int i = 0; i < projectArrayList.size(); i++) {
                listProjects.add(projectArrayList.get(i).Headline);

                if (projectArrayList.get(i).ID == selectedProjectID) {
                    checkedItem = i + 1;
                }
            }
        }

        //Creating the instance of ArrayAdapter containing list of project names
        final ArrayAdapter arrayAdapter = new ArrayAdapter<>(context, R.layout.single_choice, listProjects);
        // The builder dialog is kept in projectDialog because the click listener is created before
        // the dialog exists and needs the field to dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(arrayAdapter, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // -1 marks an explicit "no list" choice; the saved task then takes its
                    // ProjectID from the project opened via the intent.
                    selectedProjectID = -1;
                    project.setText(getString(R.string.no_list));
                } else {
                    // Undoes the one-row offset of the "no list" entry, so row 3 maps back to
                    // projectArrayList index 2.
                    item--;
                    selectedProjectID = projectArrayList.get(item).ID;
                    project.setText(projectArrayList.get(item).Headline);
                }

                projectDialog.dismiss();
            }

        });
        projectDialog = builder.create();//creating the instance of AlertDialog
        projectDialog.show();//displaying the alert dialog containing the listview
    }

    /**
     * Sets the task priority
     *
     * @param priority the priority UI item
     */
    public void setPriorityDialog(final TextView_Hind priority) {
        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_user_task_dialog);

        // The list is built in display order from critical down to low; each entry carries the ID
        // stored on the task, its label, text colour and background.
        final ArrayList<Priority> priorityArrayList = new ArrayList<>();
        priorityArrayList.add(new Priority(2, getString(R.string.priority_critical), ContextCompat.getColor(context, R.color.critical), R.drawable.border_radius_critical));
        priorityArrayList.add(new Priority(1, getString(R.string.priority_high), ContextCompat.getColor(context, R.color.high), R.drawable.border_radius_high));
        priorityArrayList.add(new Priority(0, getString(R.string.priority_normal), ContextCompat.getColor(context, R.color.normal), R.drawable.border_radius_normal));
        priorityArrayList.add(new Priority(-1, getString(R.string.priority_low), ContextCompat.getColor(context, R.color.low), R.drawable.border_radius_low));

        ListView list = (ListView) dialog.findViewById(R.id.list);
        // selectedPriority is passed so the adapter can mark the current choice.
        PriorityListAdapter priorityListAdapter = new PriorityListAdapter(context, priorityArrayList, activity, list, selectedPriority);
        list.setAdapter(priorityListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Priority selectedPriorityItem = priorityArrayList.get(position);

                // The label's text, background and colour are restyled to match the chosen
                // priority, so the field shows the choice without reopening the dialog.
                selectedPriority = selectedPriorityItem.ID;
                priority.setText(selectedPriorityItem.Name);
                priority.setBackgroundResource(selectedPriorityItem.Background);
                priority.setTextColor(selectedPriorityItem.Color);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checks the permissions
     */
    private void checkPer() {
        // Runtime permission requests apply only when both the device and the app's target SDK are
        // Marshmallow or later; otherwise nothing is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {

                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    }

                    // The request is asynchronous; the caller goes on to open the file chooser
                    // without waiting for the answer.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }
    }

    public void addTaskDialog() {
        // An MD5 of the current date string becomes the draft key; attachments committed during
        // this dialog carry it until the save moves them to the task.
        hash = Functions.md5(new Date().toString());
        selectedPriority = 0;
        selectedUserID = 0;
        // Every open of the dialog starts from these defaults: normal priority, nobody assigned,
        // the launched project and no date or reminder.
        selectedProjectID = project.ID;
        // Both calendars start at the current time, and DatePicker is seeded with them.
        scheduleSelectedDate = Calendar.getInstance();
        reminderSelectedDate = Calendar.getInstance();
        selectedReminderDate = 0;
        selectedScheduleDate = false;

        final Dialog dialog = new Dialog(new ContextThemeWrapper(activity, R.style.DialogLight));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_task_dialog);
        // Headline and description are read only when Save is pressed; nothing is stored while
        // typing.
        final EditText_Hind description = (EditText_Hind) dialog.findViewById(R.id.description);
        final EditText_Medium headline = (EditText_Medium) dialog.findViewById(R.id.edit_text);

        //USER SELECTION DIALOG
        final TextView_Hind user = (TextView_Hind) dialog.findViewById(R.id.user);
        LinearLayout linearLayoutUser = (LinearLayout) dialog.findViewById(R.id.linearLayoutUser);
        linearLayoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUserDialog(user);
            }
        });

        //PROJECT DIALOG
        final TextView_Hind projectText = (TextView_Hind) dialog.findViewById(R.id.project);
        // The dialog opens on the project the activity was started with.
        if (selectedProjectID > 0) {
            projectText.setText(project.Headline);
        }
        projectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProjectDialog(projectText);
            }
        });

        //PRIORITY DIALOG
        final TextView_Hind priorityText = (TextView_Hind) dialog.findViewById(R.id.priority);
        priorityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPriorityDialog(priorityText);
            }
        });

        //ATTACHMENTS
        linearLayoutAttachments = (LinearLayout) dialog.findViewById(R.id.linearLayoutAttachments);
        attachmentsList = (LinearLayout) dialog.findViewById(R.id.attachmentsList);

        ImageView attachments = (ImageView) dialog.findViewById(R.id.attachments);
        attachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission check runs first, but the chooser or upgrade screen opens right
                // after it in the same click.
                checkPer();

                if (taskAttachments == null) {
                    taskAttachments = new ArrayList<>();
                }

                // Only users who are neither premium nor redeem users are held to maxFilesPerTask;
                // once the draft holds that many files they get the upgrade screen instead of the
                // chooser. A result for request code 1004 falls outside the single case in
                // onActivityResult.
                if (!Functions.getPremiumUser(context) && taskAttachments.size() >= Functions.maxFilesPerTask && !Functions.getRedeemUser(context)) {
                    Intent intent = new Intent(activity, UpgradeActivity.class);
                    activity.startActivityForResult(intent, 1004);
                    activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    // Any MIME type is offered, limited to openable content, and the pick comes
                    // back to onActivityResult under FILE_SELECT_CODE.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    try {
                        startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_SELECT_CODE);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //DATE DIALOG
        final ImageView date = (ImageView) dialog.findViewById(R.id.date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No saved state is passed; DatePicker is seeded from the current calendar fields.
                addScheduleDialog(null, date, dialog);
            }
        });

        //SAVE TASK
        ImageButton save = (ImageButton) dialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Headline = headline.getText().toString().trim();

                // An empty or whitespace-only headline only turns the hint red; the dialog stays
                // open and nothing is stored.
                if (Headline.length() <= 0) {
                    headline.setHintTextColor(ContextCompat.getColor(context, R.color.red));
                } else if (Headline.length() > 0) {
                    loadingDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true);

                    Functions.setSavedTasks(context);

                    AppRater.app_launched(activity);

                    User selectedUser = null;

                    // Looks up the chosen user in the workspace list; when no user has
                    // selectedUserID (0 by default, -1 for "no one") selectedUser stays null and
                    // no assignment fields are set.
                    for (int i = 0; i < userArrayList.size(); i++) {
                        if (userArrayList.get(i).UserID == selectedUserID) {
                            selectedUser = userArrayList.get(i);
                            break;
                        }
                    }

                    new Protocol().Update(context, Protocol.ProtocolTypes.TaskAttachment);

                    Task t = new Task();
                    // The ID starts at 0; after Commit the code reads t.ID to link attachments and
                    // the assignment, so those links rely on the ID Commit leaves in t.
                    t.ID = 0;

                    t.Headline = Headline;
                    t.Description = description.getText().toString().trim();
                    // For example, picking "no list" leaves -1 here and the task goes to the
                    // launched project's ID; picking a list with ID 7 stores 7.
                    t.ProjectID = selectedProjectID > 0 ? selectedProjectID : project.ID;
                    t.Priority = selectedPriority;
                    t.WorkspaceID = project.WorkspaceID;

                    // Date and reminder are written only when their flags are set, so calendar
                    // values left after a DatePicker delete are ignored.
                    if (selectedScheduleDate) {
                        t.Date = scheduleSelectedDate.getTime();
                    }

                    if (selectedReminderDate > 0) {
                        t.SelectedReminder = selectedReminderDate;

                        t.ReminderDate = reminderSelectedDate.getTime();
                    }

                    t.created = new Date();
                    t.Duration = 0;
                    // Sort_2 comes from GetMaxSort for the launched project and the chosen
                    // priority.
                    t.Sort_2 = new Task().GetMaxSort(context, project.ID, selectedPriority);

                    if (selectedUser != null) {
                        t.AssignedUserID = selectedUser.UserID;
                        t.AssignedProfilePicture = selectedUser.ProfilePicture;
                    }

                    t.RecurringAlarm = recurringAlarmString;
                    t.SelectedRepetition = selectedRepetition;

                    t.Commit(context);

                    // Alarm.Set gets the committed task plus the reminder kind, schedule flag,
                    // reminder time and repetition, so it runs after Commit.
                    Alarm.Set(context, t, selectedReminderDate, selectedScheduleDate, reminderSelectedDate, selectedRepetition);

                    UserProfile userProfile = new UserProfile().Get(context);

                    // Moves every attachment stored under this draft's hash from TaskID 0 to the
                    // new task.
                    new TaskAttachment().Update(context, hash, t.ID);

                    // An assignment record is written only for a real user, with the current
                    // profile as the assigner and OnlineID 0.
                    if (selectedUser != null) {
                        final TaskAssignedUsers taskAssignedUsers = new TaskAssignedUsers();

                        taskAssignedUsers.TaskID = t.ID;
                        taskAssignedUsers.UserID = selectedUserID;
                        taskAssignedUsers.ByUserID = userProfile.UserID;
                        taskAssignedUsers.OnlineID = 0;

                        taskAssignedUsers.Commit(context);
                    }

                    // Every placed widget of WidgetProvider is told to reload its list view so the
                    // new task shows up; with no widgets placed the ID array is empty.
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
                    int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listViewWidget);

                    // The static ProjectsActivity instance and its ad helper can both be null, so
                    // each is checked before showing ads.
                    if (ProjectsActivity.getInstance() != null) {
                        if (ProjectsActivity.getInstance().adhelper != null) {
                            ProjectsActivity.getInstance().adhelper.showAds();
                        }
                    }

                    // Both dialogs are closed before finish() tears down the activity after the
                    // save, so no window outlives it. The dismiss listener below also calls
                    // finish() when the task dialog closes.
                    loadingDialog.dismiss();
                    dialog.dismiss();
                    finish();
                }
            }
        });

        // Copies the dialog's window attributes and stretches them to fill the screen with no
        // margins.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.horizontalMargin = 0.0f;
        lp.verticalMargin = 0.0f;

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialog.show();
        // The stretched attributes are applied after show(), on the window show() has just set up.
        dialog.getWindow().setAttributes(lp);
        // Any dismissal of the task dialog, whether by back, outside touch or save, finishes the
        // activity, so closing the dialog always ends the flow.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Focusing the headline asks for the soft keyboard to stay visible for this dialog's
        // window.
        headline.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Resolves colorAccent from the activity's theme and returns the packed colour int, which
     * tints the date icon once a date is set.
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int color = typedValue.data;
        return color;
    }

    public void addScheduleDialog(final Bundle savedInstanceState, final ImageView dateIcon, final Dialog taskDialog) {
        final LinearLayout linearLayoutDate = (LinearLayout) taskDialog.findViewById(R.id.linearLayoutDate);
        final LinearLayout linearLayoutReminder = (LinearLayout) taskDialog.findViewById(R.id.linearLayoutReminder);
        final LinearLayout linearLayoutDateRow = (LinearLayout) taskDialog.findViewById(R.id.linearLayoutDateRow);
        final TextView_Medium scheduleDate = (TextView_Medium) taskDialog.findViewById(R.id.scheduleDate);
        final TextView_Hind reminderDate = (TextView_Hind) taskDialog.findViewById(R.id.reminderDate);
        final LinearLayout scrollView = (LinearLayout) taskDialog.findViewById(R.id.scrollView);
        // Pattern gives abbreviated weekday, day, full month name, four-digit year and 24-hour
        // time in the default locale; the "o'clock" string is appended after it.
        final SimpleDateFormat dateFormatViewWithTime = new SimpleDateFormat("EE, dd. MMMM yyyy HH:mm");

        // DatePicker is seeded with the current schedule and reminder times; its callback writes
        // all date and reminder fields back and updates the rows in the task dialog.
        DatePicker dp = new DatePicker(context, activity, getSupportFragmentManager(), scheduleSelectedDate.getTime(), reminderSelectedDate.getTime(), null, new DatePicker.DatePickerCallback() {
            @Override
            public void onSave(Calendar reminderSelectedDate2, Calendar scheduleSelectedDate2, boolean selectedScheduleDate2, int selectedReminderDate2, int selectedReminderRepetition, String recurringAlarm) {
                selectedScheduleDate = selectedScheduleDate2;
                selectedReminderDate = selectedReminderDate2;
                reminderSelectedDate = reminderSelectedDate2;

                recurringAlarmString = recurringAlarm;
                selectedRepetition = selectedReminderRepetition;
                scheduleSelectedDate = scheduleSelectedDate2;

                // The reminder row is shown only for a reminder; kind 5 shows the custom time, and
                // any other kind shows the label at that index in reminderItems.
                if (selectedReminderDate > 0) {
                    linearLayoutReminder.setVisibility(View.VISIBLE);
                    linearLayoutDateRow.setVisibility(View.VISIBLE);

                    if (selectedReminderDate == 5) {
                        reminderDate.setText(dateFormatViewWithTime.format(reminderSelectedDate.getTime()) + " " + getString(R.string.oClock));
                    } else {
                        reminderDate.setText(DatePicker.reminderItems(context).get(selectedReminderDate));
                    }
                }

                // After any save the schedule row is shown with the formatted schedule time and
                // the date icon is tinted with the accent colour.
                linearLayoutDate.setVisibility(View.VISIBLE);
                linearLayoutDateRow.setVisibility(View.VISIBLE);
                scheduleDate.setText(dateFormatViewWithTime.format(scheduleSelectedDate.getTime()) + " " + getString(R.string.oClock));
                dateIcon.setColorFilter(fetchPrimaryColor());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Bottom margin grows to 140dp while date rows are visible; onDelete sets it back
                // to 70dp.
                layoutParams.setMargins(0, Functions.dpToPx(20, context), 0, Functions.dpToPx(140, context));
                scrollView.setLayoutParams(layoutParams);
            }

            @Override
            public void onDelete() {
                // Only the flags are cleared; the calendars keep their values, so reopening
                // DatePicker starts from the last chosen times while the save handler ignores
                // them.
                selectedScheduleDate = false;
                selectedReminderDate = 0;

                linearLayoutDate.setVisibility(View.GONE);
                linearLayoutReminder.setVisibility(View.GONE);
                linearLayoutDateRow.setVisibility(View.GONE);

                scheduleDate.setText(getString(R.string.set_date));
                reminderDate.setText(getString(R.string.no_reminder));
                // The icon returns to a fixed neutral tint to show that no date is set.
                dateIcon.setColorFilter(Color.parseColor("#DCDCDC"));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, Functions.dpToPx(20, context), 0, Functions.dpToPx(70, context));
                scrollView.setLayoutParams(layoutParams);
            }
        });
        dp.show();
    }

    public void setAttachments() {
        // The attachments section is only ever made visible here; it stays visible after later
        // removals.
        if (taskAttachments.size() > 0) {
            linearLayoutAttachments.setVisibility(View.VISIBLE);
        }

        // The strip is rebuilt from taskAttachments on every call, so calling it after each pick
        // never duplicates tiles.
        attachmentsList.removeAllViews();

        for (int i = 0; i < taskAttachments.size(); i++) {
            final TaskAttachment attachment = taskAttachments.get(i);

            final FrameLayout frameLayout = new FrameLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Sizes here are raw pixels: 20px right padding and an 80x80 remove button pinned to
            // the tile's right edge.
            frameLayout.setPadding(0, 0, 20, 0);
            frameLayout.setLayoutParams(layoutParams);

            final ImageView imageViewRemove = new ImageView(context);
            imageViewRemove.setVisibility(View.VISIBLE);
            imageViewRemove.setAdjustViewBounds(true);
            imageViewRemove.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            imageViewRemove.setImageResource(R.drawable.ic_delete_white_36dp);
            imageViewRemove.setLayoutParams(new FrameLayout.LayoutParams(80, 80, Gravity.RIGHT));
            imageViewRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the view, the stored attachment and its entry in taskAttachments,
                    // so the attachment limit counts only the files still attached.
                    attachmentsList.removeView(frameLayout);
                    attachment.Delete(context);
                    taskAttachments.remove(attachment);
                }
            });

            final ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);

            boolean setDocument = false;

            // Images are detected by a .jpg, .png, .jpeg or .gif substring in the name,
            // case-insensitive; Picasso loads them resized to 1024px wide, with height 0 keeping
            // the aspect ratio, and other types get a document tile.
            if (attachment.File == null) {
                if (attachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".png") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {
                    Picasso.with(context)
                            .load(attachment.URL_Thumb)
                            .resize(1024, 0)
                            .into(imageView);
                } else {
                    setDocument = true;
                }
            } else {
                // With a local path the file's name decides image or document, and Picasso loads
                // straight from the file.
                File f = new File(attachment.File);

                if (f == null) {
                    if (attachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".png") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1 || attachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {
                        Picasso.with(context)
                                .load(attachment.URL_Thumb)
                                .resize(1024, 0)
                                .into(imageView);
                    } else {
                        setDocument = true;
                    }
                } else {
                    if (f.getName().toLowerCase().indexOf(".jpg") > -1 || f.getName().toLowerCase().indexOf(".png") > -1 || f.getName().toLowerCase().indexOf(".jpeg") > -1 || f.getName().toLowerCase().indexOf(".gif") > -1) {
                        Picasso.with(context)
                                .load(f)
                                .resize(1024, 0)
                                .into(imageView);
                    } else {
                        setDocument = true;
                    }
                }
            }

            // Document tiles show an icon chosen by extension above the file name, ellipsized to
            // one line.
            if (setDocument) {
                String extension;
                TextView documentTextView = new TextView(context);

                if (attachment.File == null) {
                    // The extension keeps its dot, so "report.pdf" gives ".pdf" for the icon
                    // lookup.
                    extension = attachment.Name.substring(attachment.Name.lastIndexOf("."));

                    documentTextView.setText(attachment.Name);
                } else {
                    File f = new File(attachment.File);

                    if (f == null) {
                        extension = attachment.Name.substring(attachment.Name.lastIndexOf("."));

                        documentTextView.setText(attachment.Name);
                    } else {
                        extension = f.getName().substring(f.getName().lastIndexOf("."));

                        documentTextView.setText(f.getName());
                    }
                }

                documentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                documentTextView.setTextSize(12);
                documentTextView.setEllipsize(TextUtils.TruncateAt.END);
                documentTextView.setLines(1);
                documentTextView.setTextColor(Color.parseColor("#5a5a5a"));

                LinearLayout outer = new LinearLayout(context);
                LinearLayout.LayoutParams paramsLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 140);
                paramsLinearLayout.setMargins(0, 0, 0, Functions.dpToPx(5, context));
                outer.setLayoutParams(paramsLinearLayout);
                outer.setGravity(Gravity.CENTER_HORIZONTAL);

                final ImageView documentImageView = new ImageView(context);
                // FileUtils.GetFileImage maps the dotted extension to a drawable resource for the
                // icon.
                documentImageView.setImageResource(FileUtils.GetFileImage(extension));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(130, 130);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                documentImageView.setLayoutParams(params);

                outer.addView(documentImageView);

                LinearLayout doc = new LinearLayout(context);
                // Document tiles are 100dp wide and centre their icon and name vertically.
                doc.setLayoutParams(new LinearLayout.LayoutParams(Functions.dpToPx(100, context), LinearLayout.LayoutParams.MATCH_PARENT));
                doc.setOrientation(LinearLayout.VERTICAL);
                doc.setGravity(Gravity.CENTER_VERTICAL);
                doc.addView(outer);
                doc.addView(documentTextView);

                frameLayout.addView(doc);
            } else {
                frameLayout.addView(imageView);
            }

            // The remove button is added last, so it draws on top of the image or document view.
            frameLayout.addView(imageViewRemove);

            attachmentsList.addView(frameLayout);
        }
    }

    /**
     * Returns true when write access is already available or not requested at runtime; otherwise
     * it asks with request code 2 and returns false without waiting.
     */
    private boolean checkPerWrite() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    }

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Function which gets called after an activity called by startActivityForResult has finished
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1002, the file pick, is handled; every other code passes through the
        // switch unchanged.
        switch (requestCode) {
            case 1002: {
                // Cancelled picks are ignored.
                if (resultCode == RESULT_OK) {
                    // FileUtils.getPath turns the returned content URI into a path whose extension
                    // and size are checked below.
                    String path = FileUtils.getPath(context, data.getData());
                    // The extension includes its dot; a path with no dot gets an empty extension
                    // and is rejected before the file-type check runs.
                    int dotIndex = path.lastIndexOf(".");
                    String extension = dotIndex >= 0 ? path.substring(dotIndex) : "";

                    if (dotIndex < 0 || !FileUtils.IsValidFileType(extension)) {
                        Toast.makeText(context, "No valid file type", Toast.LENGTH_SHORT).show();
                    } else {
                        File f = new File(path);

                        // f.length() / 1024 is in KB, so maxFileSize is in KB and the message
                        // divides by 1024.0 to show MB; for example 10240 shows "10MB". A path
                        // that does not exist skips the size check.
                        if (f.exists() && (f.length() / 1024) > Functions.maxFileSize) {
                            Toast.makeText(context, "Your file is larger than " + String.format("%.0f", Functions.maxFileSize / 1024.0) + "MB", Toast.LENGTH_SHORT).show();
                        } else {
                            // TaskID 0 plus the draft hash marks the file as belonging to the
                            // unsaved task; the save handler moves it to the real task ID.
                            TaskAttachment attachment = new TaskAttachment();
                            attachment.TaskID = 0;
                            attachment.Hash = hash;
                            attachment.File = path;
                            attachment.Thumb = path;
                            attachment.Commit(context);

                            // The list is reloaded from storage by hash rather than appended to,
                            // so it matches what the save handler will relink.
                            taskAttachments = new TaskAttachment().GetFromHash(context, hash);

                            // The strip is redrawn from the reloaded list so the new file shows at
                            // once.
                            setAttachments();
                        }
                    }
                }
            }
            break;
        }

    }
}
