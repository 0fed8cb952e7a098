/*
 * Tests WorkoutPlanRepository.fetchWeeklyPlans for member 1 against the test backend, with one
 * plan for next week added to the two the server already holds. The fetch answer and
 * getWeeklyPlans differ: the fetch returns all three plans, while the cache read gives only those
 * from now on. Later checks show that a cancelled card or an unknown gym empties the answer but
 * keeps the cache, and that a cleared session gives an error code.
 */
package com.taltalia.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.taltalia.TestBackend;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WorkoutPlanRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Object[] result = new Object[1];

    private Object fetch() throws InterruptedException {
        // Reset so each call waits for its own answer rather than returning the previous one at
        // once.
        result[0] = null;
        WorkoutPlanRepository.getInstance().fetchWeeklyPlans(1, context, new WorkoutPlanCallback() {
            @Override
            public void onSuccess(ArrayList<WorkoutPlan> plans) {
                result[0] = plans;
            }

            @Override
            public void onFailure(ApiError error) {
                result[0] = error.getCode();
            }
        });
        TestBackend.await(() -> result[0] != null);
        return result[0];
    }

    /** Signs member 1 in at gym 1 and adds a plan for next week to the server. */
    private BackendServer signedInWithNextWeeksPlan() throws Exception {
        BackendServer server = TestBackend.start();
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(TestBackend.signIn("13800000000", "123456")), context);
        AccountManager.getInstance().saveGym(1, 1, context);
        // The timestamp is in seconds: now plus 7 × 24 × 3600 = 604,800 s, so the plan starts a
        // week ahead.
        JSONObject plan = new JSONObject().put("id", 3).put("uid", 1).put("gid", 1).put("focus", "Cardio")
                .put("timestamp", System.currentTimeMillis() / 1000 + 7 * 24 * 3600);
        for (int i = 0; i < 7; i++) {
            // Keys item0 to item6 hold one text per day. The cache test reads the last one back
            // through getItems().get(6).
            plan.put("item" + i, "Day " + i);
        }
        server.table("workout_plans").put(plan);
        return server;
    }

    @Test
    public void fetchCachesTheCoachsPlans() throws Exception {
        signedInWithNextWeeksPlan();
        // Under a locale with other digits, as Persian, the days keep their texts.
        Locale locale = Locale.getDefault();
        // The locale is changed for the fetch only and restored in finally, so the rest of the
        // test runs under the previous default.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals(3, ((ArrayList<?>) fetch()).size());
        } finally {
            Locale.setDefault(locale);
        }

        // The cache gives the plans from now on.
        ArrayList<WorkoutPlan> cached = WorkoutPlanRepository.getInstance().getWeeklyPlans(1, context);
        // Of the three fetched plans, only the one a week ahead counts as from now on.
        assertEquals(1, cached.size());
        assertEquals("Cardio", cached.get(0).getFocus());
        assertEquals("Day 6", cached.get(0).getItems().get(6));
    }

    @Test
    public void noCardOrUnknownGymGiveNoPlansAndKeepTheCacheWhileNoSessionIsAnError() throws Exception {
        BackendServer server = signedInWithNextWeeksPlan();
        fetch();

        // Marking card purchase 1 as cancelled makes the server answer empty, while the cached
        // plan stays.
        server.find("card_purchases", "id", 1).put("is_canceled", 1);
        assertEquals(0, ((ArrayList<?>) fetch()).size());
        assertEquals(1, WorkoutPlanRepository.getInstance().getWeeklyPlans(1, context).size());

        // The server does not know gym 99. Switching back to gym 1 shows the cache survived both
        // empty answers.
        AccountManager.getInstance().saveGym(1, 99, context);
        assertEquals(0, ((ArrayList<?>) fetch()).size());
        AccountManager.getInstance().saveGym(1, 1, context);
        assertEquals(1, WorkoutPlanRepository.getInstance().getWeeklyPlans(1, context).size());

        // With the session cleared, the callback gets an error code instead of a list.
        ApiClient.getInstance(context).clearSession();
        assertEquals(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN, fetch());
    }
}
