/*
 * Opens and manages the app's local SQLite file ido.db through one shared helper, and copies that
 * file to and from external storage. initializeInstance must run before getInstance. Code then
 * borrows the connection with openDatabase and returns it with closeDatabase; the two share a
 * counter, so the database stays open while any borrow is outstanding. onCreate builds the schema
 * the first time the file is opened. The import methods overwrite the file directly and then
 * reopen it, and export writes either the live database file or a supplied stream into an iDO
 * folder under the public Downloads directory.
 */
package com.vallelia.app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DBHandler extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper; onUpgrade does nothing, so raising this value changes no schema
     * on devices that already have the file.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ido.db";
    /**
     * The shared helper that initializeInstance creates; getInstance throws until it is set.
     */
    private static DBHandler instance;

    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Resolved from the context here, so the import methods can overwrite the file without
        // needing a context of their own.
        DB_FILEPATH = context.getDatabasePath(DATABASE_NAME).getPath();
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables
        db.execSQL("DROP TABLE IF EXISTS tblWorkspaces");
        // Every table has a local autoincrement ID and an OnlineID. All tables except tblProtocol
        // also carry the three Synchronized_ columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS tblWorkspaces (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, UserID INTEGER, Headline TEXT, Description TEXT, Hash TEXT, created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblProjects");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblProjects (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, WorkspaceID INTEGER, UserID INTEGER, Headline TEXT, Description TEXT, Hash TEXT, created DATETIME DEFAULT CURRENT_TIMESTAMP, startdate DATETIME DEFAULT CURRENT_TIMESTAMP, enddate DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblTasks");
        // The statement continues on the next line. Duration DECIMAL(18,2) is the same column type
        // that DBHelper.Init gives to Double fields.
        db.execSQL("CREATE TABLE IF NOT EXISTS tblTasks (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, ProjectID INTEGER, WorkspaceID INTEGER, UserID INTEGER, Status INTEGER, AssignedUserID INTEGER, AssignedProfilePicture TEXT, My INTEGER, Headline TEXT, Priority INTEGER, Description TEXT, Hash TEXT, created DATETIME DEFAULT CURRENT_TIMESTAMP, startdate DATETIME DEFAULT CURRENT_TIMESTAMP, enddate DATETIME DEFAULT CURRENT_TIMESTAMP, completedate DATETIME DEFAULT CURRENT_TIMESTAMP, ReminderDate DATETIME DEFAULT NULL, Date DATETIME DEFAULT NULL, SelectedReminder INTEGER, SelectedRepetition INTEGER, RecurringAlarm TEXT," +
                "Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER, Sort INTEGER DEFAULT 0, Duration DECIMAL(18,2));");

        db.execSQL("DROP TABLE IF EXISTS tblUsers");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblUsers (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, WorkspaceID INTEGER, UserID INTEGER, Author INTEGER, Members INTEGER, Name TEXT, Own INTEGER, ProfilePicture TEXT, Created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblUserProfile");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblUserProfile (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, UserID INTEGER, Picture TEXT, EMail TEXT, Fullname TEXT, Created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblNotifications");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblNotifications (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, WorkspaceID INTEGER, Workspace TEXT, NotificationStatus INTEGER, Created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblAttachments");
        // Square brackets quote the identifier, so the stored column name is File.
        db.execSQL("CREATE TABLE IF NOT EXISTS tblAttachments (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, TaskID INTEGER, UserID INTEGER, Name TEXT, [File] TEXT, Thumb INTEGER, Hash TEXT, URL TEXT, URL_Thumb TEXT, Extension TEXT, created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblTaskID_UserID");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblTaskID_UserID (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, TaskID INTEGER, UserID INTEGER, ByUserID INTEGER, created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblInvitations");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblInvitations (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, WorkspaceID INTEGER, UserID INTEGER, Hash TEXT, EMail TEXT, created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblComments");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblComments (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, TaskID INTEGER, UserID INTEGER, Comment TEXT, EMail TEXT, Picture TEXT, Name TEXT, Created DATETIME DEFAULT CURRENT_TIMESTAMP, Synchronized_Insert INTEGER, Synchronized_Update INTEGER, Synchronized_Delete INTEGER);");

        db.execSQL("DROP TABLE IF EXISTS tblProtocol");
        db.execSQL("CREATE TABLE IF NOT EXISTS tblProtocol (ID INTEGER PRIMARY KEY AUTOINCREMENT, OnlineID INTEGER, ReferenceID INTEGER, UserID INTEGER, TypeID INTEGER, Action TEXT, Columns TEXT, Created DATETIME DEFAULT CURRENT_TIMESTAMP);");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Creates the helper only once, from the first context given; later calls keep that object
     * whatever context they pass. It also points mDatabaseHelper at the new object, which
     * openDatabase depends on.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DBHandler(context);
            mDatabaseHelper = instance;
        }
    }
    /**
     * Never creates the helper, so initializeInstance must already have run in this process.
     */
    public static synchronized DBHandler getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBHandler.class.getSimpleName() +
                            " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }
    /**
     * Holds the same object as instance once initializeInstance has run. openDatabase goes through
     * this static, so any DBHandler object hands out the singleton's connection.
     */
    private static SQLiteOpenHelper mDatabaseHelper;

    /**
     * Counts openDatabase calls that closeDatabase has not yet matched.
     */
    private int mOpenCounter;

    private SQLiteDatabase mDatabase;

    /**
     * Only the first borrower opens the connection, and later borrowers get the same object. For
     * example, two nested opens raise the count to 2, and the database closes only after both have
     * called closeDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if(mOpenCounter == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }
    /**
     * Each call must follow a matching openDatabase. The count drops by one, and at zero the
     * connection closes, so the next openDatabase reopens it.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if(mOpenCounter == 0) {
            mDatabase.close();
        }
    }

    /**
     * Copies in 1 KB chunks and closes both streams, also when the copy fails. Errors are printed
     * and then passed on, so the caller does not take a partial or empty file for a copy.
     */
    public static void copyInputStreamToFile( InputStream in, File file ) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Writes the given stream to Downloads/iDO/<name> and returns a File for that path. mkdir
     * creates only the last folder level, so Downloads itself must already exist. A file of the
     * same name is overwritten from its start.
     */
    public static File exportDatabase(String name, InputStream fs) throws IOException {
        String outFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/iDO/" + name;
        String outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/iDO/";
        File dNew = new File(outDir);
        if(!dNew.exists()) {
            dNew.mkdir();
        }
        File fNew = new File(outFileName);
        if(!fNew.exists()) {
            fNew.createNewFile();
        }

        copyInputStreamToFile(fs, fNew);
        File fileOut = new File(outFileName);
        return fileOut;
    }
    /**
     * This is the path of ido.db that the context gives. Import and export both read and write
     * this file directly, outside SQLiteOpenHelper.
     */
    private final String DB_FILEPATH;

    /**
     * Replaces ido.db with the file at dbPath. It returns false when that file does not exist, and
     * the database is left closed either way. On the singleton, close() also closes the connection
     * openDatabase shares, so no borrow should be outstanding while importing.
     */
    public boolean importDatabase(String dbPath) throws IOException {
        // Close the open database before its file is overwritten.
        close();
        File newDb = new File(dbPath);
        File oldDb = new File(DB_FILEPATH);
        if (newDb.exists()) {
            com.vallelia.app.util.FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
            // Open the copied database once.
            getWritableDatabase().close();
            return true;
        }
        return false;
    }
    /**
     * Works like the path overload but skips the existence check: a missing file makes
     * FileInputStream throw FileNotFoundException, after the database has already been closed.
     */
    public boolean importDatabase(File newDb) throws IOException {
        // Close the open database before its file is overwritten.
        close();

        File oldDb = new File(DB_FILEPATH);
        com.vallelia.app.util.FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
        // Open the copied database once.
        getWritableDatabase().close();
        return true;
    }

    /**
     * Copies the raw ido.db file, read straight from disk rather than through the helper, into
     * Downloads/iDO and returns the new file. The source stream opens first, so a missing database
     * file throws before any folder is created.
     */
    public static File exportDatabase(boolean withDate, Context mContext) throws IOException {
        String inFileName = mContext.getDatabasePath(DATABASE_NAME).getPath();
        File dbFile = new File(inFileName);
        FileInputStream fis = new FileInputStream(dbFile);

        Calendar date = new GregorianCalendar();
        int year = date.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to give 1 to 12.
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);

        // HOUR_OF_DAY is the 24-hour clock, so 9 AM and 9 PM give 9 and 21.
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minutes = date.get(Calendar.MINUTE);
        int seconds = date.get(Calendar.SECOND);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/iDO");
        if (!folder.exists()) folder.mkdir();

        String outFileName;
        if (withDate) {
            // The parts are joined with no separators or zero padding. For example, month 3, day 7
            // and the time 9:05:02 add the digits 37952 after the year.
            outFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/iDO/" + "iDO-" + String.valueOf(year) + String.valueOf(month) + String.valueOf(day) + String.valueOf(hour) + String.valueOf(minutes) + String.valueOf(seconds) + ".db";
        } else {
            // The name comes from Functions.getBackupDBName; an existing file with that name is
            // overwritten.
            outFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/iDO/" + Functions.getBackupDBName(mContext);
        }
        // Handing fis to try-with-resources closes it along with the output, even when the copy
        // fails.
        try (FileInputStream input = fis; OutputStream output = new FileOutputStream(outFileName)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0)
            {
                output.write(buffer, 0, length);
            }
            output.flush();
        }

        File fileOut = new File(outFileName);
        return fileOut;
    }
    /**
     * Shortcut for the timestamped export.
     */
    public static File exportDatabase(Context context) throws IOException {
        return exportDatabase(true, context);
    }
}
