/*
 * Feeds step-counter sensor events to StepService under Robolectric and checks the counts it
 * pushes to its callback and the day totals it stores for each member. walk delivers a since-boot
 * count with a timestamp to every registered listener, and the tests collect pushed counts in a
 * list through the service's callback. Each test starts the backend, sets the current member and
 * adds the counter sensor before creating the service.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.taltalia.TestBackend;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.SelfRank;
import com.taltalia.data.UserProfile;
import com.taltalia.data.util.TimeUtil;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same sensor is added to the manager and set on each event, so events reach the listener
     * the service registered for it.
     */
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    private void walk(float sinceBoot, long atMillis) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Sensor timestamps are in nanoseconds, so atMillis 6000 becomes 6,000,000,000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[]{sinceBoot}).setTimestamp(atMillis * 1000000L).build());
    }

    private List<Integer> bind() {
        StepService service = Robolectric.buildService(StepService.class).create().get();
        List<Integer> pushed = new ArrayList<>();
        ((StepService.StepBinder) service.onBind(new Intent())).getService().setStepCallback(pushed::add);
        return pushed;
    }

    @Test
    public void countsSensorStepsStoresTodayAndPushesEachCount() throws Exception {
        BackendServer server = TestBackend.start();
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(7, "13800000007"), context);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(counter);

        List<Integer> pushed = bind();
        walk(5000, 1000);      // the count since boot is only the base
        walk(5012, 6000);      // 12 steps, 5 s active
        walk(5020, 70000);     // 8 steps after a pause: not active time
        assertEquals(Arrays.asList(0, 12, 20), pushed);
        SelfRank today = GoodsManager.getInstance().getSelfRank(TimeUtil.currentTimestamp(), context);
        assertEquals(20, today.getCount());
        // The stored value is 5000: the 5000 ms between the first two events; the 64,000 ms gap
        // before the third is left out.
        assertEquals(5000L, (long) today.getSeconds());

        // A restarted service goes on from the stored count; a reboot (lower count) is a new base.
        pushed = bind();
        // 30 is below the last value, 5020, so it is taken as a reboot and becomes the new base;
        // the count goes on from the stored 20, so 33 gives 23.
        walk(30, 80000);
        walk(33, 81000);
        assertEquals(Arrays.asList(20, 23), pushed);
        // 6000 is the earlier 5000 plus the 1000 ms between the two new events.
        assertEquals(6000L, (long) GoodsManager.getInstance().getSelfRank(TimeUtil.currentTimestamp(), context).getSeconds());
        server.stop();
    }

    @Test
    public void theNextMemberSignedInCountsFromTheirOwnSteps() throws Exception {
        BackendServer server = TestBackend.start();
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(7, "13800000007"), context);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(counter);
        StepService service = Robolectric.buildService(StepService.class).create().get();
        List<Integer> pushed = new ArrayList<>();
        service.setStepCallback(pushed::add);
        walk(5000, 1000);
        walk(5300, 2000);
        // Member 8 signs in on the same phone; their page binds to the service still running.
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(8, "13800000008"), context);
        service.setStepCallback(pushed::add);
        walk(5310, 3000);
        // Member 8 counts from 5300, the last value seen, so 5310 gives 10, while member 7 keeps
        // 300.
        assertEquals(Arrays.asList(0, 300, 0, 10), pushed);
        long today = TimeUtil.currentTimestamp();
        assertEquals(300, DayDataCenter.getInstance().loadStep(today, 7, context).getCount());
        assertEquals(10, DayDataCenter.getInstance().loadStep(today, 8, context).getCount());
        server.stop();
    }
}
