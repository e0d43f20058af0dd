/*
 * Maps plain Java objects to rows of the shared DBHandler database by reflection. Each declared
 * field matches the column of the same name, and the supported field types are String, int,
 * boolean, boxed Double and Date. A mapped class names its table in a field called table and its
 * row key in an int field ID; Commit also reads a boolean field Insert. Init creates or extends a
 * table from a class's fields, ToList turns query rows into objects, and Commit and Delete write
 * single objects. Methods that take a Context first initialize the singleton, then wrap their
 * database work in one openDatabase/closeDatabase pair.
 */
package com.vallelia.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DBHelper {
    /**
     * Runs sql and builds one T per row with T's no-argument constructor, filling each declared
     * field whose name matches a result column. A row whose object cannot be created is skipped
     * silently, and an empty result gives an empty list.
     */
    public static <T> ArrayList<T> ToList(Context context, Class<T> obj, String sql) {
        Field[] fields = obj.getDeclaredFields();
        DBHandler.initializeInstance(context);
        Cursor cursor = DBHandler.getInstance().openDatabase().rawQuery(sql, null);
        ArrayList<T> list = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                try {
                    T w = obj.newInstance();
                    for (int i = 0; i < fields.length; i++) {
                        Field f = fields[i];
                        // -1 means the query returned no such column, so that field keeps its
                        // default value.
                        int index = cursor.getColumnIndex(f.getName());
                        if (index > -1) {
                            DBHelper.set(w, f, cursor, index);
                        }
                    }
                    list.add(w);
                } catch (Exception e) { }
                cursor.moveToNext();
            }
        }

        if (cursor != null)
            cursor.close();
        DBHandler.getInstance().closeDatabase();

        return list;
    }
    /**
     * Converts the cursor value according to the field's declared type. A field of any other type,
     * including primitive double, is left as it was. Booleans are read as integers: a value above
     * 0 gives true, anything else false.
     */
    private static<T> void set(Object w, Field f, Cursor data, int index) {
        try {
            if (f.getType() == String.class){
                f.set(w, data.getString(index));
            } else if (f.getType() == int.class) {
                f.set(w, data.getInt(index));
            } else if (f.getType() == boolean.class) {
                f.set(w, data.getInt(index) > 0 ? true : false);
            } else if (f.getType() == Double.class) {
                f.set(w, data.getDouble(index));
            } else if (f.getType() == Date.class) {
                String dateStr = data.getString(index);

                // Only text shaped like yyyy-MM-dd HH:mm:ss, which is the form SQLite's
                // CURRENT_TIMESTAMP default writes, will parse. Anything else, including a null
                // column, leaves the field unchanged.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en", "EN"));
                Date convertedCreated = new Date();
                try {
                    convertedCreated = dateFormat.parse(dateStr);
                    f.set(w, convertedCreated);
                } catch (ParseException e) {
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Saves obj into the table named by its table field. It updates the row whose id equals ID
     * when ID is nonzero and Insert is false, and inserts a new row otherwise. After an insert,
     * the new row id is written back into ID; SQLiteDatabase.insert returns -1 on failure, so ID
     * then becomes -1. Without a table field, nothing is written.
     */
    public static <T> void Commit(Context context, T obj) {
        ContentValues values = new ContentValues();
        Field[] fields = obj.getClass().getDeclaredFields();

        String table = "";
        boolean insert = false;
        int ID = 0;
        try {
            table = (String)obj.getClass().getDeclaredField("table").get(obj);
            insert = (boolean)obj.getClass().getDeclaredField("Insert").get(obj);
            ID = (int)obj.getClass().getDeclaredField("ID").get(obj);
        } catch (IllegalAccessException e) {e.printStackTrace();} catch (NoSuchFieldException e) {e.printStackTrace();}

        if (table != null && table != "") {
            DBHandler.initializeInstance(context);
            SQLiteDatabase db = DBHandler.getInstance().openDatabase();
            // Queried only for its column names, so fields with no matching column in the table
            // are not written.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                try {
                    // ID is left out of the values, so an insert gets a fresh autoincrement key
                    // and an update never changes the key.
                    if(!f.getName().equals("ID") && cursor.getColumnIndex(f.getName()) > -1) {
                        if (f.getType() == String.class) {
                            values.put(f.getName(), (String) f.get(obj));
                        } else if (f.getType() == int.class) {
                            values.put(f.getName(), (int) f.get(obj));
                        } else if (f.getType() == boolean.class) {
                            values.put(f.getName(), (boolean) f.get(obj));
                        } else if (f.getType() == Double.class) {
                            values.put(f.getName(), (Double) f.get(obj));
                        } else if (f.getType() == Date.class) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en", "EN"));
                            Calendar c = Calendar.getInstance(new Locale("en", "EN"));
                            Date d = (Date) f.get(obj);

                            if (d == null) {
                                values.put(f.getName(), "null");
                            } else {
                                c.setTime((Date) f.get(obj));
                                values.put(f.getName(), dateFormat.format(c.getTime()));
                            }
                        }
                    }
                } catch (Exception e) { }
            }
            cursor.close();
            // For example, ID 5 with Insert false updates row 5, while ID 5 with Insert true
            // inserts a new row and replaces ID with the new key.
            if (ID != 0 && !insert) {
                db.update(table, values, "id=" + ID, null);
            } else {
                long insertedID = db.insert(table, null, values);
                try {
                    obj.getClass().getDeclaredField("ID").set(obj, (int)insertedID);
                } catch (IllegalAccessException e) {} catch (NoSuchFieldException e) {}
            }

            DBHandler.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes the row whose id equals obj's ID from obj's table. If there is no ID field, ID stays
     * 0, which matches no autoincrement row because those keys start at 1.
     */
    public static <T> void Delete(Context context, T obj) {

        String table = "";
        try {
            table = (String) obj.getClass().getDeclaredField("table").get(obj);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }

        int ID = 0;
        try {
            ID = (int) obj.getClass().getDeclaredField("ID").get(obj);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }

        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        db.execSQL("delete from "+ table + " where id=" + ID);

        DBHandler.getInstance().closeDatabase();
    }

    /**
     * Makes sure the table named by the class's table field exists, with a column for each mapped
     * field. That field is read with the Class object as the target, so it has to be static. A new
     * table gets every mapped field as a column, with ID as the autoincrement primary key; an
     * existing table only gains the columns it lacks.
     */
    public static <T> void Init(Context context, Class<T> obj){
        DBHandler.initializeInstance(context);
        SQLiteDatabase db = DBHandler.getInstance().openDatabase();

        String table = "";
        try {
            table = (String)obj.getDeclaredField("table").get(obj);
        } catch (IllegalAccessException e) {e.printStackTrace();} catch (NoSuchFieldException e) {e.printStackTrace();}

        if (table != null && table != "") {
            boolean tableExists = TableExists(db, table);

            StringBuilder sql = new StringBuilder();
            Field[] fields = obj.getDeclaredFields();

            if (!tableExists) {
                ArrayList<String> columns = new ArrayList<>();
                sql.append("CREATE TABLE ").append(table).append("(");
                for (int i = 0; i < fields.length; i++) {
                    String type = "";
                    String index = "";
                    Field f = fields[i];
                    if (f.getType() == int.class) {
                        type = "INTEGER";
                    } else if (f.getType() == boolean.class) {
                        type = "INTEGER";
                    } else if (f.getType() == Double.class) {
                        type = "DECIMAL(18,2)";
                    } else if (f.getType() == Date.class) {
                        type = "DATETIME";
                    } else if (f.getType() == String.class) {
                        type = "TEXT";
                    }

                    // table itself never becomes a column, and fields of unmapped types are
                    // skipped.
                    if (type != "" && !f.getName().equals("table")) {
                        if (f.getName().equals("ID")) {
                            index = "PRIMARY KEY AUTOINCREMENT";
                        }
                        columns.add((f.getName() + " " + type + " " + index));
                    }
                }
                sql.append(TextUtils.join(", ", columns)).append(");");
                db.execSQL(sql.toString());
            } else {
                for (int i = 0; i < fields.length; i++) {
                    String type = "";
                    Field f = fields[i];

                    String nameLower = f.getName().toLowerCase();
                    String nameUpper = f.getName().toUpperCase();
                    // The existing-column check tries three spellings: for a field named headline
                    // it looks for headline, HEADLINE and Headline.
                    String nameFirstLetter = f.getName().substring(0, 1).toUpperCase() + f.getName().substring(1);

                    if (f.getType() == int.class) {
                        type = "INTEGER";
                    } else if (f.getType() == boolean.class) {
                        type = "INTEGER";
                    } else if (f.getType() == Double.class) {
                        type = "DECIMAL(18,2)";
                    } else if (f.getType() == Date.class) {
                        type = "DATETIME";
                    } else if (f.getType() == String.class) {
                        type = "TEXT";
                    }

                    if (type != "" && !f.getName().equals("table")) {
                        // A fresh query for each field also sees columns that ALTER statements
                        // added for earlier fields in this loop.
                        Cursor existsCursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
                        if (existsCursor.getColumnIndex(nameLower) == -1 && existsCursor.getColumnIndex(nameUpper) == -1 && existsCursor.getColumnIndex(nameFirstLetter) == -1) {
                            Annotation an = f.getAnnotation(Virtual.class);
                            if (an == null) {
                                // New columns get the same SQL types as in the create branch, and
                                // rows already in the table hold NULL in them.
                                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + type + ";");
                            }
                        }

                        if (existsCursor != null)
                            existsCursor.close();
                    }
                }
            }
        }

        DBHandler.getInstance().closeDatabase();
    }
    /**
     * Looks the name up in sqlite_master with bound arguments, and any matching row means the
     * table exists. A null name, a null database or a closed database returns false without
     * running a query.
     */
    public static boolean TableExists(SQLiteDatabase db, String tableName) {
        boolean r = false;
        if(tableName == null || db == null || !db.isOpen()) {
            return r;
        }
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                r = true;
                cursor.moveToNext();
            }
        }
        cursor.close();
        return r;
    }
    /**
     * Returns false only when the query runs and has no such column; any exception, such as a
     * missing table, leaves the result true. The finally block returns the borrowed connection
     * even when the query fails.
     */
    public static boolean ColumnExists(Context context, String table, String column) {
        boolean re = true;
        try {
            DBHandler.initializeInstance(context);
            SQLiteDatabase db = DBHandler.getInstance().openDatabase();
            Cursor mCursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
            if (mCursor.getColumnIndex(column) == -1) {
                re = false;
            }

            if (mCursor != null)
                mCursor.close();
        } catch (Exception e) {
        } finally {
            DBHandler.getInstance().closeDatabase();
        }

        return re;
    }

    // Marks fields that get no column of their own when an existing table is extended.
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Virtual {}
}
