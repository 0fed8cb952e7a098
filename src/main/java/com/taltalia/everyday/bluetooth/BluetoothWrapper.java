package com.taltalia.everyday.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM) client: discovery, one connection to a device, writes, and a read
 * loop that hands over one frame at a time (a frame ends with 0D 0A). Listener calls are posted
 * to the main thread; none come from a connection after stop().
 */
public class BluetoothWrapper {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 3;
    private static final String TAG = "BluetoothWrapper";

    private final Context context;
    private final BluetoothListener listener;
    private final UUID uuid;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private BluetoothSocket socket;
    // Raised by each connect and stop; a connection's thread reports only while its value holds.
    private int generation;
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                listener.onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                listener.onScanFinished();
            }
        }
    };

    public BluetoothWrapper(Activity activity, BluetoothListener listener, UUID uuid) {
        this.context = activity.getApplicationContext();
        this.listener = listener;
        this.uuid = uuid;
        this.adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Starts one discovery window; each device found goes to onDeviceFound.
     */
    public synchronized void start() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        adapter.startDiscovery();
    }

    public void cancelDiscovery() {
        adapter.cancelDiscovery();
    }

    /**
     * Connects on a background thread (the insecure socket unless secure), which then reads
     * until the link ends.
     */
    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        closeSocket();
        this.device = device;
        final int connection = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(connection, device, secure);
            }
        }, TAG).start();
    }

    private void runConnection(int connection, BluetoothDevice target, boolean secure) {
        BluetoothSocket s;
        try {
            adapter.cancelDiscovery();
            s = secure ? target.createRfcommSocketToServiceRecord(uuid)
                    : target.createInsecureRfcommSocketToServiceRecord(uuid);
            synchronized (this) {
                if (connection != generation) {
                    s.close();
                    return;
                }
                socket = s;
            }
            s.connect();
        } catch (IOException e) {
            Log.d(TAG, "connect failed: " + e);
            report(connection, STATE_NONE, null);
            return;
        }
        report(connection, STATE_CONNECTED, null);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int last = -1;
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                for (int i = 0; i < n; ++i) {
                    frame.write(buffer[i]);
                    if (last == 0x0d && buffer[i] == 0x0a) {
                        report(connection, STATE_CONNECTED, frame.toByteArray());
                        frame.reset();
                        last = -1;
                    } else {
                        last = buffer[i];
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "connection lost: " + e);
        }
        report(connection, STATE_NONE, null);
    }

    /**
     * Posts a frame, or else the state, to the listener unless the connection was replaced or
     * stopped by then.
     */
    private void report(final int connection, final int state, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BluetoothWrapper.this) {
                    if (connection != generation) {
                        return;
                    }
                    if (state == STATE_NONE) {
                        ++generation;
                        closeSocket();
                    }
                }
                if (data != null) {
                    listener.onDataReceived(data);
                } else {
                    listener.onConnectionChanged(state == STATE_CONNECTED);
                    listener.onConnectionState(state);
                }
            }
        });
    }

    /**
     * Sends the first len bytes; does nothing without a connection.
     */
    public void write(byte[] data, int len) {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            synchronized (out) {
                out.write(data, 0, len);
            }
        } catch (IOException e) {
            Log.d(TAG, "write failed: " + e);
        }
    }

    /**
     * Closes the connection and stops listening for discovery; nothing more is reported from it.
     */
    public synchronized void stop() {
        ++generation;
        closeSocket();
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close failed: " + e);
            }
            socket = null;
        }
    }

    /**
     * MAC address of the device last connected, or null before any.
     */
    public String getDeviceAddress() {
        return device == null ? null : device.getAddress();
    }
}
