/*
 * Keeps the app's local data on the device. A lazily created singleton reads and writes rows in an
 * SQLite database obtained from DatabaseHelper, and keeps the current user id and a gym-room
 * version in the default SharedPreferences. Every storage method takes a Context. Many of them
 * pair the helper's openDatabase with closeDatabase, while several readers use getReadableDatabase
 * or getWritableDatabase and close that database directly. Timestamps and durations in the diet,
 * water, step, health, workout, schedule, notice and gym tables are milliseconds in Java and whole
 * seconds in storage: they are divided by 1000 on write and multiplied by 1000 on read. Saves
 * commonly look the row up first and then update or insert, or delete every row for a key and
 * re-insert; the signed-in user and coach are cached in fields once known.
 */
package com.taltalia.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import com.taltalia.data.util.TimeUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayDataCenter {
    /**
     * Single shared instance created by getInstance; the cached user and coach below live on it,
     * so every caller sees the same cache.
     */
    private static DayDataCenter ourInstance = null;
    /**
     * Cached profile of the signed-in user, null until getCurrentUser loads it, setCurrentUser
     * sets it, or a user save matches the current uid. getCurrentUid prefers it over the stored
     * preference, and saveSignWeekCount, loadSignWeekCount and saveStep read its id directly, so
     * they need it set first.
     */
    private UserProfile user;
    /**
     * Cached coach returned by getCurrentCoach; it stays null until that method finds a row, and
     * no other method in this class assigns it.
     */
    private Coach coach;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DayDataCenter getInstance() {
        if (ourInstance == null) {
            ourInstance = new DayDataCenter();
        }
        return ourInstance;
    }

    /**
     * Private so that instances come only from getInstance; both caches start empty.
     */
    private DayDataCenter() {
        this.user = null;
        this.coach = null;
    }

    /**
     * Returns the cached user's id when one is held, otherwise the id kept in preferences. That
     * stored id is 0 when none was ever saved or after clearCurrentUid. Because the cache wins,
     * clearing the stored id alone does not change the result while a user is cached.
     */
    public int getCurrentUid(Context context){
        if (this.user == null){
            return loadSavedUid(context);
        }else {
            return this.user.getId();
        }
    }

    /**
     * Reads the id from the app's default SharedPreferences, falling back to 0 when the key is
     * absent.
     */
    private int loadSavedUid(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("DayDataCenterKeyForUid", 0);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following loadSavedUid already sees the new id.
     */
    private void saveUid(int uid, Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("DayDataCenterKeyForUid", uid);
        editor.apply();
    }

    /**
     * Stores 0, the same value loadSavedUid returns for a missing key, so getCurrentUser and
     * getCurrentCoach treat nobody as signed in unless a user or coach is already cached.
     */
    public void clearCurrentUid(Context context){
        this.saveUid(0, context);
    }

    /**
     * Kept in preferences rather than SQLite; 0 when no version was ever saved.
     */
    public int getGymRoomVersion(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("DayDataCenterKeyForGymRoomVersion", 0);
    }

    /**
     * Overwrites any previous version under the same key; the caller decides when a newer version
     * should be stored.
     */
    public void saveGymRoomVersion(int version, Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("DayDataCenterKeyForGymRoomVersion", version);
        editor.apply();
    }
    //gym_selected
    int loadSelectedGym(int uid, Context context){
        // Looks up the gym chosen by a user and returns the second column of the first matching
        // row. When the user has no row it returns -1, so callers can tell "no choice" apart from
        // a gym id.
        Log.d("Day_DataCenter", "load selected gym");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM gym_selected WHERE uid=?;", new String[]{Integer.toString(uid)});

        int gid;
        if (cursor.moveToNext()) {
            gid = cursor.getInt(1);
            // Both branches release the cursor and the helper's database before the value is
            // returned.
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase();
        }else{
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            gid = -1;
        }
        return gid;
    }

    void saveSelectedGym(int uid, int gid, Context context){
        // Upsert keyed on uid: an existing row gets its gid replaced, otherwise a new row is
        // inserted. As long as rows are written only here, each user keeps at most one selection.
        Log.d("Day_DataCenter","save selected gym");

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        // The query only decides between UPDATE and INSERT; its rows are never read.
        Cursor cursor = db.rawQuery("SELECT * FROM gym_selected WHERE uid=?;", new String[]{Integer.toString(uid)});
        if(cursor.moveToNext()) {
            db.execSQL("UPDATE gym_selected SET gid=? WHERE uid=?;",
                    new String[]{Integer.toString(gid), Integer.toString(uid)});
        }else {
            db.execSQL("INSERT INTO gym_selected (uid,gid) VALUES (?,?);",
                    new String[]{Integer.toString(uid), Integer.toString(gid)});
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    void saveTry(TrialInfo trial, Context context){
        // Upserts a trial keyed on its id. Its two timestamps are written as given, without the
        // division by 1000 that the other tables use.
        Log.d("Day_DataCenter", "save try");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM try_item WHERE id=?;", new String[]{Integer.toString(trial.getId())});
        if(cursor.moveToNext()) {
            db.execSQL("UPDATE try_item SET uid=?,gid=?,cid=?,timestamp=?,try_timestamp=?" +
                            "WHERE id=?;",
                    new String[]{Integer.toString(trial.getUid()), Integer.toString(trial.getGid()),
                            Integer.toString(trial.getCid()),
                            Long.toString(trial.getTimestamp()),
                            Long.toString(trial.getTryTimestamp()),
                            Integer.toString(trial.getId())});
        }else {
            db.execSQL("INSERT INTO try_item (id,uid,gid,cid,timestamp,try_timestamp) " +
                            "VALUES (?,?,?,?,?,?);",
                    new String[]{Integer.toString(trial.getId()), Integer.toString(trial.getUid()),
                            Integer.toString(trial.getGid()), Integer.toString(trial.getCid()),
                            Long.toString(trial.getTimestamp()),
                            Long.toString(trial.getTryTimestamp())});
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    TrialInfo loadTry(int uid, int gid, Context context){
        // Returns the first trial for the user and gym, or null when there is none. uid and gid
        // come from the arguments, so only columns 0, 3, 4 and 5 are read from the row.
        Log.d("Day_DataCenter", "load local try");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM try_item WHERE uid=? AND gid=?;", new String[]{Integer.toString(uid), Integer.toString(gid)});
        if(cursor.moveToNext()) {
            TrialInfo trial;
            int id = cursor.getInt(0);
            int cid = cursor.getInt(3);
            long timestamp = cursor.getLong(4);
            long tryTimestamp = cursor.getLong(5);
            trial = new TrialInfo(id, uid, gid, cid, timestamp, tryTimestamp);
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            return trial;
        }else {
            cursor.close();
            DatabaseHelper.getInstance(context).closeDatabase();
            return null;
        }

    }

    /**
     * Opens the database with getReadableDatabase and closes it directly, instead of the
     * openDatabase/closeDatabase pair. An unknown gid yields an empty list, not null.
     */
    public ArrayList<Coach> loadCoaches(int gid, Context context) {
        ArrayList<Coach> coachList = new ArrayList<Coach>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM coaches WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            // Each row is mapped by coachFromCursor, which reads the coaches columns by position.
            Coach coach = coachFromCursor(cursor);
            coachList.add(coach);
        }
        cursor.close();
        db.close();
        return coachList;
    }

    /**
     * Returns every room stored for the gym. The gid column is not read back because the argument
     * already supplies it.
     */
    public ArrayList<GymRoom> loadGymRooms(int gid, Context context) {
        Log.d("Day_DataCenter", "Load Gym Rooms from db");
        ArrayList<GymRoom> gymRooms = new ArrayList<>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM gymRooms WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(2);
            String info = cursor.getString(3);
            String image_uri = cursor.getString(4);
            String image_path = cursor.getString(5);
            GymRoom g = new GymRoom(id, gid, name, info, image_uri, image_path);
            gymRooms.add(g);
        }
        cursor.close();
        db.close();
        return gymRooms;
    }

    /**
     * Replaces the gym's rooms: all rows for gid are deleted first, then each entry is inserted
     * under the gid argument rather than the room's own gid. An empty list therefore just clears
     * the gym's rooms.
     */
    public void saveGymRooms(int gid,  ArrayList<GymRoom> gymRooms, Context context) {
        Log.d("Day_DataCenter", "save Gym Rooms to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        db.execSQL("DELETE FROM gymRooms WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        for (int i = 0; i < gymRooms.size(); i++) {
            GymRoom g = gymRooms.get(i);
            db.execSQL("INSERT INTO gymRooms (id, gid,name,info,image_uri,image_path) " +
                            "VALUES (?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(g.getId()), Integer.toString(gid),
                            g.getName(), g.getInfo(), g.getImageUri(), g.getImagePath()});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Maps the current cursor row to a Coach by position: id, gid, name, title, info, image uri
     * and path, head uri and path, phone. The cursor must already be on a row; it is neither moved
     * nor closed here.
     */
    private Coach coachFromCursor(Cursor cursor){
        int id = cursor.getInt(0);
        int gid = cursor.getInt(1);
        String name = cursor.getString(2);
        String title = cursor.getString(3);
        String info = cursor.getString(4);
        String image_uri = cursor.getString(5);
        String image_path = cursor.getString(6);
        String head_uri = cursor.getString(7);
        String head_path = cursor.getString(8);
        String phone = cursor.getString(9);
        return new Coach(id, gid,name,title,info,image_uri, image_path, head_uri, head_path, phone);
    }

    /**
     * Returns the coach with this id, or null when no row matches.
     */
    public Coach loadCoach(int cid, Context context) {
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM coaches WHERE id=?;", new String[]{Integer.toString(cid)});

        Coach coach = null;
        if (cursor.moveToNext()) {
            coach = coachFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return coach;
    }

    /**
     * Loads the gym's timetable. Start and end times are stored in seconds and scaled to
     * milliseconds here; for example, a stored 3600 becomes 3600000.
     */
    public ArrayList<Schedule> loadSchedules(int gid, Context context) {
        ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM schedules WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(2);
            String nameEn = cursor.getString(3);
            int level = cursor.getInt(4);
            int lid = cursor.getInt(5);
            String cname = cursor.getString(6);
            Long startTime = cursor.getLong(7) * 1000;
            Long endTime = cursor.getLong(8) * 1000;
            int day = cursor.getInt(9);
            Schedule s = new Schedule(id, gid, name, nameEn, level, lid, cname, startTime,
                    endTime, day);
            scheduleList.add(s);
        }
        cursor.close();
        db.close();
        return scheduleList;
    }

    /**
     * Returns every location saved for the gym, reading only the id and name columns; the gid
     * comes from the argument.
     */
    public ArrayList<ScheduleLocation> loadScheduleLocations(int gid, Context context) {
        ArrayList<ScheduleLocation> scheduleLocationList = new ArrayList<ScheduleLocation>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM schedule_locations WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String name = cursor.getString(2);
            ScheduleLocation sl = new ScheduleLocation(id, gid, name);
            scheduleLocationList.add(sl);
        }
        cursor.close();
        db.close();
        return scheduleLocationList;
    }

    /**
     * Loads the gym's notices. The timestamp column holds seconds and becomes milliseconds, so a
     * stored 42 reads back as 42000.
     */
    public ArrayList<GymNotice> loadGymNotices(int gid, Context context) {
        ArrayList<GymNotice> gymNoticeList = new ArrayList<GymNotice>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM gym_notices WHERE gid=?;", new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String title = cursor.getString(2);
            String info = cursor.getString(3);
            Long timestamp = cursor.getLong(4) * 1000;
            String image_uri = cursor.getString(5);
            String image_path = cursor.getString(6);
            String detail = cursor.getString(7);
            GymNotice g = new GymNotice(id, gid, title, info, timestamp, image_uri, image_path, detail);
            gymNoticeList.add(g);
        }
        cursor.close();
        db.close();
        return gymNoticeList;
    }

    //sign_week_counts
    public void saveSignWeekCount(int gid, int count, Context context) {
        // Upserts one count per gym for the cached user, so a current user must be held before
        // calling. An existing row is updated through its id in column 0; otherwise a row is
        // inserted with the user, gym and count.
        int uid = this.user.getId();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM sign_week_counts WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid), Integer.toString(this.user.getId())});
        if(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            db.execSQL("UPDATE sign_week_counts SET count=? WHERE id=?;",
                    new String[]{Integer.toString(count), Integer.toString(id)});
        }else {
            db.execSQL("INSERT INTO sign_week_counts (uid,gid,count) " +
                            "VALUES (?, ?, ?);",
                    new String[]{Integer.toString(uid), Integer.toString(gid),
                            Integer.toString(count)});
        }//if
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }
    /**
     * Reads column 3 as the cached user's count at this gym. A missing row returns 0, so callers
     * cannot tell a stored 0 from no row.
     */
    public int loadSignWeekCount(int gid, Context context) {
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM sign_week_counts WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid), Integer.toString(this.user.getId())});

        int count;
        if (cursor.moveToNext()) {
            count = cursor.getInt(3);
        }else {
            count = 0;
        }
        cursor.close();
        db.close();
        return count;
    }

    //diet_record_item
    public ArrayList<DietFoodEntry> loadDietItems(SQLiteDatabase db, int uid, int tid, long timestamp){
        // Uses a database the caller already opened and leaves it open; only the cursor is closed
        // here. The millisecond timestamp is divided by 1000 to match the stored seconds, so 90500
        // ms looks up rows at 90.
        Log.d("Day_DataCenter","load diet record item array from db");
        ArrayList<DietFoodEntry> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(timestamp / 1000)});
        while (cursor.moveToNext()) {
            // Columns 3 and 4 hold the food id and its count.
            int fid = cursor.getInt(3);
            int count = cursor.getInt(4);
            DietFoodEntry dietItem = new DietFoodEntry(fid, count);
            list.add(dietItem);
        }//while
        cursor.close();
        return list;
    }

    //diet_record
    public DayRecord loadDietRecord(int uid, int tid, Long timestamp, Context context) {
        // Returns null unless a diet_record header row exists for the user, type and second. Items
        // and photos are gathered only once the header is found, through the same open database.
        // The returned record keeps the caller's millisecond timestamp rather than one rebuilt
        // from the row.
        Log.d("Day_DataCenter","load saved diet record array from db");
        DayRecord dietRecord = null;
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM diet_record WHERE uid=? AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid), Long.toString(timestamp/1000)});
        if (cursor.moveToNext()) {
            // Both helpers run before the cursor and database are released, because they borrow
            // db.
            ArrayList<DietFoodEntry> list = loadDietItems(db, uid, tid, timestamp);
            ArrayList<DietPhoto> photoList = loadDietPhotos(db, uid, tid, timestamp);
            dietRecord = new DayRecord(uid, tid,timestamp, list, photoList);
        }//if
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return dietRecord;
    }

    /**
     * Deletes one food entry, for the user reported by getCurrentUid, from the record at that type
     * and second. The record header and its photos stay.
     */
    public void deleteDietItem(Long timestamp, int tid, int fid, Context context){
        int uid = getCurrentUid(context);
        Log.d("Day_DataCenter","delete saved diet record item from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        db.execSQL("DELETE FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=? AND fid=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid),
                        Long.toString(timestamp / 1000), Integer.toString(fid)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Removes the photo matched by its URI from the current user's record. The header and food
     * items are untouched, and a URI with no row leaves the table unchanged.
     */
    public void deleteDietPhoto(Long timestamp, int tid, String image_uri, Context context){
        int uid = getCurrentUid(context);
        Log.d("Day_DataCenter","delete saved diet record photo from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        db.execSQL("DELETE FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=? AND image_uri=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid),
                        Long.toString(timestamp / 1000), image_uri});
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns every food the user has added, each paired with the time of its latest addition,
     * scaled from seconds to milliseconds.
     */
    ArrayList<DietRecord> loadFoodHistory(int uid, Context c) {
        Log.d("Day_DataCenter","loadHistoryFoodItemFromDb");
        ArrayList<DietRecord> list = new ArrayList<DietRecord>();

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = mDbHelper.openDatabase(c);

        Cursor cursor = db.rawQuery("SELECT * FROM food_add_history WHERE uid=?;",
                new String[]{Integer.toString(uid)});

        while(cursor.moveToNext()) {
            long timestamp = cursor.getLong(1) * 1000;
            int fid = cursor.getInt(2);
            DietRecord entry = new DietRecord(uid,timestamp, fid);
            list.add(entry);
        }//while
        cursor.close();
        DatabaseHelper.getInstance(c).closeDatabase();
        return list;
    }

    //diet_record_photo
    public ArrayList<DietPhoto> loadDietPhotos(SQLiteDatabase db, int uid, int tid, long timestamp){
        // Like loadDietItems, this borrows the caller's open database and closes only its cursor.
        // Columns 3 and 4 give the photo URI and local path.
        Log.d("Day_DataCenter","load diet record photo array from db");
        ArrayList<DietPhoto> list = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid),
                Long.toString(timestamp / 1000)});
        while (cursor.moveToNext()) {
            String image_uri = cursor.getString(3);
            String image_path = cursor.getString(4);
            DietPhoto dietRecordPhoto = new DietPhoto(image_uri, image_path);
            list.add(dietRecordPhoto);
        }//while
        cursor.close();
        return list;

    }

    //diet_record_photo
    public void saveDietPhoto(DietPhoto photo, int uid, Long timestamp,int tid, Context context){
        // Adds a photo to a diet record. It first creates the record's header row, because
        // loadDietRecord only returns records that have one. Photos are keyed by URI within the
        // record, so saving the same URI twice keeps the first row and its path.
        Log.d("Day_DataCenter","saved diet record photo from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        // check if diet record exists, if not, add diet_record entry
        Cursor cursor = db.rawQuery("SELECT * FROM diet_record WHERE uid=?  AND tid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid),
                        Long.toString(timestamp / 1000)});

        if(!cursor.moveToNext()) {
            db.execSQL("INSERT INTO diet_record (uid, tid, timestamp) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(uid),Integer.toString(tid),
                            Long.toString(timestamp/1000)});
        }
        cursor.close();
        // This second query checks for the photo itself. Only a missing URI is inserted; an
        // existing row is not updated.
        cursor = db.rawQuery("SELECT * FROM diet_record_photo WHERE uid=? AND tid=? AND " +
                        "timestamp=? AND image_uri=?;",
                new String[]{Integer.toString(uid), Integer.toString(tid),
                        Long.toString(timestamp / 1000), photo.getImageUri()});
        if(!cursor.moveToNext()) {
            db.execSQL("INSERT INTO diet_record_photo(uid, tid, timestamp, image_uri, " +
                            "image_path) VALUES (?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(uid), Integer.toString(tid),
                            Long.toString(timestamp / 1000),
                            photo.getImageUri(), photo.getImagePath()});
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Keeps one history row per user and food. Adding a food again only moves its timestamp,
     * stored in seconds, so repeated adds never create duplicate rows.
     */
    void saveFoodHistory(DietRecord entry, Context c) {
        Log.d("Day_DataCenter","saveHistoryFoodItemToDb");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = mDbHelper.openDatabase(c);
        Cursor cursor = db.rawQuery("SELECT * FROM food_add_history WHERE uid=? AND fid=?;",
                new String[]{Integer.toString(entry.getUid()), Integer.toString(entry.getFid())});
        if(cursor.moveToNext()) {
            db.execSQL("UPDATE food_add_history SET timestamp=? WHERE uid=? AND " +
                            "fid=?;",
                    new String[]{Long.toString(entry.getTimestamp() / 1000), Integer.toString(entry.getUid()),
                            Integer.toString(entry.getFid())});
        }else {
            db.execSQL("INSERT INTO food_add_history(uid,timestamp,fid) VALUES (?,?,?);",
                    new String[]{Integer.toString(entry.getUid()),
                            Long.toString(entry.getTimestamp() / 1000),
                            Integer.toString(entry.getFid())});
        }
        cursor.close();
        DatabaseHelper.getInstance(c).closeDatabase();
    }

    /**
     * Merges a record into storage without removing anything. The header row is inserted if
     * missing; each food entry updates the count of an existing fid or inserts a new row; each
     * photo is inserted only if its URI is new. Foods and photos already stored but absent from
     * dietRecord stay, whereas saveDietRecords replaces them.
     */
    public void saveDietRecord(DayRecord dietRecord, Context context){
        Log.d("Day_DataCenter","add diet record items to saved diet record db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        // first the diet_record db
        Cursor cursor = db.rawQuery("SELECT * FROM diet_record WHERE uid=?  AND tid=? AND " +
                        "timestamp=?;",
                new String[]{Integer.toString(dietRecord.getUid()), Integer.toString(dietRecord.getTid()),
                        Long.toString(dietRecord.getTimestamp() / 1000)});
        // The cursor is closed on both branches before any write, because the variable is reused
        // below for the per-item lookups.
        if(cursor.moveToNext()) {
            cursor.close();
        }else{
            cursor.close();
            db.execSQL("INSERT INTO diet_record (uid, tid, timestamp) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(dietRecord.getUid()), Integer.toString(dietRecord.getTid()),
                            Long.toString(dietRecord.getTimestamp() / 1000)});
        }

        // then the diet_record_item db
        ArrayList<DietFoodEntry> items = dietRecord.getFoods();
        // The size checks only skip empty loops; a record with no foods or photos still gets its
        // header row.
        if (items.size() != 0) {
            for (DietFoodEntry dietItem : items) {
                cursor = db.rawQuery("SELECT * FROM diet_record_item WHERE uid=? AND tid=? AND " +
                                "timestamp=? AND fid=?;",
                        new String[]{Integer.toString(dietRecord.getUid()),
                                Integer.toString(dietRecord.getTid()),
                                Long.toString(dietRecord.getTimestamp() / 1000),
                                Integer.toString(dietItem.getFid())});
                // Matches on uid, tid, second and fid. A match overwrites the count, so storing 3
                // over an existing 2 leaves 3, not 5.
                if (cursor.moveToNext()) {
                    db.execSQL("UPDATE diet_record_item SET count=? WHERE uid=? AND tid=? AND " +
                                    "timestamp=? AND fid=?;",
                            new String[]{Integer.toString(dietItem.getCount()),
                                    Integer.toString(dietRecord.getUid()),
                                    Integer.toString(dietRecord.getTid()),
                                    Long.toString(dietRecord.getTimestamp() / 1000),
                                    Integer.toString(dietItem.getFid())});
                } else {
                    db.execSQL("INSERT INTO diet_record_item(uid, tid, timestamp, fid, count) " +
                                    "VALUES (?, ?, ?, ?, ?);",
                            new String[]{Integer.toString(dietRecord.getUid()),
                                    Integer.toString(dietRecord.getTid()),
                                    Long.toString(dietRecord.getTimestamp() / 1000),
                                    Integer.toString(dietItem.getFid()),
                                    Integer.toString(dietItem.getCount())});
                }
                cursor.close();
            }//for
        }//if

        // then the diet_record_photo db
        ArrayList<DietPhoto> photos = dietRecord.getPhotos();
        if(photos.size() != 0){
            for (DietPhoto photo : photos){
                cursor = db.rawQuery("SELECT * FROM diet_record_photo WHERE uid=? AND tid=? AND " +
                                "timestamp=? AND image_uri=?;",
                        new String[]{Integer.toString(dietRecord.getUid()),
                                Integer.toString(dietRecord.getTid()),
                                Long.toString(dietRecord.getTimestamp() / 1000),
                                photo.getImageUri()});
                if(!cursor.moveToNext()) {
                    db.execSQL("INSERT INTO diet_record_photo(uid, tid, timestamp, image_uri, " +
                                    "image_path) VALUES (?, ?, ?, ?, ?);",
                            new String[]{Integer.toString(dietRecord.getUid()),
                                    Integer.toString(dietRecord.getTid()),
                                    Long.toString(dietRecord.getTimestamp() / 1000),
                                    photo.getImageUri(), photo.getImagePath()});
                }
                cursor.close();
            }//for
        }//if
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Bulk save of whole records. Headers are created if missing; then each record's stored foods
     * and photos are deleted and rewritten from the list, so an empty food list removes every
     * stored food of that record. Records in the list that share uid, tid and second overwrite
     * each other in list order.
     */
    public void saveDietRecords(ArrayList<DayRecord> dietRecords, Context context){
        Log.d("Day_DataCenter","save saved to db with diet record");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        for (DayRecord dietRecord : dietRecords) {
            Cursor cursor = db.rawQuery("SELECT * FROM diet_record WHERE uid=?  AND tid=? AND " +
                            "timestamp=?;",
                    new String[]{Integer.toString(dietRecord.getUid()), Integer.toString(dietRecord.getTid()),
                            Long.toString(dietRecord.getTimestamp() / 1000)});
            if(cursor.moveToNext()) {
                cursor.close();
            }else{
                cursor.close();
                db.execSQL("INSERT INTO diet_record (uid, tid, timestamp) VALUES (?, ?, ?);",
                        new String[]{Integer.toString(dietRecord.getUid()), Integer.toString(dietRecord.getTid()),
                                Long.toString(dietRecord.getTimestamp() / 1000)});
            }

            // replace all items of the record
            ArrayList<DietFoodEntry> items = dietRecord.getFoods();
            // Deleting first makes the following inserts a full replacement rather than a merge.
            db.execSQL("DELETE FROM diet_record_item WHERE uid=? AND tid=? AND timestamp=?",
                    new String[]{Integer.toString(dietRecord.getUid()),
                            Integer.toString(dietRecord.getTid()),
                            Long.toString(dietRecord.getTimestamp() / 1000)});
            for (DietFoodEntry dietItem : items) {
                db.execSQL("INSERT INTO diet_record_item(uid, tid, timestamp, fid, count) " +
                                "VALUES (?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(dietRecord.getUid()),
                                Integer.toString(dietRecord.getTid()),
                                Long.toString(dietRecord.getTimestamp() / 1000),
                                Integer.toString(dietItem.getFid()),
                                Integer.toString(dietItem.getCount())});
            }//for

            // replace all photos of the record
            ArrayList<DietPhoto> photos = dietRecord.getPhotos();
            db.execSQL("DELETE FROM diet_record_photo WHERE uid=? AND tid=? AND timestamp=?",
                    new String[]{Integer.toString(dietRecord.getUid()),
                            Integer.toString(dietRecord.getTid()),
                            Long.toString(dietRecord.getTimestamp() / 1000)});
            for (DietPhoto photo : photos) {
                db.execSQL("INSERT INTO diet_record_photo(uid, tid, timestamp, image_uri, " +
                                "image_path) VALUES (?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(dietRecord.getUid()),
                                Integer.toString(dietRecord.getTid()),
                                Long.toString(dietRecord.getTimestamp() / 1000),
                                photo.getImageUri(), photo.getImagePath()});
            }//for
        }//for
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //water_records
    public ArrayList<WaterRecord> loadWaterRecordsInRange(int uid, Long from, Long to,
                                                          Context context) {
        // Half-open range: rows from from/1000 up to, but not including, to/1000 seconds. With
        // from 5000 and to 9999 ms the query covers seconds 5 through 8, since 9999/1000 is 9 and
        // 9 is excluded.
        Log.d("Day_DataCenter","Load Water from db");
        ArrayList<WaterRecord> waterRecords = new ArrayList<>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM water_records WHERE uid=? AND timestamp >=? " +
                        "AND timestamp<?;",
                new String[]{Integer.toString(uid), Long.toString(from/1000),
                        Long.toString(to/1000)});

        while (cursor.moveToNext()) {
            // Column 2 is the amount and column 3 the time in seconds.
            int value = cursor.getInt(2);
            Long timestamp = cursor.getLong(3) * 1000;
            WaterRecord w = new WaterRecord(uid, value, timestamp);
            waterRecords.add(w);
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return waterRecords;
    }

    /**
     * Same as the range query with no upper bound: every record of the user from from/1000 seconds
     * onward.
     */
    public ArrayList<WaterRecord> loadWaterRecords(int uid, Long from, Context context) {
        Log.d("Day_DataCenter","Load Water from db");
        ArrayList<WaterRecord> waterRecords = new ArrayList<>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM water_records WHERE uid=? AND timestamp >=?;",
                new String[]{Integer.toString(uid), Long.toString(from/1000)});

        while (cursor.moveToNext()) {
            int value = cursor.getInt(2);
            Long timestamp = cursor.getLong(3) * 1000;
            WaterRecord w = new WaterRecord(uid, value, timestamp);
            waterRecords.add(w);
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return waterRecords;
    }

    /**
     * Upserts each record keyed by user and second. Two records whose timestamps fall in the same
     * second collapse into one row, holding the value that comes later in the list.
     */
    public void saveWaterRecords(ArrayList<WaterRecord> waterRecords, Context context){
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        for(int i=0; i<waterRecords.size();i++){
            WaterRecord wr = waterRecords.get(i);
            Cursor cursor = db.rawQuery("SELECT * FROM water_records WHERE uid=? AND timestamp=?;",
                    new String[]{Integer.toString(wr.getUid()),
                            Long.toString(wr.getTimestamp()/1000)});
            if(cursor.moveToNext()) {
                db.execSQL("UPDATE water_records SET value =? WHERE uid=? AND timestamp =?;",
                        new String[]{Integer.toString(wr.getValue()),
                                Integer.toString(wr.getUid()),
                                Long.toString(wr.getTimestamp()/1000)});
            }else {
                db.execSQL("INSERT INTO water_records (uid, value,timestamp) VALUES (?, ?, ?);",
                        new String[]{Integer.toString(wr.getUid()),
                                Integer.toString(wr.getValue()),
                                Long.toString(wr.getTimestamp()/1000)});
            }
            cursor.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //steps
    public ArrayList<SelfRank> loadSteps(Long startTimestamp, Long endTimestamp,
                                         int uid, Context context){
        // Half-open range query like the water loader. Both the timestamp and the active seconds
        // are stored in seconds and returned in milliseconds, and each result takes its uid from
        // column 0 of the row.
        Log.d("Day_DataCenter","load steps from db");
        ArrayList<SelfRank> stepList = new ArrayList<>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM steps WHERE uid=? AND timestamp>=? AND " +
                        "timestamp<?;",
                new String[]{Integer.toString(uid), Long.toString(startTimestamp/1000),
                        Long.toString(endTimestamp/1000)});

        while (cursor.moveToNext()) {
            int u = cursor.getInt(0);
            Long timestamp = cursor.getLong(1) * 1000;
            int stepCount = cursor.getInt(2);
            // The duration is scaled by 1000 too, so a stored 60 becomes 60000, matching the
            // millisecond value saveStep divides on write.
            Long seconds = cursor.getLong(3);
            seconds = seconds *1000;
            SelfRank step = new SelfRank(u, timestamp, stepCount, seconds);
            stepList.add(step);
        }
        cursor.close();
        db.close();
        return stepList;
    }

    /**
     * Returns the step row for this user and second, or null. It uses its own readable database
     * and closes it directly; saveStep calls it before opening the helper's database.
     */
    public SelfRank loadStep(Long timestamp, int uid, Context context){
        Log.d("Day_DataCenter","Load Single Step From DB");
        SelfRank selfRank = null;
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM steps WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});
        if(cursor.moveToNext()) {
            Log.d("Day_DataCenter","update already exist item");
            Long t = cursor.getLong(1) * 1000;
            int stepCount = cursor.getInt(2);
            Long seconds = cursor.getLong(3) * 1000;
            selfRank = new SelfRank(uid, t, stepCount, seconds);
        }//if
        cursor.close();
        db.close();
        return selfRank;
    }

    /**
     * Saves one step entry for the cached user, so a current user must be held. The existence
     * check goes through loadStep: an existing row gets count and seconds overwritten, otherwise a
     * row is inserted through ContentValues. Time and duration are divided by 1000; for example,
     * 125000 ms becomes 125.
     */
    public void saveStep(Long timestamp, int count, Long seconds, Context context){
        Log.d("Day_DataCenter", "Save Single Step To DB "+
                Long.toString(timestamp) + " " + count);
        SelfRank selfRank = loadStep(timestamp, user.getId(), context);
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        if(selfRank != null){
            db.execSQL("UPDATE steps SET  count=?, seconds=? WHERE uid=? AND timestamp=?;",
                    new String[]{Integer.toString(count), Long.toString(seconds/1000),
                            Integer.toString(user.getId()), Long.toString(timestamp/1000)});
        }else {
            ContentValues cv = new ContentValues();
            cv.put("uid", user.getId());
            cv.put("count", count);
            cv.put("seconds", seconds/1000);
            cv.put("timestamp", timestamp/1000);
            db.insert("steps", null, cv);
        }

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Insert-only bulk save. Entries whose user and second already exist are skipped without
     * updating their counts, unlike saveStep, and each entry supplies its own uid.
     */
    public void saveSteps(ArrayList<SelfRank> steps, Context context){
        // save to db
        Log.d("Day_DataCenter","save user step to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        for (int i = 0; i < steps.size(); i++) {
            SelfRank step = steps.get(i);
            Cursor cursor = db.rawQuery("SELECT * FROM steps WHERE timestamp=? AND uid=?;",
                    new String[]{Long.toString(step.getTimestamp()/1000),
                            Integer.toString(step.getUid())});
            // The empty branch keeps an existing row as it is.
            if (cursor.moveToNext()) {
            }else {
                db.execSQL("INSERT INTO steps (uid,timestamp,count,seconds) VALUES (?, ?, ?, ?);",
                        new String[]{Integer.toString(step.getUid()),
                                Long.toString(step.getTimestamp() / 1000),
                                Integer.toString(step.getCount()),
                                Long.toString(step.getSeconds() / 1000)});
            }
            cursor.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //health_record
    public JSONArray loadHealthItems(SQLiteDatabase db, int uid, long timestamp){
        // Builds a JSON array of type/value pairs for the record at this user and second, using
        // the caller's open database. A JSONException stops the loop, and the entries collected so
        // far are still returned.
        Log.d("Day_DataCenter","load health record item array from db");
        JSONArray list = new JSONArray();

        JSONObject healthItem = null;

        Cursor cursor = db.rawQuery("SELECT * FROM health_record_item WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});
        healthItem = new JSONObject();
        try {
            while (cursor.moveToNext()) {
                String type = cursor.getString(3);
                String value = cursor.getString(4);
                healthItem.put("type", type);
                healthItem.put("value", value);
                // One scratch object is refilled for every row, and JSONArray.put stores the
                // object reference. Copying through toString gives each entry its own object;
                // appending healthItem itself would make every entry show the last row.
                list.put(new JSONObject(healthItem.toString()));
            }//while
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();

        return list;
    }

    /**
     * Returns all saved health records of a user, with their items. Each header row gives the
     * device identifier in column 2 and the time in column 3. Items are fetched per record through
     * loadHealthItems while this cursor stays open on the same database.
     */
    public ArrayList<MeasureRecord> loadSavedHealthRecords(int uid, Context context){
        Log.d("Day_DataCenter","load saved health record array from db");
        ArrayList<MeasureRecord> list = new ArrayList<MeasureRecord>();

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM health_record WHERE uid=?;",
                new String[]{Integer.toString(uid)});
        while (cursor.moveToNext()) {
            String devMac = cursor.getString(2);
            long timestamp = cursor.getLong(3) * 1000;
            // The timestamp was just scaled to milliseconds and loadHealthItems divides it back,
            // so the item lookup uses the stored second exactly.
            JSONArray healthItems = loadHealthItems(db, uid, timestamp);
            MeasureRecord record = new MeasureRecord(uid, devMac, timestamp, healthItems);
            list.add(record);
        }//while
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return list;
    }

    /**
     * Same as loadSavedHealthRecords, limited to times at or after from and before to, both given
     * in milliseconds.
     */
    public ArrayList<MeasureRecord> loadSavedHealthRecordsInRange(int uid, long from, long to,
                                                                  Context context){
        Log.d("Day_DataCenter","load saved health record array from db");
        ArrayList<MeasureRecord> list = new ArrayList<MeasureRecord>();

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM health_record WHERE uid=? AND timestamp>=? AND " +
                        "timestamp<?;",
                new String[]{Integer.toString(uid), Long.toString(from/1000),
                        Long.toString(to/1000)});
        while (cursor.moveToNext()) {
            String devMac = cursor.getString(2);
            long timestamp = cursor.getLong(3) * 1000;
            JSONArray healthItems = loadHealthItems(db, uid, timestamp);
            MeasureRecord record = new MeasureRecord(uid, devMac, timestamp, healthItems);
            list.add(record);
        }//while
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return list;
    }

    /**
     * Moves records into the saved table. A record already saved at that user and second is
     * skipped entirely, items included. Otherwise its unsaved header is removed, the saved header
     * inserted and its items rewritten. health_record_item is keyed only by user and second, so
     * any unsaved record's items at that time are deleted here and replaced by this record's
     * items.
     */
    public void saveHealthRecords(ArrayList<MeasureRecord> saved, Context context){
        Log.d("Day_DataCenter","save saved to db with health record array");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        // A JSONException ends the remaining records, but the catch sits inside this method, so
        // the database is still released at the end.
        try {
            for (int i = 0; i < saved.size(); i++) {
                MeasureRecord record = saved.get(i);
                Cursor cursor = db.rawQuery("SELECT * FROM health_record WHERE uid=? AND " +
                                "timestamp=?;",
                        new String[]{Integer.toString(record.getUid()),
                                Long.toString(record.getTimestamp() / 1000)});
                if (cursor.moveToNext()) {
                    cursor.close();
                } else {
                    cursor.close();
                    // Removing the unsaved header first means the record is not listed as both
                    // saved and pending afterwards.
                    db.execSQL("DELETE FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                            new String[]{Integer.toString(record.getUid()),
                                    Long.toString(record.getTimestamp() / 1000)});
                    db.execSQL("INSERT INTO health_record (uid, devMac, timestamp) VALUES (?, ?, ?);",
                            new String[]{Integer.toString(record.getUid()), record.getDevMac(),
                                    Long.toString(record.getTimestamp() / 1000)});

                    db.execSQL("DELETE FROM health_record_item WHERE uid=? AND timestamp=?;",
                            new String[]{Integer.toString(record.getUid()),
                                    Long.toString(record.getTimestamp() / 1000)});
                    JSONArray items = record.getItems();
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        db.execSQL("INSERT INTO health_record_item(uid, timestamp, type, value) " +
                                        "VALUES (?, ?, ?, ?);",
                                new String[]{Integer.toString(record.getUid()),
                                        Long.toString(record.getTimestamp() / 1000),
                                        item.getString("type"), item.getString("value")});
                    }//for
                }//if
            }//for
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Lists every pending record of the user from health_record_unsaved; items come from the same
     * item table that saved records use.
     */
    public ArrayList<MeasureRecord> loadAllUnsavedHealthRecords(int uid, Context context){
        Log.d("Day_DataCenter","load unsaved health record array from db");
        ArrayList<MeasureRecord> list = new ArrayList<MeasureRecord>();

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=?;",
                new String[]{Integer.toString(uid)});
        while (cursor.moveToNext()) {
            String devMac = cursor.getString(2);
            long timestamp = cursor.getLong(3) * 1000;
            JSONArray healthItems = loadHealthItems(db, uid, timestamp);
            MeasureRecord record = new MeasureRecord(uid, devMac, timestamp, healthItems);
            list.add(record);
        }//while
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return list;
    }

    /**
     * Range form of loadAllUnsavedHealthRecords, using the same half-open second bounds as the
     * saved range query.
     */
    public ArrayList<MeasureRecord> loadUnsavedHealthRecordsInRange(int uid,
                                                                    long from, long to,
                                                                    Context context){
        Log.d("Day_DataCenter","load unsaved health record array from db");
        ArrayList<MeasureRecord> list = new ArrayList<MeasureRecord>();

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=? AND " +
                        "timestamp>=? AND timestamp<?;",
                new String[]{Integer.toString(uid), Long.toString(from / 1000),
                        Long.toString(to / 1000)});
        while (cursor.moveToNext()) {
            String devMac = cursor.getString(2);
            long timestamp = cursor.getLong(3) * 1000;
            JSONArray healthItems = loadHealthItems(db, uid, timestamp);
            MeasureRecord record = new MeasureRecord(uid, devMac, timestamp, healthItems);
            list.add(record);
        }//while
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return list;
    }

    /**
     * Stores a pending record once. If a pending header already exists at that user and second,
     * nothing is written and the method returns early; otherwise the header and then each item are
     * inserted.
     */
    public void saveUnsavedHealthRecord(MeasureRecord unsavedRecord, Context context){
        Log.d("Day_DataCenter","save unsaved to db with health record array");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=? AND " +
                            "timestamp=?;",
                    new String[]{Integer.toString(unsavedRecord.getUid()),
                            Long.toString(unsavedRecord.getTimestamp() / 1000)});
            if (cursor.moveToNext()) {
                cursor.close();
                // The early return skips the close at the end of the method, so the database is
                // released here as well.
                DatabaseHelper.getInstance(context).closeDatabase();
                return;
            } else {
                cursor.close();
                db.execSQL("INSERT INTO health_record_unsaved (uid, devMac, timestamp) " +
                                "VALUES (?, ?, ?);",
                        new String[]{Integer.toString(unsavedRecord.getUid()), unsavedRecord.getDevMac(),
                                Long.toString(unsavedRecord.getTimestamp() / 1000)});

                JSONArray items = unsavedRecord.getItems();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    db.execSQL("INSERT INTO health_record_item(uid, timestamp, type, value) VALUES " +
                                    "(?, ?, ?, ?);",
                            new String[]{Integer.toString(unsavedRecord.getUid()),
                                    Long.toString(unsavedRecord.getTimestamp() / 1000), item.getString("type"),
                                    item.getString("value")});
                }//for
            }//if
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Deletes the items before the header of a saved record. Items are matched by user and second
     * only, so any items an unsaved record at the same time would load are removed too.
     */
    public void deleteHealthRecord(int uid, long timestamp, Context context){
        Log.d("Day_DataCenter","delete saved health record from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        db.execSQL("DELETE FROM health_record_item WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});

        db.execSQL("DELETE FROM health_record WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Reports whether a pending header exists. It opens its own writable database and closes it
     * directly on both paths.
     */
    public boolean hasUnsavedHealthRecord(int uid, long timestamp, Context context){
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid),Long.toString(timestamp/1000)});
        if(cursor.moveToNext()){
            cursor.close();
            db.close();
            return true;
        }else{
            cursor.close();
            db.close();
            return false;
        }
    }

    /**
     * Mirror of deleteHealthRecord for the pending table: the shared items go first, then the
     * unsaved header.
     */
    public void deleteUnsavedHealthRecord(int uid, long timestamp, Context context){
        Log.d("Day_DataCenter","delete unsaved health record from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        db.execSQL("DELETE FROM health_record_item WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});

        db.execSQL("DELETE FROM health_record_unsaved WHERE uid=? AND timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //User Data
    public UserProfile userFromCursor(Cursor cursor){
        // Reads user columns in the order uid, phone, verified, birthday, gender, height,
        // nickname, occupation, target, targetAddition, photo uri, photo path, idCard. verified is
        // stored as an integer, and any nonzero value reads as true.
        int uid = cursor.getInt(0);
        String phone = cursor.getString(1);
        Boolean verified = cursor.getInt(2) != 0;
        Long birthday = cursor.getLong(3);
        int gender = cursor.getInt(4);
        int height = cursor.getInt(5);
        String nickname = cursor.getString(6);
        int occupation = cursor.getInt(7);
        int target = cursor.getInt(8);
        String targetAddition = cursor.getString(9);
        String photo_uri = cursor.getString(10);
        String photo_path = cursor.getString(11);
        String idCard = cursor.getString(12);
        return new UserProfile(uid, phone, verified, birthday, gender, height,
                nickname,
                occupation, target, targetAddition, photo_uri, photo_path, idCard);
    }

    /**
     * Returns the user row mapped by userFromCursor, or null when no row matches or SQLite throws.
     * The finally block releases the helper's database on every path.
     */
    public UserProfile loadUser(int uid, Context context) {
        Log.d("Day_DataCenter","loading user profile data from db");

        UserProfile user = null;

        try {
            DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = mDbHelper.openDatabase(context);
            Cursor cursor = db.rawQuery("SELECT * FROM user WHERE uid=?", new String[]{Integer.toString(uid)});
            if (cursor.moveToFirst()) {
                user = userFromCursor(cursor);
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return user;
    }

    /**
     * Writes the profile only when no row exists or equalsBasicInfo reports a difference. The
     * photo URI and path are not among the columns written, so an update keeps the stored photo
     * columns. When the saved user is the current one, the cache is replaced with this object.
     */
    public void saveUserProfile(UserProfile user, Context context){
        UserProfile loadedUser = this.loadUser(user.getId(), context);
        if (loadedUser != null && loadedUser.equalsBasicInfo(user)){
            Log.d("Day_DataCenter", "user not changed, ignore "+ user.getId());
            return;
        }
        Log.d("Day_DataCenter", "saving user data to db "+ user.getId());
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        // This lookup only chooses between update and insert.
        Cursor cursor = db.rawQuery("SELECT * FROM user WHERE uid=?;", new String[]{Integer.toString(user.getId())});

        ContentValues cv = new ContentValues();
        cv.put("uid", user.getId());
        cv.put("phone", user.getPhone());
        cv.put("verified", user.getVerified());
        cv.put("tsBirthday", user.getBirthday());
        cv.put("ismale", user.getGender());
        cv.put("height", user.getHeight());
        cv.put("nickname", user.getNickname());
        cv.put("occupation",  user.getOccupation());
        cv.put("target", user.getTarget());
        cv.put("targetAddition", user.getTargetAddition());
        cv.put("idCard", user.getIdCard());


        if (cursor.moveToNext()) {
            Log.d("Day_DataCenter", "update the user "+user.getId());
            db.update("user",cv, "uid=?", new String[]{Integer.toString(user.getId())});
        } else {
            Log.d("Day_DataCenter", "enter insert user");
            db.insert("user", null, cv);
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        // getCurrentUid prefers the cached user, so this compares against the cached id when one
        // exists, and against the stored id otherwise.
        if (user.getId() == this.getCurrentUid(context)) {
            this.user = user;
        }
    }

    /**
     * Like saveUserProfile, but the change test is isSameAs and the write goes through saveUser,
     * which also stores the photo columns.
     */
    public void saveUserIfChanged(UserProfile user, Context context){
        UserProfile loadedUser = this.loadUser(user.getId(), context);
        if (loadedUser != null && loadedUser.isSameAs(user)){
            Log.d("Day_DataCenter", "user not changed, ignore "+ user.getId());
            return;
        }
        Log.d("Day_DataCenter", "saving user data to db "+ user.getId());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

        saveUser(db, user);
        DatabaseHelper.getInstance(context).closeDatabase();
        if (user.getId() == this.getCurrentUid(context)) {
            this.user = user;
        }
    }

    /**
     * Upserts every user column, photo URI and path included, on a database the caller has opened;
     * it neither opens nor closes it. ContentValues keys name the columns, so their order here
     * does not matter, unlike the positional reads in userFromCursor.
     */
    public void saveUser(SQLiteDatabase db, UserProfile user){
        Cursor cursor = db.rawQuery("SELECT * FROM user WHERE uid=?;", new String[]{Integer.toString(user.getId())});

        ContentValues cv = new ContentValues();
        cv.put("uid", user.getId());
        cv.put("phone", user.getPhone());
        cv.put("verified", user.getVerified());
        cv.put("tsBirthday", user.getBirthday());
        cv.put("ismale", user.getGender());
        cv.put("height", user.getHeight());
        cv.put("nickname", user.getNickname());
        cv.put("occupation",  user.getOccupation());
        cv.put("target", user.getTarget());
        cv.put("targetAddition", user.getTargetAddition());
        cv.put("photoUri", user.getImg());
        cv.put("photoPath", user.getImgPath());
        cv.put("idCard", user.getIdCard());

        if (cursor.moveToNext()) {
            Log.d("Day_DataCenter", "update the user "+user.getId());
            db.update("user",cv, "uid=?", new String[]{Integer.toString(user.getId())});
        } else {
            Log.d("Day_DataCenter", "enter insert user");
            db.insert("user", null, cv);
        }
        cursor.close();
    }

    /**
     * Returns the cached user, otherwise loads it from the stored id. A stored id of 0 means
     * nobody is signed in, and null is returned without touching the database. A stored id with no
     * row also yields null; the cache then stays null, so later calls try again.
     */
    public UserProfile getCurrentUser(Context context) {
        if (this.user != null) {
            return this.user;
        }
        int uid = this.loadSavedUid(context);
        Log.d("Day_DataCenter", String.format("uid is:%d",uid));
        if (uid != 0) {
            this.user = this.loadUser(uid, context);
        }
        return this.user;
    }

    /**
     * Persists the id only when it changed, caches the profile, then saves it if it differs from
     * the stored row. Because the cache is set first, getCurrentUid inside saveUserIfChanged
     * returns this user's id, and the cache is assigned the same object again.
     */
    public void setCurrentUser(UserProfile user, Context context) {
        if (this.loadSavedUid(context) != user.getId()) {
            this.saveUid(user.getId(), context);
        }
        this.user = user;
        this.saveUserIfChanged(user, context);
    }

    /**
     * Cached like getCurrentUser, except that the stored user id is passed to loadCoach as the
     * coach id. The result is null when that id is 0 or no coach row has it.
     */
    public Coach getCurrentCoach(Context context) {
        if (this.coach != null) {
            return this.coach;
        }
        int uid = this.loadSavedUid(context);
        Log.d("Day_DataCenter", String.format("uid is:%d",uid));
        if (uid != 0) {
            this.coach = this.loadCoach(uid, context);
        }
        return this.coach;
    }

    /**
     * Upserts one coach by id. The phone column is neither updated nor inserted here, so an
     * existing phone stays and a new row gets no phone from this call; saveCoaches writes phone.
     */
    public void saveCoach(Coach coach, Context context) {
        Log.d("Day_DataCenter", "saving coach " + Integer.toString(coach.getId()));
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM coaches WHERE id=?;",
                new String[]{Integer.toString(coach.getId())});

        if (cursor.moveToNext()) {
            db.execSQL("UPDATE coaches SET gid=?, name=?, title=?, info=?, image_uri=?, " +
                            "image_path=?, head_uri=?, head_path=? WHERE id =?;",
                    new String[]{Integer.toString(coach.getGid()), coach.getName(),
                            coach.getTitle(), coach.getInfo(), coach.getImageUri(),
                            coach.getImagePath(), coach.getHeadUri(), coach.getHeadPath(),
                            Integer.toString(coach.getId())});
        }else{
            db.execSQL("INSERT INTO coaches (id, gid,name,title,info,image_uri,image_path,head_uri,head_path) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(coach.getId()), Integer.toString(coach.getGid()),
                            coach.getName(), coach.getTitle(), coach.getInfo(), coach.getImageUri(),
                            coach.getImagePath(), coach.getHeadUri(), coach.getHeadPath()});
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();

    }

    /**
     * Replaces the gym's coaches: rows with the gid argument are deleted, then each coach is
     * inserted with its own getGid() rather than the argument, phone included.
     */
    public void saveCoaches(int gid, ArrayList<Coach> coaches, Context context) {
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        db.execSQL("DELETE FROM coaches WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        for (int i = 0; i < coaches.size(); i++) {
            Coach coach = coaches.get(i);
            db.execSQL("INSERT INTO coaches (id, gid,name,phone,title,info,image_uri,"+
                            "image_path,head_uri,head_path) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(coach.getId()), Integer.toString(coach.getGid()),
                            coach.getName(), coach.getPhone(), coach.getTitle(),
                            coach.getInfo(), coach.getImageUri(), coach.getImagePath(),
                            coach.getHeadUri(), coach.getHeadPath()});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Keeps one version per gym, upserted. loadCoachVersion returns 0 when none was saved, so a
     * stored 0 looks the same as no entry.
     */
    public void saveCoachVersion(int gid, int version, Context c) {
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = mDbHelper.openDatabase(c);
        Cursor cursor = db.rawQuery("SELECT * FROM coach_version WHERE gid=?;",
                new String[]{Integer.toString(gid)});
        if (cursor.moveToNext()){
            db.execSQL("UPDATE coach_version SET version=? WHERE gid=?;",
                    new String[]{Integer.toString(version),
                            Integer.toString(gid)});
        }else{
            db.execSQL("INSERT INTO coach_version (gid,version) VALUES (?, ?);",
                    new String[]{Integer.toString(gid), Integer.toString(version)});
        }
        cursor.close();
        DatabaseHelper.getInstance(c).closeDatabase();
    }

    /**
     * Column 1 holds the version; a gym without a row yields 0.
     */
    public int loadCoachVersion(int gid, Context c) {
        Log.d("Day_DataCenter", "loading coach version from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM coach_version WHERE gid=?",
                new String[]{Integer.toString(gid)});
        int version;

        if (cursor.moveToFirst()) {
            version = cursor.getInt(1);
        }else {
            version = 0;
        }
        cursor.close();
        db.close();
        return version;
    }

    /**
     * Records which coach a user picked at a gym, one row per user and the gym taken from
     * coach.getGid(). The row is rewritten only when the stored coach id in column 2 differs, so
     * saving the same choice twice makes no write.
     */
    public void saveMyCoach(int uid, Coach coach, Context context) {
        Log.d("Day_DataCenter", "save my coach to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM coach_my_coach WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid), Integer.toString(coach.getGid())});

        if (cursor.moveToNext()) {
            int savedCid = cursor.getInt(2);
            if (savedCid != coach.getId()) {
                db.execSQL("UPDATE coach_my_coach SET cid=? WHERE gid=? AND uid=?;",
                        new String[]{Integer.toString(coach.getId()),
                                Integer.toString(coach.getGid()),
                                Integer.toString(uid)});
            }
        }else {
            db.execSQL("INSERT INTO coach_my_coach (gid,uid,cid) VALUES (?, ?, ?);",
                    new String[]{Integer.toString(coach.getGid()),
                            Integer.toString(uid),
                            Integer.toString(coach.getId())});
        }

        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Two-step lookup: the chosen coach id from coach_my_coach, then that coach's row. Returns
     * null if either row is missing. The coach's gid is taken from the argument, not from column
     * 1.
     */
    public Coach loadMyCoach(int gid, int uid, Context context) {
        
        Log.d("Day_DataCenter", "loading my coach locally");
        Coach coach = null;
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM coach_my_coach WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid), Integer.toString(gid)});

        if (cursor.moveToNext()) {
            int cid = cursor.getInt(2);
            // The first cursor is closed before the variable is reassigned; the close after the if
            // releases whichever cursor is current.
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM coaches WHERE id=?;",
                    new String[]{Integer.toString(cid)});
            if (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String name = cursor.getString(2);
                String title = cursor.getString(3);
                String info = cursor.getString(4);
                String image_uri = cursor.getString(5);
                String image_path = cursor.getString(6);
                String head_uri = cursor.getString(7);
                String head_path = cursor.getString(8);
                String phone = cursor.getString(9);
                coach = new Coach(id, gid,name,title,info,image_uri, image_path, head_uri, head_path, phone);
            }
        }
        cursor.close();
        db.close();
        return coach;
    }

    /**
     * Forgets the user's chosen coach at a gym; the coach rows themselves stay.
     */
    public void removeMyCoach(int uid, int gid, Context c) {
        Log.d("Day_DataCenter", "remove my coach from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(c);
        SQLiteDatabase db = mDbHelper.openDatabase(c);
        db.execSQL("DELETE FROM coach_my_coach WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid),Integer.toString(gid)});
        DatabaseHelper.getInstance(c).closeDatabase();
    }

    /**
     * Star entries hold only coach ids in column 0. Each is resolved through loadCoach, and ids
     * with no coach row are dropped, so the result can be shorter than the stored list.
     */
    public ArrayList<Coach> loadStarCoaches(int gid, Context context) {
        Log.d("Day_DataCenter", "loading star coaches from db");
        ArrayList<Coach> starCoaches = new ArrayList<Coach>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * from star_coaches WHERE gid=?;",
                new String[]{Integer.toString(gid)});

        while (cursor.moveToNext()) {
            int cid = cursor.getInt(0);
            Coach c = loadCoach(cid, context);
            if (c != null){
                starCoaches.add(c);
            }
        }
        cursor.close();
        db.close();
        return starCoaches;
    }

    /**
     * Replaces the gym's star list with the ids of the given coaches. Only ids are stored, so
     * loadStarCoaches returns a coach only if its full row is saved in the coaches table.
     */
    public void saveStarCoaches(int gid, ArrayList<Coach> coaches, Context context) {
        Log.d("Day_DataCenter", "saving star coaches");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        db.execSQL("DELETE FROM star_coaches WHERE gid=?;", new String[]{Integer.toString(gid)});
        for (int i = 0; i < coaches.size(); i++) {
            Coach coach = coaches.get(i);
            db.execSQL("INSERT INTO star_coaches (id, gid) VALUES (?, ?);",
                    new String[]{Integer.toString(coach.getId()), Integer.toString(gid)});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns the user's plans at the gym whose time is at or after the present moment, compared
     * in seconds. Columns 5 through 11 are the seven items item0 to item6, collected in that
     * order.
     */
    public ArrayList<WorkoutPlan> loadWorkoutPlans(int uid, int gid, Context context) {
        ArrayList<WorkoutPlan> workoutPlans = new ArrayList<WorkoutPlan>();
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Long timestamp = TimeUtil.now() / 1000;
        Cursor cursor = db.rawQuery("SELECT * FROM workout_plans WHERE uid=? AND gid=? AND " +
                        "timestamp>=?;",
                new String[]{Integer.toString(uid), Integer.toString(gid),
                        Long.toString(timestamp)});

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            Long timestampL = cursor.getLong(3) * 1000;
            String focus = cursor.getString(4);
            ArrayList<String> items = new ArrayList<String>();
            // The fixed count of 7 matches the item0 to item6 columns written by saveWorkoutPlans.
            for (int i = 0; i < 7; i++) {
                items.add(cursor.getString(5 + i));
            }
            WorkoutPlan wp = new WorkoutPlan(id, uid, gid, timestampL, focus, items);
            workoutPlans.add(wp);
        }
        cursor.close();
        db.close();
        return workoutPlans;
    }

    /**
     * Upserts plans by id. Each plan's item list must hold at least 7 entries, since indexes 0 to
     * 6 are read unconditionally. An update changes only focus and items; uid, gid and timestamp
     * keep their stored values.
     */
    public void saveWorkoutPlans(ArrayList<WorkoutPlan> workoutPlans, Context context) {
        Log.d("Day_DataCenter", "save workoutPlans to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        for (int i = 0; i < workoutPlans.size(); i++) {
            WorkoutPlan wp = workoutPlans.get(i);
            ArrayList<String> items = wp.getItems();
            Cursor cursor = db.rawQuery("SELECT * FROM workout_plans WHERE id=?;",
                    new String[]{Integer.toString(wp.getId())});
            if (cursor.moveToNext()) {
                db.execSQL("UPDATE workout_plans SET focus=?, item0=?, item1=?, item2=?, " +
                                "item3=?, " +
                                "item4=?, item5=?, item6=? WHERE id=?;",
                        new String[]{wp.getFocus(), items.get(0), items.get(1),
                                items.get(2), items.get(3), items.get(4),
                                items.get(5), items.get(6),
                                Integer.toString(wp.getId())});
            }else {
                db.execSQL("INSERT INTO workout_plans (id,uid,gid,timestamp,focus," +
                                "item0,item1,item2,item3,item4,item5,item6) " +
                                "VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{
                                Integer.toString(wp.getId()), Integer.toString(wp.getUid()),
                                Integer.toString(wp.getGid()), Long.toString(wp.getTimestamp() / 1000),
                                wp.getFocus(), items.get(0),
                        items.get(1), items.get(2), items.get(3),
                        items.get(4), items.get(5), items.get(6)});
            }
            cursor.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //workout_record
    public JSONArray loadWorkoutItems(SQLiteDatabase db, int uid, long timestamp){
        // Same pattern as loadHealthItems: one scratch JSONObject holding id, tid and count is
        // refilled per row and copied through toString, so array entries share no state. count is
        // read as a string column.
        Log.d("Day_DataCenter","load workout record item array from db");
        JSONArray list = new JSONArray();
        JSONObject workoutItem = null;
        Cursor cursor = db.rawQuery("SELECT * FROM workout_record_item WHERE uid=?  AND " +
                        "timestamp=?;",
                new String[]{Integer.toString(uid), Long.toString(timestamp/1000)});
        workoutItem = new JSONObject();
        try {
            while (cursor.moveToNext()) {
                int itemId = cursor.getInt(3);
                int tid = cursor.getInt(4);
                String count = cursor.getString(5);
                workoutItem.put("id", itemId);
                workoutItem.put("tid", tid);
                workoutItem.put("count", count);
                list.put(new JSONObject(workoutItem.toString()));
            }//while
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();

        return list;
    }

    /**
     * Loads workout headers in the half-open millisecond range, converts each stored second back
     * to milliseconds, and attaches the items stored at that user and second.
     */
    public ArrayList<Workout> loadWorkoutRecords(int uid, Long fromTs, Long toTs,
                                                 Context context) {
        Log.d("Day_DataCenter","load saved workout record array from db");
        ArrayList<Workout> workoutRecords = new ArrayList<>();

        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM workout_record WHERE uid=? AND timestamp>=?" +
                        " AND timestamp<?;",
                new String[]{Integer.toString(uid), Long.toString(fromTs/1000),
                        Long.toString(toTs/1000)});

        while (cursor.moveToNext()) {
            Long timestamp = cursor.getLong(2) * 1000;
            JSONArray workoutItems = loadWorkoutItems(db, uid, timestamp);
            Workout w = new Workout(uid, timestamp, workoutItems);
            workoutRecords.add(w);
        }//while
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
        return workoutRecords;
    }

    /**
     * Inserts missing headers, then inserts each item whose itemId is not yet in the table. Items
     * are matched by itemId alone, across users and records, and existing items are never updated,
     * so count changes go through updateWorkoutItemCount. A null item array saves just the header,
     * and a JSONException stops the remaining records.
     */
    public void saveWorkoutRecords(ArrayList<Workout> workoutRecords, Context context){
        Log.d("Day_DataCenter","save saved to db with workout record");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        try {
            for (int i = 0; i < workoutRecords.size(); i++) {
                Workout record = workoutRecords.get(i);
                Cursor cursor = db.rawQuery("SELECT * FROM workout_record WHERE uid=? AND " +
                                "timestamp=?;",
                        new String[]{Integer.toString(record.getUid()),
                                Long.toString(record.getTimestamp() / 1000)});
                if (cursor.moveToNext()) {
                    cursor.close();
                } else {
                    cursor.close();
                    db.execSQL("INSERT INTO workout_record (uid,  timestamp) VALUES (?, ?);",
                            new String[]{Integer.toString(record.getUid()),
                                    Long.toString(record.getTimestamp() / 1000)});
                }//if

                JSONArray items = record.getItemsJson();
                if(items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        cursor = db.rawQuery("SELECT * FROM workout_record_item WHERE itemId=?;",
                                new String[]{Integer.toString(item.getInt("id"))});
                        if (cursor.moveToNext()) {
                            cursor.close();
                        } else {
                            cursor.close();
                            db.execSQL("INSERT INTO workout_record_item (uid,timestamp, " +
                                            "itemId, tid, count) VALUES (?, ?, ?, ?, ?);",
                                    new String[]{Integer.toString(record.getUid()),
                                            Long.toString(record.getTimestamp() / 1000),
                                            Integer.toString(item.getInt("id")),
                                            Integer.toString(item.getInt("tid")),
                                            item.getString("count")});
                        }//if
                    }//for
                }//if
            }//for
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Deletes by itemId alone; the header stays even when its last item is removed.
     */
    public void deleteWorkoutItem(int itemId, Context context){
        Log.d("Day_DataCenter","delete saved workout record item from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        db.execSQL("DELETE FROM workout_record_item WHERE itemId=?;",
                new String[]{Integer.toString(itemId)});
        DatabaseHelper.getInstance(context).closeDatabase();

    }
    /**
     * Changes the count of an existing item only; an unknown itemId is ignored and nothing is
     * inserted.
     */
    public void updateWorkoutItemCount(int itemId, String count, Context context){
        Log.d("Day_DataCenter","update workout record from db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM workout_record_item WHERE itemId=?;",
                new String[]{Integer.toString(itemId)});

        if(cursor.moveToNext()) {
            db.execSQL("UPDATE workout_record_item SET count =? WHERE itemId=?;",
                    new String[]{count, Integer.toString(itemId)});
        }//if
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //gyms
    public void saveGym(GymInfo gym, Context context) {

        // Skips the write when the stored gym isSameAs the given one. Otherwise upserts by gid,
        // with open and close times divided by 1000 into seconds; for example, 28800000 becomes
        // 28800.
        GymInfo loadedGym = this.loadGym(gym.getId(), context);
        if (loadedGym != null && loadedGym.isSameAs(gym)){
            Log.d("Day_DataCenter", "gym not changed, ignore "+ gym.getId());
            return;
        }
        Log.d("Day_DataCenter", "saving gym data to db "+ gym.getId());
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        Cursor cursor = db.rawQuery("SELECT * FROM gyms WHERE gid=?;", new String[]{Integer.toString(gym.getId())});

        ContentValues cv = new ContentValues();
        cv.put("gid", gym.getId());
        cv.put("name", gym.getName());
        cv.put("name_en", gym.getNameEn());
        cv.put("logo_uri", gym.getLogoUri());
        cv.put("logo_path", gym.getLogoPath());
        cv.put("image_uri", gym.getImageUri());
        cv.put("image_path", gym.getImagePath());
        cv.put("video_uri", gym.getVideoUri());
        cv.put("location", gym.getLocation());
        cv.put("tel", gym.getTel());
        cv.put("info", gym.getInfo());
        cv.put("open_time", gym.getOpenTime() / 1000);
        cv.put("close_time", gym.getCloseTime() / 1000);
        cv.put("lat", gym.getLat());
        cv.put("lon", gym.getLon());

        if (cursor.moveToNext()) {
            Log.d("Day_DataCenter", "update gym "+gym.getId());
            db.update("gyms", cv, "gid=?", new String[]{Integer.toString(gym.getId())});
        } else {
            Log.d("Day_DataCenter", "enter insert gym");
            db.insert("gyms", null, cv);
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Reads columns 1 to 14 by position. Times come back in milliseconds, and lat and lon are read
     * with getInt. Returns null when no row exists or SQLite throws, and the database is released
     * in finally on every path.
     */
    public GymInfo loadGym(int gid, Context context) {
        Log.d("Day_DataCenter","loading gym profile data from db");

        GymInfo gym = null;
        try {
            DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = mDbHelper.openDatabase(context);
            Cursor cursor = db.rawQuery("SELECT * FROM gyms WHERE gid=?", new String[]{Integer.toString(gid)});
            if (cursor.moveToFirst()) {
                String name = cursor.getString(1);
                String name_en = cursor.getString(2);
                String logo_uri = cursor.getString(3);
                String logo_path = cursor.getString(4);
                String image_uri = cursor.getString(5);
                String image_path = cursor.getString(6);
                String video_uri = cursor.getString(7);
                String location = cursor.getString(8);
                String tel = cursor.getString(9);
                String info = cursor.getString(10);
                Long open_time = cursor.getLong(11) * 1000;
                Long close_time = cursor.getLong(12) * 1000;
                int lat = cursor.getInt(13);
                int lon = cursor.getInt(14);
                gym = new GymInfo(gid, name, name_en, logo_uri, logo_path, image_uri, image_path,
                        video_uri, location, tel, info, open_time, close_time, lat, lon);
            } else {
                gym = null;
            }
            cursor.close();
        }catch (SQLiteException e){
            e.printStackTrace();
        }finally {
            DatabaseHelper.getInstance(context).closeDatabase();
        }
        return gym;
    }

    //schedules
    public void saveSchedules(int gid, ArrayList<Schedule> scheduleList, Context context) {
        // The list must not be empty, because its first entry decides the strategy. If that id is
        // not stored for this gym, the whole set is treated as new and every schedule of the gym
        // is deleted. Either way, each entry whose id is missing is then inserted, existing rows
        // are left as they are, and times are stored in seconds.
        Log.d("Day_DataCenter","save schedules to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        Cursor cursor = db.rawQuery("SELECT * FROM schedules WHERE id=? AND gid=?;",
                new String[]{Integer.toString(scheduleList.get(0).getId()), Integer.toString(gid)});
        if (!cursor.moveToNext()) {
            Log.d("Day_DataCenter", "got new schedule, remove old ones");
            db.execSQL("DELETE FROM schedules WHERE gid=?;", new String[]{Integer.toString(gid)});
        }
        for (int i = 0; i < scheduleList.size(); i++) {

            Schedule s = scheduleList.get(i);

            // Closes the previous cursor before the variable is reused: first the probe query,
            // then each loop lookup. The last cursor is closed after the loop.
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM schedules WHERE id=? AND gid=?;",
                    new String[]{Integer.toString(s.getId()), Integer.toString(gid)});
            if (cursor.moveToNext()) {
            }else {
                db.execSQL("INSERT INTO schedules (id,gid,name, name_en, level, lid,cname," +
                                "start_time,end_time,day) VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(s.getId()), Integer.toString(gid),
                                s.getName(), s.getNameEn(), Integer.toString(s.getLevel()),
                                Integer.toString(s.getLid()),
                                s.getCname(), Long.toString(s.getStartTime() / 1000),
                                Long.toString(s.getEndTime() / 1000),
                                Integer.toString(s.getDay())});
            }
        }
        cursor.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //schedule_locations
    public void saveScheduleLocations(int gid, ArrayList<ScheduleLocation> locationList,
                                      Context context) {
        // Insert-only: a location whose id already exists for the gym keeps its stored name, and
        // no rows are deleted.
        Log.d("Day_DataCenter","save schedule locations to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);
        for (int i = 0; i < locationList.size(); i++) {
            ScheduleLocation l = locationList.get(i);
            Cursor cursor = db.rawQuery("SELECT * FROM schedule_locations WHERE id=? AND gid=?;",
                    new String[]{Integer.toString(l.getId()), Integer.toString(gid)});
            if (cursor.moveToNext()) {
                cursor.close();
            }else {
                cursor.close();
                db.execSQL("INSERT INTO schedule_locations (id,gid,name) VALUES (?, ?, ?);",
                        new String[]{Integer.toString(l.getId()), Integer.toString(gid), l.getName()});
            }//if
        }//for
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    //gym_notices
    public void saveGymNotices(int gid, ArrayList<GymNotice> gymNoticeList, Context context) {

        // Insert-only like saveScheduleLocations: a notice already stored under its id and gym is
        // not updated. New notices have their timestamp written in seconds.
        Log.d("Day_DataCenter","save gym notices to db");
        DatabaseHelper mDbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = mDbHelper.openDatabase(context);

        for (int i = 0; i < gymNoticeList.size(); i++) {
            GymNotice n = gymNoticeList.get(i);
            Cursor cursor = db.rawQuery("SELECT * FROM gym_notices WHERE id=? AND gid=?;",
                    new String[]{Integer.toString(n.getId()), Integer.toString(gid)});
            if (cursor.moveToNext()) {
                cursor.close();
            }else {
                cursor.close();
                db.execSQL("INSERT INTO gym_notices (id,gid,title,info,timestamp,image_uri," +
                                "image_path,detail) VALUES (?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(n.getId()), Integer.toString(gid), n.getTitle(),
                                n.getInfo(), Long.toString(n.getTimestamp() / 1000), n.getImageUri(),
                                n.getImagePath(), n.getDetail()});
            }//if
        }//for
        DatabaseHelper.getInstance(context).closeDatabase();
    }

}
