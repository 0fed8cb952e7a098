/*
 * Syncs a user's lesson records for one gid between the server and a local SQLite database, and
 * serves them back from that database. fetchAllLessons requests pages starting one past the
 * highest id in frozen_lessons and collects them. After the last page it splits them into frozen
 * lessons, appended to frozen_lessons, and temp lessons, which replace all temp_lessons rows for
 * that gid and uid. Each successful page also upserts a row in lesson_sum. Lessons hold
 * milliseconds in memory while the tables store seconds, so reads multiply by 1000 and writes
 * divide by 1000.
 */
package com.taltalia.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.data.util.TimeUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonRepository {
    /**
     * A single shared instance is created with the class, and the private constructor prevents any
     * other.
     */
    private static LessonRepository instance = new LessonRepository();

    private LessonRepository() {}

    /**
     * Only frozen_lessons is read. The next fetch starts just above this id, so any lesson whose
     * id lies above it is requested from the server again.
     */
    private int queryMaxLessonId(int uid, int gid, final Context context) {
        Log.d("DAY_LESSON_MODULE", "load max lesson from db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(id) FROM frozen_lessons WHERE uid=? AND gid=?", new String[]{Integer.toString(uid), Integer.toString(gid)});
        // An aggregate query returns exactly one row even when no lesson matches, so the 0
        // fallback applies only to a cursor with no rows.
        int idx = c.moveToNext() ? c.getInt(0) : 0;
        c.close();
        db.close();
        return idx;
    }

    /**
     * Returns 0 for an empty list, and ids of 0 or below never raise it; fetchAllLessons adds 1 to
     * get the next page start.
     */
    private int maxLessonId(ArrayList<Lesson> lessons) {
        int idx = 0;
        for (Lesson lesson : lessons) {
            idx = lesson.getId() > idx ? lesson.getId() : idx;
        }

        return idx;
    }

    public static LessonRepository getInstance() {
        return instance;
    }

    /**
     * String.format splices tableName into the SQL, and the only values passed here are the two
     * constants from queryFrozenLessons and queryTempLessons; uid and gid are bound arguments.
     */
    private ArrayList<Lesson> queryLessons(int uid, int gid, String tableName, final Context context) {
        ArrayList<Lesson> lessons = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(
                String.format("SELECT * FROM %s WHERE uid=? AND gid=?;", tableName),
                new String[]{Integer.toString(uid), Integer.toString(gid)}
        );
        while (cursor.moveToNext()) {
            // Columns are read by position: 0 id, 3 cid, 4 to 7 the four times in seconds, and 8
            // the text stored by the inserts as message. uid and gid come from the arguments, not
            // from columns 1 and 2.
            int id = cursor.getInt(0);
            int cid = cursor.getInt(3);
            Long recordTime = cursor.getLong(4) * 1000L;
            Long startTime = cursor.getLong(5) * 1000L;
            Long endTime = cursor.getLong(6) * 1000L;
            Long confirmTime = cursor.getLong(7) * 1000L;
            String supplement = cursor.getString(8);

            // Images are loaded through the same open db, so this call must stay inside the loop,
            // ahead of db.close() below.
            ArrayList<LessonImage> images = queryLessonImages(db, id);
            Lesson lesson = new Lesson(id, uid, gid, cid, recordTime, startTime, endTime, confirmTime, supplement, images);
            lessons.add(lesson);
        }
        cursor.close();
        db.close();

        return lessons;
    }

    /**
     * The lesson id comes from the argument, and columns 1 and 2 are the URI and cached path in
     * the order saveLessonImages inserts them. The caller owns db, so only the cursor is closed
     * here.
     */
    private ArrayList<LessonImage> queryLessonImages(SQLiteDatabase db, int lid) {
        Log.d("DAY_LESSON_MODULE", "load lesson detail from db");
        Cursor cursor = db.rawQuery("SELECT * FROM lesson_images WHERE lid=?;", new String[]{Integer.toString(lid)});
        ArrayList<LessonImage> images = new ArrayList<>();
        while (cursor.moveToNext()) {
            String imageUrl = cursor.getString(1);
            String imagePath = cursor.getString(2);
            images.add(new LessonImage(lid, imageUrl, imagePath));
        }
        cursor.close();
        return images;
    }

    /**
     * A Lesson catches its own parse errors, so only getJSONObject can throw here. That ends the
     * loop and returns the lessons parsed so far, which shortens the page instead of failing it.
     */
    private ArrayList<Lesson> parseLessons(JSONArray jsonItems, Context context) {
        ArrayList<Lesson> records = new ArrayList<>();
        try {
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                Lesson record = new Lesson(jsonItem, context);
                records.add(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Requests one page from the lessons endpoint, with start and span as parameters. The callback
     * receives either the parsed page or an ApiError; only the summary is written to the database
     * here, not the lessons.
     */
    private void fetchLessonPage(final int start, final int gid, final int uid, final int span, final Context context, final LessonCallback callback) {
        Log.d("DAY_LESSON_MODULE", "Get student Lesson");
        String url = ApiClient.BASE_URL + "/lessons/get";
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        params.put("uid", uid);
        params.put("start", start);
        params.put("span", span);
        ApiClient.getInstance(context).request(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ApiError.ErrorCode code;
                // 400, 401 and 500 map to specific codes; every other status maps to the network
                // access error.
                switch (statusCode) {
                    case 400:
                        code = ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ApiError.ErrorCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500:
                        code = ApiError.ErrorCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ApiError.ErrorCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiError.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);

                    // result.data must be present: a missing key here or any missing number below
                    // throws JSONException, which is reported as DAY_DATA_FAIL.
                    JSONObject dataObj = responseObj.getJSONObject("result").getJSONObject("data");

                    if (dataObj != null) {
                        int total = dataObj.getInt("total");
                        int learnt = dataObj.getInt("learnt");
                        int remain = dataObj.getInt("remain");
                        int remainMoney = dataObj.getInt("remain_money");
                        final LessonSummary summary = new LessonSummary(uid, gid, total, learnt, remain, remainMoney);

                        JSONArray dataArray = dataObj.getJSONArray("records");
                        final ArrayList<Lesson> pageRecords = parseLessons(dataArray, context);

                        // The summary is saved on every successful page, before the callback, so
                        // lesson_sum keeps the values from the last page received.
                        saveLessonSummary(summary, context);
                        callback.onSuccess(pageRecords);
                    } else {
                        callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Splits the fetched lessons, then writes both groups through one handle from openDatabase,
     * which is released with closeDatabase after both writes.
     */
    private void saveLessons(int gid, int uid, ArrayList<Lesson> lessons, Context context){
        ArrayList<Lesson> fLessons = new ArrayList<>();
        ArrayList<Lesson> tLessons = new ArrayList<>();
        splitLessons(lessons, fLessons, tLessons);
        Log.d("DAY_LESSON_MODULE", String.format("save lessons to db, frozen %d and temp %d", fLessons.size(), tLessons.size()));
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        // Temp first: it drops the images of the old temp rows, which a lesson now frozen re-adds.
        saveTempLessons(gid, uid, tLessons, db, context);
        saveFrozenLessons(fLessons, db, context);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Replaces all temp rows for this gid and uid. The old rows' images are deleted first, while
     * their ids can still be read from temp_lessons; then the rows are deleted, and each new
     * lesson is inserted with its images.
     */
    private void saveTempLessons(int gid, int uid, ArrayList<Lesson> lessons, SQLiteDatabase db, final Context context) {
        Cursor c = db.rawQuery("SELECT id FROM temp_lessons WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid), Integer.toString(uid)});
        while (c.moveToNext()) {
            db.execSQL("DELETE from lesson_images WHERE lid=?;",
                    new String[]{Integer.toString(c.getInt(0))});
        }
        c.close();

        db.execSQL("DELETE FROM temp_lessons WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid), Integer.toString(uid)});

        for (int i = 0; i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            // gid comes from the parameter, not from the lesson. Times go back to seconds by
            // integer division, so 90999 ms is stored as 90.
            db.execSQL("INSERT INTO temp_lessons (id,uid,gid,cid,record_time,start_time,end_time,confirm_time,message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
                new String[]{
                    Integer.toString(lesson.getId()),
                    Integer.toString(lesson.getUid()),
                    Integer.toString(gid),
                    Integer.toString(lesson.getCid()),
                    Long.toString(lesson.getRecordTime() / 1000L),
                    Long.toString(lesson.getStartTime() / 1000L),
                    Long.toString(lesson.getEndTime() / 1000L),
                    Long.toString(lesson.getConfirmTime() / 1000L),
                    lesson.getSupplement()
                });

            saveLessonImages(lesson.getId(), lesson.getPhotos(), db, context);
        }
    }

    /**
     * Deleting the lesson's images first makes a repeated save replace its photos instead of
     * adding copies; an empty list just clears them. Each row's lid is the image's own id, which
     * for images parsed from JSON is the lesson id.
     */
    private void saveLessonImages(int lid, ArrayList<LessonImage> photos, SQLiteDatabase db, final Context context) {
        db.execSQL("DELETE from lesson_images WHERE lid=?;", new String[]{Integer.toString(lid)});

        for (int i = 0; i < photos.size(); i++) {
            LessonImage img = photos.get(i);
            db.execSQL("INSERT INTO lesson_images (lid,image_uri,image_path) VALUES (?,?,?);",
                new String[]{
                    Integer.toString(img.getId()),
                    img.getImageUri(),
                    img.getImagePath()
                });
        }
    }

    /**
     * Upserts one lesson_sum row per uid and gid, updating an existing row or inserting a new one,
     * through its own openDatabase and closeDatabase pair.
     */
    private void saveLessonSummary(LessonSummary summary, final Context context){
        Log.d("DAY_LESSON_MODULE", "save lesson sum to db");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        Cursor c = db.rawQuery("SELECT * FROM lesson_sum WHERE uid=? AND gid=?;",
                new String[] {
                        Integer.toString(summary.getUid()),
                        Integer.toString(summary.getGid())
                });
        if (c.moveToNext()) {
            db.execSQL("UPDATE lesson_sum SET total=?, learnt=?, remain=?, remain_money=? WHERE uid=? AND gid=?;",
                    new String[]{
                            Integer.toString(summary.getTotal()),
                            Integer.toString(summary.getLearnt()),
                            Integer.toString(summary.getRemain()),
                            Integer.toString(summary.getRemainMoney()),
                            Integer.toString(summary.getUid()),
                            Integer.toString(summary.getGid())
                    });
        } else {
            db.execSQL("INSERT INTO lesson_sum (uid,gid,total,learnt,remain,remain_money) VALUES (?, ?, ?, ?, ?, ?);",
                    new String[]{
                            Integer.toString(summary.getUid()),
                            Integer.toString(summary.getGid()),
                            Integer.toString(summary.getTotal()),
                            Integer.toString(summary.getLearnt()),
                            Integer.toString(summary.getRemain()),
                            Integer.toString(summary.getRemainMoney())
                    });
        }
        c.close();
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Appends rows without deleting first; fetchAllLessons requested these lessons starting one
     * past the highest frozen id for this uid and gid. Unlike saveTempLessons, gid is taken from
     * each lesson.
     */
    private void saveFrozenLessons(ArrayList<Lesson> lessons, SQLiteDatabase db, final Context context) {
        for (int i = 0; i < lessons.size(); i++) {
            Lesson lesson = lessons.get(i);
            db.execSQL("INSERT INTO frozen_lessons (id,uid,gid,cid,record_time,start_time,end_time,confirm_time,message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);",
                    new String[]{
                            Integer.toString(lesson.getId()),
                            Integer.toString(lesson.getUid()),
                            Integer.toString(lesson.getGid()),
                            Integer.toString(lesson.getCid()),
                            Long.toString(lesson.getRecordTime() / 1000L),
                            Long.toString(lesson.getStartTime() / 1000L),
                            Long.toString(lesson.getEndTime() / 1000L),
                            Long.toString(lesson.getConfirmTime() / 1000L),
                            lesson.getSupplement()
                    });

            saveLessonImages(lesson.getId(), lesson.getPhotos(), db, context);
        }
    }

    /**
     * A lesson is frozen only if it is confirmed and was recorded at least 60 days ago, and no
     * lesson with a lower id goes to temp (a sync starts after the highest frozen id); all others
     * go to temp. The int part 60*24*3600 = 5184000 fits in int. The final 1000L makes the product
     * 5184000000 a long, which would overflow int.
     */
    private void splitLessons(ArrayList<Lesson> lessons, ArrayList<Lesson> frozenLessons, ArrayList<Lesson> tempLessons) {
        // Compared in milliseconds like Lesson's record time; a lesson recorded exactly at
        // expireTime counts as old enough.
        Long expireTime = TimeUtil.now() - 60 * 24 * 3600 * 1000L; // 60 days ago
        // Starting at Integer.MAX_VALUE means every old confirmed lesson is frozen when no lesson
        // has to stay temp. Example: ids 5, 6 and 7 are all older than 60 days and confirmed
        // except 6. firstTempId becomes 6, so 5 is frozen while 6 and 7 go to temp.
        int firstTempId = Integer.MAX_VALUE;
        for (Lesson lesson : lessons) {
            if (lesson.getRecordTime() > expireTime || !lesson.isConfirmed()) {
                firstTempId = Math.min(firstTempId, lesson.getId());
            }
        }

        for (Lesson lesson : lessons) {
            if (lesson.getRecordTime() <= expireTime && lesson.isConfirmed() && lesson.getId() < firstTempId) {
                frozenLessons.add(lesson);
            } else {
                tempLessons.add(lesson);
            }
        }
    }

    /**
     * Frozen rows come first, followed by temp rows; each table is read with its own database open
     * and close.
     */
    private ArrayList<Lesson> queryAllLessons(int uid, int gid, final Context context) {
        ArrayList<Lesson> lessons = queryFrozenLessons(uid, gid, context);
        ArrayList<Lesson> tLessons = queryTempLessons(uid, gid, context);
        lessons.addAll(tLessons);
        return  lessons;
    }

    private ArrayList<Lesson> queryFrozenLessons(int uid, int gid, final Context context) {
        return queryLessons(uid, gid, "frozen_lessons", context);
    }

    private ArrayList<Lesson> queryTempLessons(int uid, int gid, final Context context) {
        return queryLessons(uid, gid, "temp_lessons", context);
    }

    /**
     * Reads only the local tables, with uid from DayDataCenter's current uid and gid from
     * AccountManager's getGymId, so the result reflects the last completed sync.
     */
    public ArrayList<Lesson> getLessons(final Context context) {
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        int gid = AccountManager.getInstance().getGymId(context);
        return queryAllLessons(uid, gid, context);
    }

    /**
     * Pages of 30 are requested one after another, each starting one past the highest id of the
     * previous page. Example: 65 new lessons arrive as pages of 30, 30 and 5, and the short third
     * page triggers one save of all 65. No lessons are saved before that last page, so a failure
     * on any page drops the pages received so far, though their summaries were already written.
     */
    public void fetchAllLessons(final int gid, final int uid, final Context context, final LessonCallback callback) {
        Log.d("DAY_LESSON_MODULE", "Get student Lesson");
        final int span = 30;
        final ArrayList<Lesson> allLessons = new ArrayList<>();
        int start = queryMaxLessonId(uid, gid, context) + 1;
        fetchLessonPage(start, gid, uid, span, context, new LessonCallback() {
            @Override
            public void onSuccess(ArrayList<Lesson> fetchedRecords) {
                // This start shadows the outer one. If a full page of 30 happens to be the last,
                // the next request returns fewer than 30, possibly none, and that ends the loop.
                int start = maxLessonId(fetchedRecords) + 1;
                allLessons.addAll(fetchedRecords);
                if (fetchedRecords.size() < span) { // Last Page
                    saveLessons(gid, uid, allLessons, context);
                    if (callback != null) {
                        callback.onSuccess(allLessons);
                    }
                } else {
                    // Passing this reuses the same callback, so allLessons keeps growing across
                    // pages.
                    fetchLessonPage(start, gid, uid, span, context, this);
                }
            }
            @Override
            public void onFailure(ApiError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void fetchLatestLessons(final int gid, final Context context, final LessonCallback callback) {
        Log.d("DAY_LESSON_MODULE", "Get Latest Lesson");
        // uid comes from LoginManager's logged-in user, while getLessons reads DayDataCenter's
        // current uid.
        int uid = LoginManager.getInstance().getUser(context).getId();
        fetchAllLessons(gid, uid, context, callback);
    }
}
