/*
 * Tests WaterRepository. Adding a drink writes it to the local store at once, then posts it to the
 * backend and reports through a callback. Fetching fills the local store from the server. Local
 * reads use millisecond timestamps, while the server keeps seconds. JUnit builds a new instance
 * for each test, so result starts null each time and the shared callback writes into it.
 */
package com.taltalia.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.taltalia.TestBackend;
import com.taltalia.data.util.TimeUtil;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WaterRepositoryTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Object[] result = new Object[1];

    private final CancelBookingCallback addCallback = new CancelBookingCallback() {
        @Override
        public void onSuccess(String message) {
            result[0] = message;
        }

        @Override
        public void onFailure(ApiError error) {
            result[0] = error.getCode();
        }
    };

    @Test
    public void addWaterStoresTodayLocallyAndOnTheServerAndReadsDayAndWeekBack() throws Exception {
        BackendServer server = TestBackend.start();
        TestBackend.signIn("13800000000", "123456");
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(1, "13800000000"), context);
        long today = TimeUtil.currentTimestamp();
        // A record two days back falls inside the week window read at the end, which is why that
        // read returns two entries.
        DayDataCenter.getInstance().saveWaterRecords(
                new ArrayList<>(Collections.singletonList(new WaterRecord(1, 900, today - 2 * DAY))), context);

        WaterRepository.getInstance().addWater(1, 400, context, addCallback);
        // Checked before waiting on the callback, so the local record must exist as soon as
        // addWater returns.
        assertEquals(400, WaterRepository.getInstance().getDayWaters(today, context).get(0).getValue());
        TestBackend.await(() -> result[0] != null);

        assertEquals("Add Success", result[0]);
        // The server row is found by its timestamp in seconds, today / 1000.
        JSONObject row = server.find("waters", "timestamp", today / 1000);
        assertEquals(1, row.getInt("uid"));
        assertEquals(400, row.getInt("value"));
        assertEquals(1, WaterRepository.getInstance().getDayWaters(today, context).size());
        ArrayList<WaterRecord> week = WaterRepository.getInstance().getWaterRecords(today - 6 * DAY, today + DAY, context);
        assertEquals(2, week.size());
        assertEquals(900, week.get(0).getValue());
        // The week comes back oldest first: the earlier record, then today's.
        assertEquals(Long.valueOf(today), week.get(1).getTimestamp());
    }

    @Test
    public void addWaterWithoutSessionKeepsTheLocalRecordAndReportsNotLogin() throws Exception {
        TestBackend.start();
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(1, "13800000000"), context);

        // There is no signIn here, so the upload fails with DAY_DATA_NOT_LOGIN, yet the local
        // record written first stays.
        WaterRepository.getInstance().addWater(1, 200, context, addCallback);
        TestBackend.await(() -> result[0] != null);

        assertEquals(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN, result[0]);
        assertEquals(200, WaterRepository.getInstance().getDayWaters(TimeUtil.currentTimestamp(), context).get(0).getValue());
    }

    @Test
    public void fetchWaterFillsTheCacheFromTheServer() throws Exception {
        TestBackend.start();
        TestBackend.signIn("13800000000", "123456");
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(1, "13800000000"), context);

        // The request time is in seconds. The cache read below spans 1719763200000 to
        // 1719936000000 ms, two days of 86,400,000 ms, and must find both records the backend
        // holds for that span.
        WaterRepository.getInstance().fetchWater(1719763200L, context, new WaterCallback() {
            @Override
            public void onSuccess(ArrayList<WaterRecord> records) {
                result[0] = records;
            }

            @Override
            public void onFailure(ApiError error) {
                result[0] = error.getCode();
            }
        });
        TestBackend.await(() -> result[0] != null);

        assertEquals(2, ((ArrayList<?>) result[0]).size());
        ArrayList<WaterRecord> cached = WaterRepository.getInstance().getWaterRecords(1719763200000L, 1719936000000L, context);
        assertEquals(2, cached.size());
        assertEquals(1200, cached.get(0).getValue());
        assertEquals(Long.valueOf(1719849600000L), cached.get(1).getTimestamp());
    }
}
