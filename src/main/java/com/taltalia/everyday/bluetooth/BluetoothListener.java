package com.taltalia.everyday.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a BluetoothWrapper, all delivered on the main thread.
 */
public interface BluetoothListener {
    void onDeviceFound(BluetoothDevice device);

    void onConnectionChanged(boolean isConnected);

    /** BluetoothWrapper.STATE_CONNECTED (3) once connected; STATE_NONE (0) when the link failed or was lost. */
    void onConnectionState(int state);

    void onScanFinished();

    /** One whole frame, ending with 0D 0A. */
    void onDataReceived(byte[] data);
}
