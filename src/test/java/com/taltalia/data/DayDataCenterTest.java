/*
 * Round-trips each kind of record DayDataCenter keeps: the current user, a gym, coaches and star
 * coaches, a trial, a day's diet, body measurements, steps and workouts. Each is saved and then
 * loaded back through the same singleton and application context. The second test checks that a
 * profile rebuilt by Java serialization still matches the stored one under isSameAs. Both tests
 * start the test backend first.
 */
package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltalia.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DayDataCenterTest {
    /**
     * The single application context passed to every save and load.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void whatTheStoreKeepsComesBackEqual() throws Exception {
        TestBackend.start();
        DayDataCenter store = DayDataCenter.getInstance();
        // The shared timestamp, in milliseconds. The trial end is built by adding 86400000 (one
        // day) and the workout query range by adding 1000.
        long ts = 1719849600000L;

        UserProfile user = new UserProfile(1, "13800000000", true, 631152000000L, 1, 176, "Lin", 2, 1,
                "lose 5 kg", "http://img/u1.jpg", "/cache/u1", "110101199001011234");
        store.setCurrentUser(user, context);
        UserProfile loaded = store.loadUser(1, context);
        assertTrue(loaded.isSameAs(user));
        assertEquals("13800000000", loaded.getPhone());
        assertEquals("110101199001011234", loaded.getIdCard());

        GymInfo gym = new GymInfo(1, "Riverside", "Riverside EN", "l", "lp", "i", "ip", "v", "12 River Road",
                "010", "info", 21600000L, 79200000L, 39908720, 116397500);
        store.saveGym(gym, context);
        assertTrue(store.loadGym(1, context).isSameAs(gym));

        Coach chen = new Coach(1, 1, "Chen", "Senior", "Strength", "iu", "ip", "hu", "hp", "139");
        Coach li = new Coach(2, 1, "Li", "Coach", "Spinning", "iu2", "ip2", "hu2", "hp2", "138");
        store.saveCoaches(1, new ArrayList<>(Arrays.asList(chen, li)), context);
        // Saving the second coach as the only star must not disturb the full list. get(0) below
        // must still be the first coach, while the star list returns the second.
        store.saveStarCoaches(1, new ArrayList<>(Arrays.asList(li)), context);
        Coach back = store.loadCoaches(1, context).get(0);
        // Joining all ten getters into one string means a field stored under the wrong column
        // shows up in a single comparison.
        assertEquals("1 1 Chen Senior Strength iu ip hu hp 139", back.getId() + " " + back.getGid() + " " + back.getName()
                + " " + back.getTitle() + " " + back.getInfo() + " " + back.getImageUri() + " " + back.getImagePath()
                + " " + back.getHeadUri() + " " + back.getHeadPath() + " " + back.getPhone());
        assertEquals("Li", store.loadStarCoaches(1, context).get(0).getName());

        TrialInfo trial = new TrialInfo(5, 1, 1, 2, ts, ts + 86400000L);
        store.saveTry(trial, context);
        // The trial was built with ts and ts plus one day, and getTryTimestamp must return the
        // later of the two.
        assertEquals(ts + 86400000L, store.loadTry(1, 1, context).getTryTimestamp());

        store.saveDietRecord(new DayRecord(1, 2, ts, new ArrayList<>(Arrays.asList(new DietFoodEntry(7, 150))),
                new ArrayList<>(Arrays.asList(new DietPhoto("http://img/m.jpg", "/cache/m")))), context);
        DayRecord meal = store.loadDietRecord(1, 2, ts, context);
        assertEquals(7, meal.getFoods().get(0).getFid());
        assertEquals(150, meal.getFoods().get(0).getCount());
        assertEquals("/cache/m", meal.getPhotos().get(0).getImagePath());

        // Measurement values go in as strings inside JSON items and come back from getValue as
        // ints, so "70500" becomes 70500.
        JSONArray items = new JSONArray().put(new JSONObject().put("type", "weight").put("value", "70500"))
                .put(new JSONObject().put("type", "fat").put("value", "215"));
        store.saveHealthRecords(new ArrayList<>(Arrays.asList(new MeasureRecord(1, "AA:BB", ts, items))), context);
        MeasureRecord measure = store.loadSavedHealthRecords(1, context).get(0);
        assertEquals("AA:BB", measure.getDevMac());
        assertEquals(ts, measure.getTimestamp());
        assertEquals(70500, measure.getValue("weight"));
        assertEquals(215, measure.getValue("fat"));

        store.saveSteps(new ArrayList<>(Arrays.asList(new SelfRank(1, ts, 8200, 4920000L))), context);
        SelfRank steps = store.loadStep(ts, 1, context);
        assertEquals(8200, steps.getCount());
        // Minutes come from the stored duration in milliseconds: 4920000 / 60000 = 82.
        assertEquals(82, steps.getMinutes());

        store.saveWorkoutRecords(new ArrayList<>(Arrays.asList(new Workout(1, ts, new ExerciseItem(9, 3, "30")))), context);
        // The window ts to ts + 1000 must find the record stamped exactly ts, so the lower bound
        // counts as inside.
        ExerciseItem exercise = store.loadWorkoutRecords(1, ts, ts + 1000, context).get(0).getItems().get(0);
        assertEquals("9 3 30", exercise.getId() + " " + exercise.getTid() + " " + exercise.getCount());
    }

    @Test
    public void aProfileBackFromSerializationIsTheStoredOne() throws Exception {
        TestBackend.start();
        UserProfile user = new UserProfile(1, "13800000000", true, 631152000000L, 1, 176, "Lin", 2, 1,
                "lose 5 kg", "http://img/u1.jpg", "/cache/u1", "110101199001011234");
        DayDataCenter.getInstance().setCurrentUser(user, context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(user);
        out.close();
        // The copy is rebuilt from bytes, so the check passes only if isSameAs also holds for a
        // deserialized profile, not just the original object.
        UserProfile copy = (UserProfile) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertTrue(DayDataCenter.getInstance().loadUser(1, context).isSameAs(copy));
    }
}
