/*
 * Runs the scale protocol over a BluetoothWrapper connection as a chain of DeviceStage objects,
 * with one current stage kept in `stage`. startScan searches for a device whose name starts with
 * "JHJK", using timer tasks that alternate 6 s scan windows and 2 s pauses until a connection is
 * made or the retry budget runs out. Each received packet goes to handleResponse: the current
 * stage parses it, and the profile methods (addProfile, setProfileValue, markConfigurable,
 * cacheWeightUnit) fill `profiles`. On success, the stage that just finished decides the next
 * step, either another stage here or a ScaleController callback. Timer state and retryCount are
 * guarded by this object's monitor, because timer tasks run on their own threads.
 */
package com.taltalia.everyday.profile;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.taltalia.everyday.bluetooth.BluetoothListener;
import com.taltalia.everyday.bluetooth.BluetoothWrapper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static com.taltalia.everyday.profile.BodyProfile.ProfileItem.*;

public class ScaleDevice implements BluetoothListener {

    /**
     * retryCount budget for one scan cycle. startScan sets the count to 2, and each pause and scan
     * window adds 2. RetryTask fires at counts 2, 6, 10, 14 and 18, and gives up at 18. That makes
     * 5 scan windows and 4 pauses, about 38 s, before onConnectTimeout.
     */
    private final int maxRetries = 18;
    private final int retryStep = 2;

    private ScaleController controller;

    private LogListener listener;

    /**
     * Replaced whenever a new stage starts and set to null by reset; handleResponse relies on it
     * naming the stage a response belongs to.
     */
    private DeviceStage stage;

    private BluetoothWrapper connection;

    /**
     * Raw unit codes copied by cacheWeightUnit; null until that runs.
     */
    private byte[] weightUnitBytes;
    /**
     * Holds one entry per valid profile type the scale reported. Lookups below all use the first
     * match, and nothing here clears the list.
     */
    private ArrayList<BodyProfile> profiles;

    private Timer timer;
    /**
     * Ensures that only the first matching device found gets a connect call; reset clears it.
     */
    private boolean deviceFound;
    /**
     * Set and cleared only through setMeasureDone and clearMeasureDone; reset does not touch it.
     */
    private boolean measureDone;
    /**
     * A value of 0 means no scan cycle is running, and startScan checks exactly that.
     */
    private int retryCount;

    public ScaleDevice(ScaleController controller, LogListener listener) {
        this.controller = controller;
        stage = null;
        profiles = new ArrayList<>();
        this.listener = listener;
        this.timer = null;
        this.weightUnitBytes = null;
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        connection = new BluetoothWrapper(controller.getActivity(), this, uuid);
        deviceFound = false;
        retryCount = 0;
    }

    /**
     * Calls made while a cycle is running are ignored. Any leftover timer is cancelled before a
     * new one is scheduled.
     */
    public synchronized void startScan() {
        if (retryCount == 0) {
            retryCount = retryStep;
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            connection.start();
            timer.schedule(new RetryTask(), 1000 * 6);
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // The name is checked for null before the prefix test. After the first match, later
        // discoveries are ignored until reset.
        if (device.getName() != null && !deviceFound && device.getName().startsWith("JHJK")) {
            Log.d("JHJKDevice", "new device discovered: " + device.getName());
            deviceFound = true;
            connection.connect(device, false);
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
    }

    /**
     * Connected: the retry timer is cancelled and set to null under the monitor, so a task that is
     * already due sees null and returns. Any other state is treated as a disconnect.
     */
    @Override
    public void onConnectionState(int state) {
        switch (state) {
            case BluetoothWrapper.STATE_CONNECTED:
                synchronized (this) {
                    if (timer != null)
                        timer.cancel();
                    timer = null;
                }
                connection.cancelDiscovery();
                controller.onConnectionChanged(true);
                break;
            default:
                try {
                    // stage is null after a reset, so this call can throw; the exception is only
                    // logged.
                    stage.stop();
                } catch (Exception e) {
                    Log.d("JHJKDevice", "CurStarge Already Released");
                }
                reset();
                controller.onConnectionChanged(false);
                break;
        }
    }

    @Override
    public void onScanFinished() {
        Log.d("JHJKDevice", "Scan Finished");
    }

    /**
     * Each received array is handled as one complete response.
     */
    @Override
    public void onDataReceived(byte[] input) {
        handleResponse(input, input.length);
    }

    /**
     * Assumes a stage is active. stage is only replaced when the next one starts, so stage.stage
     * below still names the stage that just finished.
     */
    public void handleResponse(byte[] input, int len) {
        DeviceError error = stage.processResponse(input, len);
        Log.d("JHJKDevice", "handle response error code is: " + error);
        // On failure no next stage starts, and the failed stage stays in `stage`.
        if (error != DeviceError.JHJK_DEV_STAGE_OK) {
            controller.reportError(error);
        } else {
            stage.stop();
            // Controller callbacks run on this same thread and can start further stages or sleep.
            // Any exception they throw is logged here and the chain stops.
            try {
                // 根据刚完成的阶段进入下一步
                switch (stage.stage) {
                    case JHJK_STAGE_QUERY_PROFILE:
                        queryConfigurable();
                        break;
                    case JHJK_STAGE_QUERY_CONFIGURABLE:
                        handleConfigurable();
                        break;
                    case JHJK_STAGE_QUERY_CONFIG_RANGE:
                        controller.checkDeviceType(ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE);
                        break;
                    case JHJK_STAGE_SET_WEIGHT_UNIT:
                        controller.onWeightUnitSet();
                        break;
                    case JHJK_STAGE_QUERY_WEIGHT:
                    case JHJK_STAGE_QUERY_WEIGHT_SYNC:
                        reportWeight();
                        break;
                    case JHJK_STAGE_SET_MEASURE_DONE:
                        controller.onMeasureDone();
                        break;
                    case JHJK_STAGE_SET_USER_INFO:
                        controller.retryQuery();
                        break;
                    case JHJK_STAGE_QUERY_FAT_RATION:
                        reportFatRatio();
                        break;
                    case JHJK_STAGE_SET_CALIBRATION:
                        controller.onCalibrationStarted();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.d("JHJKDevice", "!!!handle response got exception\n");
            }
        }
    }

    public void sendData(byte[] input, int len) {
        connection.write(input, len);
    }

    public String getDeviceAddress() {
        return connection.getDeviceAddress();
    }

    public void queryProfile() {
        startStage(DeviceStage.Stage.JHJK_STAGE_QUERY_PROFILE);
    }

    /**
     * Only the weight-unit type is cached. Each call replaces the earlier copy with the first len
     * bytes of data.
     */
    public void cacheWeightUnit(byte type, byte[] data, int len) {
        if (type == JHJK_DEV_PROF_WEIGHT_UNIT.getCode()) {
            weightUnitBytes = new byte[len];
            System.arraycopy(data, 0, weightUnitBytes, 0, len);
        }
    }

    public byte[] getWeightUnitBytes() {
        return weightUnitBytes;
    }

    /**
     * Types that are not valid are still logged but not stored. A stage must be active for
     * appendLog.
     */
    public void addProfile(byte type) {
        BodyProfile profile = new BodyProfile(type);
        if (profile.isValidType())
            profiles.add(profile);
        stage.appendLog(profile.describe());
    }

    // 写入除体重、单位和稳定标志外可查询的类型码，返回个数
    public int fillQueryableTypes(byte[] out) {
        // out needs room for every counted entry. Example: weight, unit, frozen flag, a labelled
        // fat ratio and an unlabelled BMR give out[0] = the fat-ratio code and a return value of
        // 1.
        int count = 0;
        for (int i = 0; i < profiles.size(); ++i) {
            if (!profiles.get(i).matchesType(JHJK_DEV_PROF_WEIGHT.getCode())
                    && !profiles.get(i).matchesType(JHJK_DEV_PROF_WEIGHT_UNIT.getCode())
                    && !profiles.get(i).matchesType(JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode())
                    && profiles.get(i).isLabelled()) {
                out[count] = profiles.get(i).type.getCode();
                count++;
            }
        }
        return count;
    }

    public boolean isFrozenFlagEnabled() {
        BodyProfile frozenFlag = null;
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode())) {
                frozenFlag = profiles.get(i);
                break;
            }
        }
        // A frozen-flag value whose formatted text is not an integer makes parseInt throw
        // NumberFormatException.
        return frozenFlag == null || Integer.parseInt(frozenFlag.formatValue()) == 1;
    }

    private boolean hasFrozenFlag() {
        boolean hasFrozenFlag = false;
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(JHJK_DEV_PROF_WEIGHT_FROZEN_FLAG.getCode())) {
                hasFrozenFlag = true;
                break;
            }
        }
        return hasFrozenFlag;
    }

    /**
     * The stage is filled with user info before it starts; if that fails, the error is reported
     * and the stage never starts, though `stage` still points to it.
     */
    public void setUserInfo(int age, boolean male, int height) {
        stage = new DeviceStage(this, DeviceStage.Stage.JHJK_STAGE_SET_USER_INFO, listener);
        DeviceError error = stage.setUserInfo(age, male, height);
        if (error == DeviceError.JHJK_DEV_STAGE_OK) {
            stage.start();
        } else {
            controller.reportError(error);
        }
    }

    public void setMeasureDone() {
        measureDone = true;
    }

    public void clearMeasureDone() {
        measureDone = false;
    }

    /**
     * ScaleController.reportFatInfo reads this to decide between finishing and polling again.
     */
    public boolean isMeasureDone() {
        return measureDone;
    }

    /**
     * The SYNC variant is used whenever the scale reported a frozen-flag profile.
     */
    public void queryWeight() {
        if (hasFrozenFlag())
            startStage(DeviceStage.Stage.JHJK_STAGE_QUERY_WEIGHT_SYNC);
        else
            startStage(DeviceStage.Stage.JHJK_STAGE_QUERY_WEIGHT);
    }

    public void queryFatRatio() {
        startStage(DeviceStage.Stage.JHJK_STAGE_QUERY_FAT_RATION);
    }

    public void sendMeasureDone() {
        startStage(DeviceStage.Stage.JHJK_STAGE_SET_MEASURE_DONE);
    }

    /**
     * Only the first profile with this type is updated; an unknown type returns
     * JHJK_DEV_INVALID_PROF_DATA and logs nothing.
     */
    public DeviceError setProfileValue(byte type, int value) {
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(type)) {
                DeviceError code = profiles.get(i).setValueForType(value);
                stage.appendLog(profiles.get(i).describe());
                return code;
            }
        }
        return DeviceError.JHJK_DEV_INVALID_PROF_DATA;
    }

    /**
     * Returns 0 for a type the scale never reported.
     */
    public int getValueSize(byte type) {
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(type)) {
                return profiles.get(i).valueSize;
            }
        }
        return 0;
    }

    public void setWeightUnit(BodyProfile.WeightUnit unit) {
        stage = new DeviceStage(this, DeviceStage.Stage.JHJK_STAGE_SET_WEIGHT_UNIT, listener);
        DeviceError error = stage.setWeightUnit(unit);
        if (error == DeviceError.JHJK_DEV_STAGE_OK) {
            stage.start();
        } else {
            controller.reportError(error);
        }
    }

    /**
     * True only after markConfigurable() has marked the weight-unit profile. False when the scale
     * has no such profile.
     */
    public boolean isWeightUnitConfigurable() {
        // Uses the first weight-unit profile found.
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(JHJK_DEV_PROF_WEIGHT_UNIT.getCode())) {
                return profiles.get(i).isConfigurable();
            }
        }
        return false;
    }

    /**
     * An unknown type is ignored without a log entry.
     */
    public void markConfigurable(byte type) {
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(type)) {
                profiles.get(i).markConfigurable();
                stage.appendLog(profiles.get(i).describe());
                return;
            }
        }
    }


    /**
     * `stage` is assigned before start, so a response that arrives for the new stage is parsed by
     * it.
     */
    private void startStage(DeviceStage.Stage nextStage) {
        stage = new DeviceStage(this, nextStage, listener);
        stage.start();
    }


    private class RetryTask extends TimerTask {
        @Override
        public void run() {
            // Each Timer runs a single task. It is cancelled from inside that task, and a new
            // Timer is made for the next step. A task already under way when the connection or
            // reset() took the timer away does nothing.
            synchronized (ScaleDevice.this) {
                if (timer == null)
                    return;
                timer.cancel();
                // Once the budget is used up, retryCount goes back to 0 so a later startScan can
                // begin a fresh cycle.
                if (retryCount >= maxRetries) {
                    timer = null;
                    connection.cancelDiscovery();
                    controller.onConnectTimeout();
                    retryCount = 0;
                } else {
                    // Discovery stops for a 2 s pause, and then ProbeTask scans again.
                    timer = new Timer();
                    connection.cancelDiscovery();
                    timer.schedule(new ProbeTask(), 1000 * 2);
                    retryCount += retryStep;
                }
            }
        }
    }

    /**
     * Restarts discovery for another 6 s window and hands over to RetryTask.
     */
    private class ProbeTask extends TimerTask {
        @Override
        public void run() {
            synchronized (ScaleDevice.this) {
                if (timer == null)
                    return;
                timer.cancel();
                timer = new Timer();
                connection.start();
                timer.schedule(new RetryTask(), 1000 * 6);
                retryCount += retryStep;
            }
        }
    }

    /**
     * Missing profiles give empty strings, which the BodyFatInfo setters turn into 0; the BMR unit
     * stays an empty string. reportFatInfo may then sleep and re-query on this thread.
     */
    private void reportFatRatio() {
        BodyFatInfo info = new BodyFatInfo();
        info.setFatRatio(getProfileValue(JHJK_DEV_PROF_FAT_RATIO.getCode()));
        info.setBmr(getProfileValue(JHJK_DEV_PROF_BMR.getCode()));
        info.setBmrUnit(getProfileValue(JHJK_DEV_PROF_BMR_UNIT.getCode()));
        info.setWaterRatio(getProfileValue(JHJK_DEV_PROF_WATER_RATIO.getCode()));
        info.setMuscleRatio(getProfileValue(JHJK_DEV_PROF_MUS_RATIO.getCode()));
        info.setProteinRatio(getProfileValue(JHJK_DEV_PROF_PROTEIN_RATIO.getCode()));
        info.setBoneWeight(getProfileValue(JHJK_DEV_PROF_BONE_WEIGHT.getCode()));
        info.setVisceralFat(getProfileValue(JHJK_DEV_PROF_VISCERAL_FAT.getCode()));
        info.setImpedance50k(getProfileValue(JHJK_DEV_PROF_IMPEDANCE_50K.getCode()));
        controller.reportFatInfo(info);
    }

    /**
     * Returns the formatted text of the first matching profile, or "" if there is none.
     */
    private String getProfileValue(byte type) {
        String value = "";
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(type)) {
                value = profiles.get(i).formatValue();
                break;
            }
        }
        Log.d("JHJKDevice", "getProfileValueString got: " + value);
        return value;
    }

    /**
     * Returns the raw integer of the first matching profile, or 0 if there is none.
     */
    private int getProfileIntValue(byte type) {
        int value = 0;
        for (int i = 0; i < profiles.size(); ++i) {
            if (profiles.get(i).matchesType(type)) {
                value = profiles.get(i).value;
                break;
            }
        }
        return value;
    }

    private void reportWeight() {
        // Without a weight profile this parses "", which throws NumberFormatException;
        // handleResponse catches it and logs it.
        float weight = Float.parseFloat(getProfileValue(JHJK_DEV_PROF_WEIGHT.getCode()));
        BodyProfile.WeightUnit unit = BodyProfile.WeightUnit.fromCode(getProfileIntValue(JHJK_DEV_PROF_WEIGHT_UNIT.getCode()));
        controller.reportWeight(weight, unit);
    }

    private void queryConfigurable() {
        startStage(DeviceStage.Stage.JHJK_STAGE_QUERY_CONFIGURABLE);
    }

    private void queryConfigRange() {
        stage = new DeviceStage(this, DeviceStage.Stage.JHJK_STAGE_QUERY_CONFIG_RANGE, listener);
        stage.queryConfigRange(JHJK_DEV_PROF_WEIGHT_UNIT);
        stage.start();
    }

    /**
     * The unit range is queried only for a configurable unit; otherwise setup goes straight to the
     * device-type check.
     */
    private void handleConfigurable() {
        if (isWeightUnitConfigurable()) {
            queryConfigRange();
        } else {
            controller.checkDeviceType(ScaleController.DeviceType.JHJK_DEV_TYPE_FAT_SCALE);
        }
    }

    /**
     * Every stage timeout is reported as JHJK_DEV_STAGE_TIMEOUT, which ScaleController treats as
     * the end of the session.
     */
    public void onTimeout() {
        controller.reportError(DeviceError.JHJK_DEV_STAGE_TIMEOUT);
    }

    /**
     * Runs under the same monitor as the timer tasks; clearing `timer` makes any task that is
     * already due return. profiles, weightUnitBytes and measureDone are kept.
     */
    public synchronized void reset() {
        stage = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A count of 0 lets startScan begin a new cycle, and clearing deviceFound lets the next
        // scan connect again.
        retryCount = 0;
        deviceFound = false;
        connection.cancelDiscovery();
        connection.stop();
    }

    /**
     * JHJK_DEV_STAGE_OK doubles as the success result. ScaleController ends the session on it and
     * on JHJK_DEV_STAGE_TIMEOUT.
     */
    public enum DeviceError {
        JHJK_DEV_BUILD_STAGE_FAILED,
        JHJK_DEV_INVALID_PROF_DATA,
        JHJK_DEV_CONNECTION_LOST,
        JHJK_DEV_STAGE_OK,
        JHJK_DEV_NOT_SUPPORT,
        JHJK_DEV_CONNECT_TIMOUT,
        JHJK_DEV_STAGE_TIMEOUT,
        JHJK_DEV_STAGE_INVALID_CALL,
        JHJK_DEV_STAGE_CMD_END_INCORRECT,
        JHJK_DEV_STAGE_CMD_CODE_ERR,
        JHJK_DEV_STAGE_CHECK_SUM_ERR,
        JHJK_DEV_STAGE_INCORRECT_LENGTH,
        JHJK_DEV_STAGE_UNIT_SET_NOT_TAKE_EFFECT,
        JHJK_DEV_STAGE_FAILED,
    }
}
