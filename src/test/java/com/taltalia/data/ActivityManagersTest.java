package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.taltalia.TestBackend;
import com.taltalia.data.ApiError.ErrorCode;
import com.taltalia.standin.BackendServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the activity managers rest on, through the managers against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityManagersTest {

    /**
     * Set on success, apart from every ErrorCode value, so one assertEquals tells success from
     * each failure.
     */
    private static final String OK = "ok";
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Signs in as the seeded member with this phone; the profile becomes the current user. */
    private void signIn(String phone) throws Exception {
        // Both signs in through ApiClient, which sets the session, and stores the profile in
        // DayDataCenter as the local current user.
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(TestBackend.signIn(phone, "123456")), context);
    }

    /** Runs a request and returns OK, or the code of its error. */
    private Object outcome(java.util.function.Consumer<AtomicReference<Object>> request) throws Exception {
        // A new reference per call, so no earlier answer can end the wait; a callback that never
        // sets a non-null value makes the wait fail after ten seconds.
        AtomicReference<Object> out = new AtomicReference<>();
        request.accept(out);
        TestBackend.await(() -> out.get() != null);
        return out.get();
    }

    private Object book(int cardId, long startSeconds) throws Exception {
        // The slot runs one hour from startSeconds; times are passed in milliseconds, hence the
        // multiplications by 1000.
        return outcome(out -> BookingApi.getInstance().bookCoach(1, 1, cardId, -1, startSeconds * 1000,
                (startSeconds + 3600) * 1000, null, context, new BookingCallback() {
                    @Override
                    public void onSuccess(ArrayList<Booking> bookings) {
                        out.set(OK);
                    }

                    @Override
                    public void onError(ApiError error) {
                        out.set(error.getCode());
                    }
                }));
    }

    private Object cancel(int bookingId) throws Exception {
        return outcome(out -> BookingApi.getInstance().cancelBooking(bookingId, context, new CancelBookingCallback() {
            @Override
            public void onSuccess(String message) {
                out.set(OK);
            }

            @Override
            public void onFailure(ApiError error) {
                out.set(error.getCode());
            }
        }));
    }

    private Object trial(int coachId) throws Exception {
        return outcome(out -> TrialApi.getInstance().bookTrial(1, coachId, context, new TrialCallback() {
            @Override
            public void onSuccess(TrialInfo trial) {
                out.set(OK);
            }

            @Override
            public void onFailure(ApiError error) {
                out.set(error.getCode());
            }
        }));
    }

    private Object myCoach() throws Exception {
        // The range from 0 to Long.MAX_VALUE / 2 takes in every seeded booking; success reports
        // only the chosen coach's id.
        return outcome(out -> BookingApi.getInstance().loadMyCoachBookings(1, 0, Long.MAX_VALUE / 2, context,
                new DayBookingCallback() {
                    @Override
                    public void onSuccess(ArrayList<Booking> bookings, Coach myCoach) {
                        out.set(myCoach.getId());
                    }

                    @Override
                    public void onError(ApiError error) {
                        out.set(error.getCode());
                    }
                }));
    }

    @Test
    public void eachBookingRuleRefusesItsCase() throws Exception {
        signIn("13800000000");
        // In seconds, one day from now; each slot below is an offset from it.
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        // Seeded member 1: card 1 (20 lessons, 5 learnt), card 2 expired, card 3 another member's,
        // booking 1 with a lesson record, booking 2 upcoming; coach 1 is the chosen coach.
        assertEquals(1, myCoach());
        // tomorrow - 86400 + 3600 is one hour from now, inside the two-hour limit, so it is
        // refused.
        assertEquals(ErrorCode.DAY_DATA_TWO_HOUR_NOT_BOOK, book(1, tomorrow - 86400 + 3600));
        // tomorrow + 14 days is fifteen days ahead, beyond how far ahead a booking may start.
        assertEquals(ErrorCode.DAY_DATA_TOO_LATER_FORBIDDEN, book(1, tomorrow + 14 * 86400));
        // Card 2 has expired and card 3 belongs to another member; both give the no-member-card
        // code.
        assertEquals(ErrorCode.DAY_DATA_NO_MEMBER_CARD, book(2, tomorrow));
        assertEquals(ErrorCode.DAY_DATA_NO_MEMBER_CARD, book(3, tomorrow));
        assertEquals(OK, book(1, tomorrow));
        // Starting half an hour into the hour just booked overlaps it.
        assertEquals(ErrorCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING, book(1, tomorrow + 1800));
        // Two hours on no longer overlaps, so this succeeds; a third slot at four hours is then
        // refused as too many.
        assertEquals(OK, book(1, tomorrow + 7200));
        assertEquals(ErrorCode.DAY_DATA_BOOK_TIME_TOO_MANY, book(1, tomorrow + 4 * 3600));
        // Raising learnt to 18 of the card's 20 lessons leaves none for this booking.
        server.find("card_purchases", "id", 1).put("learnt", 18);
        assertEquals(ErrorCode.DAY_DATA_NO_LESSON, book(1, tomorrow + 4 * 3600));
        // Coach 99 does not exist, so listing its bookings fails.
        assertEquals(ErrorCode.DAY_DATA_CID_NOT_EXIST, outcome(out -> BookingApi.getInstance()
                .loadCoachBookings(99, 0, 1, context, new BookingCallback() {
                    @Override
                    public void onSuccess(ArrayList<Booking> bookings) {
                        out.set(OK);
                    }

                    @Override
                    public void onError(ApiError error) {
                        out.set(error.getCode());
                    }
                })));

        // Booking 1 already has a lesson record, so it cannot be cancelled; an unknown id, or one
        // already cancelled, gives ID_NOT_EXIST.
        assertEquals(ErrorCode.DAY_DATA_ALREADY_ADD_LESSON, cancel(1));
        assertEquals(ErrorCode.DAY_DATA_ID_NOT_EXIST, cancel(99));
        assertEquals(OK, cancel(2));
        assertEquals(ErrorCode.DAY_DATA_ID_NOT_EXIST, cancel(2));
        server.table("bookings").put(new JSONObject().put("id", 50).put("uid", 1).put("cid", 2)
                .put("start_time", tomorrow - 86400 + 3600).put("end_time", tomorrow - 86400 + 7200));
        assertEquals(ErrorCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN, cancel(50));

        assertEquals(ErrorCode.DAY_DATA_CID_NOT_EXIST, trial(99));
        // The trial with coach 2 succeeds and is kept in the local trial table; a second one with
        // another coach is then refused.
        assertEquals(OK, trial(2));
        assertEquals(2, DayDataCenter.getInstance().loadTry(1, 1, context).getCid());
        assertEquals(ErrorCode.DAY_DATA_ALREADY_BOOK_OF_180_DAY, trial(3));

        server.find("coaches", "id", 1).put("id", 10);
        assertEquals(ErrorCode.DAY_DATA_MY_COACH_NOT_EXIST, myCoach());
        // Member 2 starts with no chosen coach; once one is added with no booking behind it, the
        // error becomes NOT_BOOK.
        signIn("13800000002");
        assertEquals(ErrorCode.DAY_DATA_MY_COACH_NOT_EXIST, myCoach());
        server.table("my_coaches").put(new JSONObject().put("uid", 2).put("cid", 3));
        assertEquals(ErrorCode.DAY_DATA_NOT_BOOK, myCoach());
    }

    private DayRecord meal() {
        // Reads back, from the local table, the same record that dietAdd builds with ids 1 and 2
        // at 86400000 ms.
        return DietUploader.getInstance().getDayRecord(1, 2, 86400000L, context);
    }

    private Object dietChange(java.util.function.BiConsumer<DietUploader, PhotoDeleteCallback> change)
            throws Exception {
        return outcome(out -> change.accept(DietUploader.getInstance(), new PhotoDeleteCallback() {
            @Override
            public void onSuccess(ArrayList<DayRecord> records) {
                // Only the first returned record is kept, since each change here touches a single
                // record.
                out.set(records.get(0));
            }

            @Override
            public void onFailure(ApiError error) {
                out.set(error.getCode());
            }
        }));
    }

    private Object dietAdd(boolean update, int fid, int count) throws Exception {
        ArrayList<DietFoodEntry> foods = new ArrayList<>();
        foods.add(new DietFoodEntry(fid, count));
        DayRecord record = new DayRecord(1, 2, 86400000L, foods);
        return outcome(out -> {
            DietCallback callback = new DietCallback() {
                @Override
                public void onSuccess(DayRecord stored, int foodCount) {
                    // Reports how many different foods the stored record now holds, not their
                    // summed counts.
                    out.set(foodCount);
                }

                @Override
                public void onFailure(ApiError error) {
                    out.set(error.getCode());
                }
            };
            // updateDiet sets a food's count outright, while upload adds to what is already there.
            if (update) {
                DietUploader.getInstance().updateDiet(record, context, callback);
            } else {
                DietUploader.getInstance().upload(record, context, callback);
            }
        });
    }

    private int count(DayRecord record, int fid) {
        for (DietFoodEntry entry : record.getFoods()) {
            if (entry.getFid() == fid) {
                return entry.getCount();
            }
        }
        return 0;
    }

    @Test
    public void mealRecordChangesReachTheServerAndTheLocalTables() throws Exception {
        signIn("13800000000");
        // Uploading food 101 twice keeps one entry and adds the counts, 2 + 1 = 3; food 102 makes
        // it two entries.
        assertEquals(1, dietAdd(false, 101, 2));
        assertEquals(1, dietAdd(false, 101, 1));
        assertEquals(2, dietAdd(false, 102, 3));
        assertEquals(3, count(meal(), 101));
        // The update sets food 102 from 3 to 5, and the entry count stays 2.
        assertEquals(2, dietAdd(true, 102, 5));
        assertEquals(5, count(meal(), 102));
        // Updating a food the record does not hold is refused.
        assertEquals(ErrorCode.DAY_DATA_ID_NOT_EXIST, dietAdd(true, 103, 1));

        // Deleting food 101 leaves only food 102, both in the returned record and in the local
        // table.
        DayRecord afterDelete = (DayRecord) dietChange((u, cb) -> u.deleteFoodItem(86400000L, 1, 2, 101, context, cb));
        assertEquals(1, afterDelete.getFoods().size());
        assertEquals(0, count(meal(), 101));

        File jpeg = File.createTempFile("meal", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        int seeded = server.files.size();
        dietChange((u, cb) -> u.uploadPhoto(1, 2, 86400000L, jpeg, context, cb));
        DietPhoto photo = meal().getPhotos().get(0);
        // Locally the photo keeps the path of the file it came from, while the server's img value
        // equals its image URI.
        assertEquals(jpeg.getPath(), photo.getImagePath());
        assertEquals(seeded + 1, server.files.size());
        JSONObject serverMeal = server.find("diets", "tid", 2);
        assertEquals(photo.getImageUri(), serverMeal.getJSONArray("photos").getJSONObject(0).getString("img"));
        // Deleting by URI clears the photo on both sides but keeps the meal's one food entry.
        dietChange((u, cb) -> u.deletePhoto(86400000L, 2, photo.getImageUri(), context, cb));
        assertEquals(0, meal().getPhotos().size());
        assertEquals(0, serverMeal.getJSONArray("photos").length());
        assertEquals(1, serverMeal.getJSONArray("foods").length());

        DietRecordManager history = DietRecordManager.getInstance();
        history.saveRecord(new DietRecord(1, 1000000L, 101), context);
        history.saveRecord(new DietRecord(1, 2000000L, 102), context);
        // The history keeps one row per food, newest first: saving 101 again later moves it to the
        // top and the list stays at two.
        assertEquals(102, history.loadRecords(1, context).get(0).getFid());
        history.saveRecord(new DietRecord(1, 3000000L, 101), context);
        assertEquals(101, history.loadRecords(1, context).get(0).getFid());
        assertEquals(2, history.loadRecords(1, context).size());
    }

    private MeasureRecord record(long timestamp, int weight) throws JSONException {
        // A single weight reading for member 1; the value is a string in the JSON, and getValue
        // gives it back as a number.
        return new MeasureRecord(1, "00:00:00:00:00:00", timestamp,
                new JSONArray().put(new JSONObject().put("type", "weight").put("value", Integer.toString(weight))));
    }

    private Object measure(boolean upload, MeasureRecord record, long timestamp) throws Exception {
        return outcome(out -> {
            MeasureCallback callback = new MeasureCallback() {
                @Override
                public void onSuccess(ArrayList<MeasureRecord> records) {
                    // Success reports how many records the call returns.
                    out.set(records.size());
                }

                @Override
                public void onError(ApiError error) {
                    out.set(error.getCode());
                }
            };
            if (upload) {
                MeasureUploader.getInstance().uploadRecord(1, record, context, callback);
            } else {
                MeasureUploader.getInstance().deleteRecord(1, timestamp, context, callback);
            }
        });
    }

    @Test
    public void measurementsUploadReadByRangeAndDeleteAndAFailedUploadStaysUnsaved() throws Exception {
        MeasureUploader uploader = MeasureUploader.getInstance();
        DayDataCenter center = DayDataCenter.getInstance();
        // Not signed in yet: the upload fails and the record waits in the unsaved table.
        assertEquals(ErrorCode.DAY_DATA_NOT_LOGIN, measure(true, record(1000000000L, 70500), 0));
        assertTrue(center.hasUnsavedHealthRecord(1, 1000000000L, context));
        assertEquals(70500, uploader.getRecords(1, context).get(0).getValue("weight"));

        signIn("13800000000");
        // The next upload sends the waiting record too.
        assertEquals(2, measure(true, record(2000000000L, 69800), 0));
        assertFalse(center.hasUnsavedHealthRecord(1, 1000000000L, context));
        assertEquals(2, center.loadSavedHealthRecords(1, context).size());
        assertEquals(2, server.table("measures").length());

        // The range 1500000000 to 2500000000 takes in only the second record's timestamp.
        ArrayList<MeasureRecord> range = uploader.getRecords(1, 1500000000L, 2500000000L, context);
        assertEquals(1, range.size());
        assertEquals(69800, range.get(0).getValue("weight"));
        // Without a range the records come oldest first, so the later reading is second.
        assertEquals(69800, uploader.getRecords(1, context).get(1).getValue("weight"));

        // Deleting by timestamp removes the first record on both sides, leaving the later one
        // first.
        assertEquals(1, measure(false, null, 1000000000L));
        assertEquals(1, server.table("measures").length());
        assertEquals(2000000000L, uploader.getRecords(1, context).get(0).getTimestamp());
    }
}
