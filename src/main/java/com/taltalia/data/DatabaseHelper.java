/*
 * Creates the everyday.db schema when the file is new and shares one database object among its
 * users through SQLite reference counting. getWritableDatabase and getReadableDatabase each add a
 * reference that the caller releases with close(), while openDatabase and closeDatabase do the
 * same for callers that keep no handle, counting them in openCount. Closing one reference does not
 * shut the database while other references remain, so callers on other threads keep working.
 */
package com.taltalia.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store (DayDataCenter, LessonRepository). Columns are in the order the index
 * reads of those classes need; times are seconds unless a name says otherwise (tsBirthday is ms).
 * Every handed-out handle holds its own reference on the one shared database: openDatabase is
 * paired with closeDatabase, and a get*Database() handle with its close(). Neither closes the
 * database while another caller still uses it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "everyday.db";
    /**
     * onCreate runs only for a new file; an existing file at a lower version goes to onUpgrade
     * instead, which changes nothing here.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each entry is the text that follows CREATE TABLE: a table name and its column list. Only
     * tables with an AUTOINCREMENT id have a key; the others accept the same row twice and keep
     * both.
     */
    private static final String[] TABLES = {
            "user (uid INTEGER, phone TEXT, verified INTEGER, tsBirthday INTEGER, ismale INTEGER, height INTEGER, "
                    + "nickname TEXT, occupation INTEGER, target INTEGER, targetAddition TEXT, photoUri TEXT, "
                    + "photoPath TEXT, idCard TEXT)",
            "gym_selected (uid INTEGER, gid INTEGER)",
            "try_item (id INTEGER, uid INTEGER, gid INTEGER, cid INTEGER, timestamp INTEGER, try_timestamp INTEGER)",
            "coaches (id INTEGER, gid INTEGER, name TEXT, title TEXT, info TEXT, image_uri TEXT, image_path TEXT, "
                    + "head_uri TEXT, head_path TEXT, phone TEXT)",
            "gymRooms (id INTEGER, gid INTEGER, name TEXT, info TEXT, image_uri TEXT, image_path TEXT)",
            "schedules (id INTEGER, gid INTEGER, name TEXT, name_en TEXT, level INTEGER, lid INTEGER, cname TEXT, "
                    + "start_time INTEGER, end_time INTEGER, day INTEGER)",
            "schedule_locations (id INTEGER, gid INTEGER, name TEXT)",
            "gym_notices (id INTEGER, gid INTEGER, title TEXT, info TEXT, timestamp INTEGER, image_uri TEXT, "
                    + "image_path TEXT, detail TEXT)",
            "sign_week_counts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, gid INTEGER, count INTEGER)",
            "diet_record (uid INTEGER, tid INTEGER, timestamp INTEGER)",
            "diet_record_item (uid INTEGER, tid INTEGER, timestamp INTEGER, fid INTEGER, count INTEGER)",
            "diet_record_photo (uid INTEGER, tid INTEGER, timestamp INTEGER, image_uri TEXT, image_path TEXT)",
            "food_add_history (uid INTEGER, timestamp INTEGER, fid INTEGER)",
            "water_records (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, value INTEGER, timestamp INTEGER)",
            "steps (uid INTEGER, timestamp INTEGER, count INTEGER, seconds INTEGER)",
            "health_record (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, devMac TEXT, timestamp INTEGER)",
            "health_record_unsaved (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, devMac TEXT, timestamp INTEGER)",
            "health_record_item (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, timestamp INTEGER, type TEXT, "
                    + "value TEXT)",
            "coach_version (gid INTEGER, version INTEGER)",
            "coach_my_coach (gid INTEGER, uid INTEGER, cid INTEGER)",
            "star_coaches (id INTEGER, gid INTEGER)",
            "workout_plans (id INTEGER, uid INTEGER, gid INTEGER, timestamp INTEGER, focus TEXT, item0 TEXT, "
                    + "item1 TEXT, item2 TEXT, item3 TEXT, item4 TEXT, item5 TEXT, item6 TEXT)",
            "workout_record (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, timestamp INTEGER)",
            "workout_record_item (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, timestamp INTEGER, "
                    + "itemId INTEGER, tid INTEGER, count TEXT)",
            "gyms (gid INTEGER, name TEXT, name_en TEXT, logo_uri TEXT, logo_path TEXT, image_uri TEXT, "
                    + "image_path TEXT, video_uri TEXT, location TEXT, tel TEXT, info TEXT, open_time INTEGER, "
                    + "close_time INTEGER, lat INTEGER, lon INTEGER)",
            "frozen_lessons (id INTEGER, uid INTEGER, gid INTEGER, cid INTEGER, record_time INTEGER, "
                    + "start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT)",
            "temp_lessons (id INTEGER, uid INTEGER, gid INTEGER, cid INTEGER, record_time INTEGER, "
                    + "start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT)",
            "lesson_images (lid INTEGER, image_uri TEXT, image_path TEXT)",
            "lesson_sum (uid INTEGER, gid INTEGER, total INTEGER, learnt INTEGER, remain INTEGER, "
                    + "remain_money INTEGER)"
    };

    private static DatabaseHelper instance;

    /**
     * The last handle openDatabase returned; closeDatabase releases a reference through it, and
     * every call hands back the same shared object while it stays open.
     */
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private int openCount;

    private DatabaseHelper(Context context) {
        // The application context keeps the long-lived singleton from holding on to an Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads asking at once still get one helper and therefore one database
     * object.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Example: the entry "gyms (gid INTEGER, ...)" runs as CREATE TABLE gyms (gid INTEGER,
        // ...);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + ";");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }

    /** The shared database with one more reference; its close() gives that reference back. */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Always the writable database, so readers and writers share one object and one reference
        // count.
        return getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // The added reference belongs to the caller; the helper's own reference keeps the database
        // open after every caller has closed. Example: two callers take one each (three with the
        // helper's), both close, and one remains.
        db.acquireReference();
        return db;
    }

    /** Opens the shared database for a caller that ends with closeDatabase(). */
    public synchronized SQLiteDatabase openDatabase(Context context) {
        // Example: two openDatabase calls and then one closeDatabase leave openCount at 1 with the
        // database still open for the other caller.
        openCount++;
        database = getWritableDatabase();
        return database;
    }

    /** Ends one openDatabase(); the database stays open while other callers hold it. */
    public synchronized void closeDatabase() {
        // At zero the call does nothing, so an unmatched closeDatabase cannot release a reference
        // that a get*Database() caller still holds.
        if (openCount > 0) {
            openCount--;
            database.close();
        }
    }
}
