package com.taltalia.everyday.steps;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.taltalia.data.DayDataCenter;
import com.taltalia.data.SelfRank;
import com.taltalia.data.util.TimeUtil;

/**
 * Pedometer of the per-day page. While it runs it counts today's steps from the step-counter
 * sensor, stores the count and the active time in the local steps table and pushes each count to
 * the bound page. Started as well as bound, so it keeps counting after the page unbinds.
 */
public class StepService extends Service implements SensorEventListener {

    /** Receives each new count of today's steps. */
    public interface StepCallback {
        void onStepChanged(int steps);
    }

    /** Local binder: the page and the service share one process. */
    public class StepBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    /** A pause longer than this between two sensor events is not counted as active time. */
    private static final long MAX_ACTIVE_GAP = 10000L;

    private final StepBinder binder = new StepBinder();
    private StepCallback stepCallback;
    private SensorManager sensorManager;

    private long dayStart;
    private int uid;
    private int steps;
    private long activeMillis;
    // The sensor counts since boot; only the rise between two events is today's.
    private float lastSensorCount = -1;
    private long lastEventMillis;

    @Override
    public void onCreate() {
        super.onCreate();
        loadToday();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter == null) {
            Log.w("STEP_SERVICE", "no step counter on this device");
        } else {
            sensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /** The new callback gets today's count at once; null clears it. */
    public void setStepCallback(StepCallback callback) {
        stepCallback = callback;
        reloadIfStale();
        if (callback != null) {
            callback.onStepChanged(steps);
        }
    }

    /** Starts from what is stored for today and the signed-in member, so a restart keeps counting on. */
    private void loadToday() {
        dayStart = TimeUtil.currentTimestamp();
        uid = DayDataCenter.getInstance().getCurrentUid(this);
        SelfRank stored = DayDataCenter.getInstance().loadStep(dayStart, uid, this);
        steps = stored == null ? 0 : stored.getCount();
        activeMillis = stored == null ? 0 : stored.getSeconds();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float count = event.values[0];
        long eventMillis = event.timestamp / 1000000L;
        reloadIfStale();
        // The first event only sets the base; a lower count means the device rebooted.
        if (lastSensorCount >= 0 && count > lastSensorCount) {
            steps += (int) (count - lastSensorCount);
            if (eventMillis - lastEventMillis <= MAX_ACTIVE_GAP) {
                activeMillis += eventMillis - lastEventMillis;
            }
            // saveStep keys the row on the signed-in user, so nothing is stored without one.
            if (DayDataCenter.getInstance().getCurrentUser(this) != null) {
                DayDataCenter.getInstance().saveStep(dayStart, steps, activeMillis, this);
            }
            if (stepCallback != null) {
                stepCallback.onStepChanged(steps);
            }
        }
        lastSensorCount = count;
        lastEventMillis = eventMillis;
    }

    /** On a new day, or once another member has signed in, the count starts from what is stored for them. */
    private void reloadIfStale() {
        if (TimeUtil.currentTimestamp() != dayStart || DayDataCenter.getInstance().getCurrentUid(this) != uid) {
            loadToday();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
