/*
 * Drives LessonRepository.fetchAllLessons for member 1 at gym 1 against the test backend and
 * checks what lands in the local cache. The backend already holds three lessons, with photos on
 * lessons 1 and 3, plus a lesson balance row. Tests add rows to the server's lessons table, sync
 * once or twice, and read back through getLessons and the lesson_sum table. Each sync clears the
 * shared result slot and waits until one of the callbacks fills it.
 */
package com.taltalia.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltalia.TestBackend;
import com.taltalia.data.util.ImageStore;
import com.taltalia.standin.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LessonRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds either the lesson list or an error code. Sharing one slot means the wait only has to
     * check for non-null.
     */
    private final Object[] result = new Object[1];

    private void sync() throws InterruptedException {
        // Cleared first so a second sync waits for its own answer instead of seeing the previous
        // one.
        result[0] = null;
        LessonRepository.getInstance().fetchAllLessons(1, 1, context, new LessonCallback() {
            @Override
            public void onSuccess(ArrayList<Lesson> lessons) {
                result[0] = lessons;
            }

            @Override
            public void onFailure(ApiError error) {
                result[0] = error.getCode();
            }
        });
        TestBackend.await(() -> result[0] != null);
    }

    private Lesson lesson(ArrayList<Lesson> lessons, int id) {
        for (Lesson lesson : lessons) {
            if (lesson.getId() == id) {
                return lesson;
            }
        }
        // Failing here names the missing id instead of ending in a null access later.
        throw new AssertionError("no lesson " + id);
    }

    /**
     * Every test calls this first, so each starts from a fresh backend start with member 1 signed
     * in and gym 1 saved.
     */
    private BackendServer signedIn() throws Exception {
        BackendServer server = TestBackend.start();
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(TestBackend.signIn("13800000000", "123456")), context);
        AccountManager.getInstance().saveGym(1, 1, context);
        return server;
    }

    @Test
    public void fetchPagesThroughLessonsAndCachesThemWithPhotosAndBalance() throws Exception {
        BackendServer server = signedIn();
        // Thirty added lessons, ids 10 to 39, plus the three seeded ones give the 33 expected
        // below. The count shows that every row arrives, however the fetch splits them.
        for (int id = 10; id < 40; id++) {
            server.table("lessons").put(new JSONObject().put("id", id).put("uid", 1).put("gid", 1).put("cid", 2)
                    .put("record_time", 1719000000L + id).put("start_time", 1719000000L + id)
                    .put("end_time", 1719003600L + id).put("confirm_time", 0).put("photos", new JSONArray()));
        }

        sync();

        assertEquals(33, ((ArrayList<?>) result[0]).size());
        ArrayList<Lesson> cached = LessonRepository.getInstance().getLessons(context);
        assertEquals(33, cached.size());
        Lesson first = lesson(cached, 1);
        // Server times are seconds and the cache holds milliseconds, as 1719802800 becomes
        // 1719802800000 in the next test.
        assertEquals(Long.valueOf(1714554000000L), first.getStartTime());
        assertEquals("Good squat depth, keep the back straight.", first.getSupplement());
        assertEquals(2, first.getPhotos().size());
        String uri = first.getPhotos().get(0).getImageUri();
        assertEquals(server.url() + "/files/lesson1-a.jpg", uri);
        // Each photo keeps both its remote URI and the cache path ImageStore derives from that
        // URI.
        assertEquals(ImageStore.getCachePath(context, uri), first.getPhotos().get(0).getImagePath());
        assertEquals(1, lesson(cached, 3).getPhotos().size());
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor sum = db.rawQuery("SELECT total, learnt, remain, remain_money FROM lesson_sum WHERE uid=1 AND gid=1", null);
        sum.moveToFirst();
        assertEquals("20 5 15 0", sum.getInt(0) + " " + sum.getInt(1) + " " + sum.getInt(2) + " " + sum.getInt(3));
        sum.close();
        db.close();
    }

    @Test
    public void aLessonConfirmedSinceTheLastSyncKeepsItsPhotos() throws Exception {
        BackendServer server = signedIn();
        sync();
        // Only the confirm time changes on the server. The second sync must pick it up without
        // losing lesson 3's one photo.
        server.find("lessons", "id", 3).put("confirm_time", 1719802800L);

        sync();

        Lesson confirmed = lesson(LessonRepository.getInstance().getLessons(context), 3);
        assertEquals(Long.valueOf(1719802800000L), confirmed.getConfirmTime());
        assertEquals(1, confirmed.getPhotos().size());
    }

    @Test
    public void anUnconfirmedLessonBelowAFrozenOneStaysCachedAcrossSyncs() throws Exception {
        BackendServer server = signedIn();
        server.table("lessons").put(new JSONObject().put("id", 5).put("uid", 1).put("gid", 1).put("cid", 1)
                .put("record_time", 1719000000L).put("start_time", 1719000000L).put("end_time", 1719003600L)
                .put("confirm_time", 1719007200L).put("photos", new JSONArray()));
        // Lesson 5 is already confirmed when first fetched. After two syncs the cache must still
        // hold all four lessons, and lesson 3 must keep its photo.
        sync();

        sync();

        ArrayList<Lesson> cached = LessonRepository.getInstance().getLessons(context);
        assertEquals(4, cached.size());
        assertEquals(1, lesson(cached, 3).getPhotos().size());
    }
}
