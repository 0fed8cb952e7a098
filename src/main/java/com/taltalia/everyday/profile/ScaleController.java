/*
 * Drives one measurement session on a body-fat scale, sitting between a ScaleDevice and a
 * ScaleCallback listener. startMeasure creates the device if needed, resets the session counters
 * and starts scanning. ScaleDevice then calls back into this class as each protocol stage ends,
 * and this class picks the next request: poll weight until it is stable, possibly rewrite the
 * scale's unit, send the stored user info, poll fat results until the device says it is done, then
 * send measure-done. A final OK or a timeout resets the device and drops it. Every method that
 * uses `device` needs startMeasure to have run and no abort since.
 */
package com.taltalia.everyday.profile;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

public class ScaleController {

    /**
     * Mirrors BodyProfile.WeightUnit through toWeightUnit and toProfileUnit;
     * WEIGHT_UNIT_NOT_SUPPORT has no profile counterpart.
     */
    public enum WeightUnit {
        WEIGHT_UNIT_NOT_SUPPORT,
        WEIGHT_UNIT_JIN,
        WEIGHT_UNIT_KG,
        WEIGHT_UNIT_LB,
        WEIGHT_UNIT_ST
    }

    public enum DeviceType {
        JHJK_DEV_UNSUPPORTED,
        JHJK_DEV_TYPE_SCALE,
        JHJK_DEV_TYPE_FAT_SCALE,
        JHJK_DEV_TYPE_SPHYGMONANOMETER
    }

    /**
     * Chooses what reportWeight does once a stable weight arrives: finish, go on to body fat, or
     * ask the listener.
     */
    public enum MeasureMode {
        MEASURE_WEIGHT_ONLY,
        MEASURE_WEIGHT_AND_BODY_FAT,
        MEASURE_AUTO_BY_WEIGHT_RESULT
    }

    ScaleCallback listener;

    ScaleDevice device;

    MeasureMode measureMode;

    int userHeight;
    boolean userMale;
    int userAge;
    /**
     * Counts weight queries since startMeasure, because every setMeasureMode call adds one. It
     * limits unit rewrites to queries with a count of 2 or less, and stability polling to a count
     * of 50 or less.
     */
    private int retryCount;
    /**
     * Set once the scale confirms a unit write, so reportWeight does not write the unit again.
     * Cleared by startMeasure.
     */
    private boolean unitSet;
    /**
     * Counts fat-result polls in reportFatInfo; reset by startMeasure.
     */
    private int timeoutCount;
    /**
     * The unit the app wants the scale to use. It starts as JIN and is changed through
     * setWeightUnitValue.
     */
    private WeightUnit weightUnit;

    public ScaleController(ScaleCallback scaleCallback) {
        listener = scaleCallback;
        device = null;
        weightUnit = WeightUnit.WEIGHT_UNIT_JIN;
    }

    /**
     * Any profile unit without a case, including codes that BodyProfile.fromCode maps elsewhere,
     * becomes WEIGHT_UNIT_NOT_SUPPORT.
     */
    private WeightUnit toWeightUnit(BodyProfile.WeightUnit unit) {
        switch (unit) {
            case JHJK_PROFILE_WEIGHT_UNIT_JIN:
                return WeightUnit.WEIGHT_UNIT_JIN;
            case JHJK_PROFILE_WEIGHT_UNIT_KG:
                return WeightUnit.WEIGHT_UNIT_KG;
            case JHJK_PROFILE_WEIGHT_UNIT_ST:
                return WeightUnit.WEIGHT_UNIT_ST;
            case JHJK_PROFILE_WEIGHT_UNIT_LB:
                return WeightUnit.WEIGHT_UNIT_LB;
            default:
                return WeightUnit.WEIGHT_UNIT_NOT_SUPPORT;
        }
    }

    /**
     * WEIGHT_UNIT_NOT_SUPPORT falls back to the JIN profile unit, so applyWeightUnit always sends
     * a unit the profile enum knows.
     */
    private BodyProfile.WeightUnit toProfileUnit(WeightUnit unit) {
        switch (unit) {
            case WEIGHT_UNIT_JIN:
                return BodyProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN;
            case WEIGHT_UNIT_KG:
                return BodyProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_KG;
            case WEIGHT_UNIT_ST:
                return BodyProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_ST;
            case WEIGHT_UNIT_LB:
                return BodyProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_LB;
            default:
                return BodyProfile.WeightUnit.JHJK_PROFILE_WEIGHT_UNIT_JIN;
        }
    }

    /**
     * Counts as one weight query and sends it at once. The app calls this, and so do reportWeight
     * (to poll again) and onWeightUnitSet (to re-read after a unit write).
     */
    public void setMeasureMode(MeasureMode mode) {
        measureMode = mode;
        ++retryCount;
        device.queryWeight();
    }

    public void setWeightUnitValue(WeightUnit unit) {
        this.weightUnit = unit;
    }

    /**
     * The parameter is the unit the scale just reported; the supported-unit check is made against
     * the wanted `weightUnit` field. The result is true only if the unit is configurable, the
     * wanted unit is in the scale's list, and the reported unit differs. Example: the scale
     * reports KG, the app wants LB, and the list holds the LB code, so the result is true.
     */
    private boolean needsUnitChange(WeightUnit unit) {
        byte[] supportedBytes = device.getWeightUnitBytes();
        boolean isSupported = false;
        for (int i = 0; i < supportedBytes.length; ++i) {
            // Masking with 0xFF reads each stored byte as an unsigned code from 0 to 255 before it
            // is mapped.
            WeightUnit supportedUnit = toWeightUnit(BodyProfile.WeightUnit.fromCode(supportedBytes[i] & 0xFF));
            if (weightUnit == supportedUnit)
                isSupported = true;
        }
        return canConfigureUnit() && isSupported && weightUnit != unit;
    }

    public String getDeviceAddress() {
        return device.getDeviceAddress();
    }

    public void queryProfile() {
        device.queryProfile();
    }

    /**
     * Only a fat scale goes forward to the listener. Any other type is reported as
     * JHJK_DEV_NOT_SUPPORT through onError.
     */
    public void checkDeviceType(DeviceType type) {
        if (type == DeviceType.JHJK_DEV_TYPE_FAT_SCALE)
            listener.onDeviceType(type);
        else
            listener.onError(ScaleDevice.DeviceError.JHJK_DEV_NOT_SUPPORT);
    }

    /**
     * An existing device is reused. ScaleDevice.startScan does nothing while a previous scan cycle
     * is still running.
     */
    public void startMeasure() {
        if (device == null) {
            device = new ScaleDevice(this, listener.getLogListener());
        }
        unitSet = false;
        retryCount = 0;
        timeoutCount = 0;
        device.startScan();
    }

    /**
     * OK and STAGE_TIMEOUT both end the session: the device is reset and set to null, so the next
     * startMeasure builds a new one. Every error, OK included, still reaches listener.onError;
     * other errors leave the device connected.
     */
    public void reportError(ScaleDevice.DeviceError error) {
        if (error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK ||
            error == ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT)
        {
            abortWithError(error);
        }
        listener.onError(error);
    }

    /**
     * Can be called when no device exists; only the log and the null assignment then take effect.
     */
    public void abortWithError(ScaleDevice.DeviceError error) {
        Log.d("JHJKDeviceController", "Error Code is: " + error);
        if (device != null)
            device.reset();
        device = null;
    }

    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            Log.d("JHJKDeviceController", "Device Connected: " + this.getDeviceAddress());
        } else {
            Log.d("JHJKDeviceController", "Device Disconnected");
        }
        listener.onConnectionChanged(isConnected);
    }

    public void onConnectTimeout() {
        Log.d("JHJKDeviceController", "Device Connected timeout");
        listener.onConnectionTimeout();
    }

    public void sendUserInfo(int age, boolean male, int height) {
        device.setUserInfo(age, male, height);
    }

    /**
     * Only stores the values. reportWeight sends them later through sendUserInfo when the mode
     * needs body fat.
     */
    public void storeUserInfo(int age, boolean male, int height) {
        this.userAge = age;
        this.userMale = male;
        this.userHeight = height;
    }

    /**
     * Example of the unit step: the first query makes retryCount 1, so a unit mismatch triggers
     * applyWeightUnit and returns. onWeightUnitSet then queries again (count 2); if the unit still
     * differs, an error is reported but the weight is still passed on. From the third query on,
     * units are no longer checked.
     */
    public void reportWeight(float weight, BodyProfile.WeightUnit profileUnit) {
        WeightUnit curUnit = toWeightUnit(profileUnit);
        // 秤可设置单位、支持手机设置的单位且与秤当前单位不同 -》 设置体脂秤的单位
        if (this.needsUnitChange(curUnit) && retryCount <= 2) {
            // 如果秤的单位没有设置成功，设置秤的单位
            if (!unitSet) {
                this.applyWeightUnit(this.weightUnit);
                return;
            }
            // Reached only when a unit write was confirmed but the scale still reports a different
            // unit.
            listener.onError(ScaleDevice.DeviceError.JHJK_DEV_STAGE_UNIT_SET_NOT_TAKE_EFFECT);
        }
        listener.onWeightReported(weight, curUnit);
        // A weight counts as stable when the frozen flag reads 1, or when the scale has no
        // frozen-flag profile at all.
        if (device.isFrozenFlagEnabled()) {
            switch (measureMode) {
                case MEASURE_WEIGHT_ONLY:
                    requestMeasureDone();
                    break;
                case MEASURE_WEIGHT_AND_BODY_FAT:
                    sendUserInfo(userAge, userMale, userHeight);
                    break;
                case MEASURE_AUTO_BY_WEIGHT_RESULT:
                default:
                    // In auto mode the listener decides from the weight whether to go on to body
                    // fat or finish.
                    if (listener.confirmWeightUnit(weight, toWeightUnit(profileUnit)))
                        sendUserInfo(userAge, userMale, userHeight);
                    else
                        requestMeasureDone();
                    break;
            }
        } else {
            // 体重尚未稳定，等待后重新查询
            if (retryCount <= 50) {
                // Blocks the thread that delivered the response for one second before the next
                // query. Polling stops with a timeout once retryCount passes 50.
                SystemClock.sleep(1 * 1000);
                this.setMeasureMode(this.measureMode);
            } else {
                reportError(ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT);
            }
        }
    }

    /**
     * Each partial result goes to the listener before the done check. The post-increment compares
     * the old count, so counts 0 to 50 each sleep 3 s and re-query (51 polls, about 153 s), and
     * the next call that is still not done times out.
     */
    public void reportFatInfo(BodyFatInfo info) {
        listener.onBodyFatInfo(info);
        if (device.isMeasureDone()) {
            requestMeasureDone();
        } else {
            if (timeoutCount++ > 50) {
                reportError(ScaleDevice.DeviceError.JHJK_DEV_STAGE_TIMEOUT);
            } else {
                SystemClock.sleep(3 * 1000);
                queryFatRatio();
            }
        }
    }

    protected void queryFatRatio() {
        device.queryFatRatio();
    }

    /**
     * ScaleDevice calls this after the scale accepts user info, and it starts fat-result polling.
     */
    public void retryQuery() {
        queryFatRatio();
    }


    /**
     * Calibration ends the session the same way a finished measurement does, through an OK report.
     */
    public void onCalibrationStarted() {
        Log.d("JHJKDeviceController", "******Calibration Started*****");
        reportError(ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK);
    }

    public boolean canConfigureUnit() {
        return device.isWeightUnitConfigurable();
    }

    /**
     * unitSet must be set before re-querying, so the next reportWeight does not write the unit
     * again; the re-query also raises retryCount.
     */
    public void onWeightUnitSet() {
        // 设置了手机的单位
        Log.d("JHJKDeviceController", "******Weight Unit Set Succeed*****");

        // 设置秤的单位成功
        unitSet = true;

        // 重新设置测试模式
        this.setMeasureMode(this.measureMode);
    }

    /**
     * An unsupported unit is sent as JIN, because of toProfileUnit's fallback.
     */
    public void applyWeightUnit(WeightUnit unit) {
        BodyProfile.WeightUnit curUnit = toProfileUnit(unit);
        device.setWeightUnit(curUnit);
    }

    public void requestMeasureDone() {
        device.sendMeasureDone();
    }

    /**
     * Reporting OK both resets and drops the device and tells the listener through onError.
     */
    public void onMeasureDone() {
        Log.d("JHJKDeviceController", "Measure Done");
        reportError(ScaleDevice.DeviceError.JHJK_DEV_STAGE_OK);
    }

    /**
     * ScaleDevice's constructor reads this to create its Bluetooth connection, so the listener
     * must already hold an activity.
     */
    public Activity getActivity() {
        return listener.getActivity();
    }
}
