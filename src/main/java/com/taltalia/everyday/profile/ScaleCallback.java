package com.taltalia.everyday.profile;

import android.app.Activity;

/**
 * What ScaleController reports to the screen that measures: the device type, errors, connection
 * changes, the live weight and the body-fat result.
 */
public interface ScaleCallback {
    void onDeviceType(ScaleController.DeviceType type);

    /** Every outcome of a stage, including JHJK_DEV_STAGE_OK when the session ends well. */
    void onError(ScaleDevice.DeviceError error);

    /** May return null for no trace. */
    LogListener getLogListener();

    void onConnectionChanged(boolean connected);

    /** No scale was found in the search window. */
    void onConnectionTimeout();

    void onWeightReported(float weight, ScaleController.WeightUnit unit);

    /** In MEASURE_AUTO_BY_WEIGHT_RESULT mode: true goes on to body fat. */
    boolean confirmWeightUnit(float weight, ScaleController.WeightUnit unit);

    void onBodyFatInfo(BodyFatInfo info);

    Activity getActivity();
}
