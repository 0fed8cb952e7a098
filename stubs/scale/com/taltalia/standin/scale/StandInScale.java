package com.taltalia.standin.scale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in body-fat scale (not the app): a classic-Bluetooth device that answers the app's frames
 * as a real scale of this kind does. Discovery finds it and an RFCOMM
 * socket reaches it through Robolectric's shadow adapter, device and socket streams; install the
 * two shadows below with {@code @Config(shadows = {StandInScale.Radio.class, StandInScale.Link.class})}
 * and put a scale in range with {@link #switchOn}.
 * <p/>
 * The weight is unstable for the first {@link #unstableReadings} weight queries, then stable.
 * Age, sex and height come from the app; the body-fat values are worked out from them and the
 * weight with common estimates (Deurenberg body fat, Mifflin-St Jeor BMR).
 */
public class StandInScale {
    private static volatile StandInScale inRange;

    public final String name;
    public final String address;
    public float weightKg;
    public int unstableReadings = 2;
    /** Answer to 77: the elements the scale has. */
    public byte[] elements = {0x01, 0x02, 0x0A, 0x0B, 0x0C, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0E, 0x0F, (byte) 0xFB};
    /** Answer to 66: the elements the app may set. */
    public byte[] configurable = {0x02};
    /** Answer to 55 02: the weight units the scale can show. */
    public byte[] units = {0x01, 0x02, 0x04};
    public int unit = 0x02;
    public int age;
    public int sex;
    public int height;
    /** Frames received, unescaped, for a test to read. */
    public final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private int readings;
    /** What the scale sends on each connection made to it (a run may leave an older one open). */
    private final List<PipedOutputStream> links = new CopyOnWriteArrayList<>();

    private StandInScale(String name, String address, float weightKg) {
        this.name = name;
        this.address = address;
        this.weightKg = weightKg;
    }

    /** Puts a scale in range, replacing any other; it carries a person of weightKg. */
    public static StandInScale switchOn(String name, float weightKg) {
        StandInScale scale = new StandInScale(name, "00:11:22:33:44:55", weightKg);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scale.address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        inRange = scale;
        return scale;
    }

    /** Takes the scale out of range; an open link drops. */
    public static void switchOff() {
        StandInScale scale = inRange;
        inRange = null;
        if (scale != null) {
            for (PipedOutputStream toApp : scale.links) {
                try {
                    toApp.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Phone radio: discovery finds the scale in range while Bluetooth is on. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            super.startDiscovery();
            StandInScale scale = inRange;
            if (scale != null && isEnabled()) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scale.address);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, scale.name));
            }
            return isEnabled();
        }

        @Implementation
        protected boolean cancelDiscovery() {
            if (isDiscovering()) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return super.cancelDiscovery();
        }
    }

    /** Remote device: an insecure RFCOMM socket to the scale's address reaches the scale. */
    @Implements(BluetoothDevice.class)
    public static class Link extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            StandInScale scale = inRange;
            if (scale == null || !scale.address.equals(device.getAddress())) {
                throw new IOException("no device at " + device.getAddress());
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            scale.attach(socket);
            return socket;
        }
    }

    /** Serves one connection: frames the app writes are answered, one write per reply. */
    private void attach(final BluetoothSocket socket) {
        ShadowBluetoothSocket link = Shadow.extract(socket);
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        final PipedOutputStream out = link.getInputStreamFeeder();
        links.add(out);
        link.setOutputStream(new PipedOutputStream() {
            private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                frame.write(b);
                byte[] bytes = frame.toByteArray();
                if (bytes.length > 1 && b == 0x0A && bytes[bytes.length - 2] == 0x0D) {
                    frames.add(bytes);
                    frame.reset();
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                for (int i = off; i < off + len; ++i) {
                    write(b[i]);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long deadline = System.currentTimeMillis() + 5000;
                    while (!socket.isConnected() && System.currentTimeMillis() < deadline) {
                        Thread.sleep(10);
                    }
                    while (socket.isConnected() && inRange == StandInScale.this) {
                        byte[] frame = frames.poll(50, TimeUnit.MILLISECONDS);
                        byte[] reply = frame == null ? null : answer(unescape(frame));
                        if (reply != null) {
                            out.write(reply);
                            out.flush();
                        }
                    }
                    out.close();
                } catch (IOException | InterruptedException e) {
                    // the app closed its end
                }
            }
        }, "StandInScale").start();
    }

    /** The frame body without its 0D 0A end and without the 00 after each 0D. */
    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length - 2; ++i) {
            body.write(frame[i]);
            if (frame[i] == 0x0D) {
                ++i;
            }
        }
        return body.toByteArray();
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; ++i) {
            s += b[i];
        }
        return s & 0xFF;
    }

    /** code + data (+ checksum of data), escaped and ended with 0D 0A. */
    private static byte[] reply(int code, byte[] data, boolean checksum) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(code);
        body.write(data, 0, data.length);
        if (checksum) {
            body.write(sum(data, 0, data.length));
        }
        for (byte b : body.toByteArray()) {
            out.write(b);
            if (b == 0x0D) {
                out.write(0x00);
            }
        }
        out.write(0x0D);
        out.write(0x0A);
        return out.toByteArray();
    }

    /** The reply to one request body, or null for none (unknown or bad checksum). */
    synchronized byte[] answer(byte[] f) {
        received.add(f);
        boolean checksumOk = f.length > 2 && sum(f, 1, f.length - 1) == (f[f.length - 1] & 0xFF);
        switch (f[0]) {
            case 0x77:
                return reply(0x88, elements, true);
            case 0x66:
                return reply(0x99, configurable, true);
            case 0x55:
                return f.length == 2 && f[1] == 0x02 ? reply(0xAA, units, false) : null;
            case 0x11:
                if (!checksumOk) {
                    return null;
                }
                ByteArrayOutputStream values = new ByteArrayOutputStream();
                values.write(0xFE);
                boolean weight = false;
                for (int i = 2; i < f.length - 1; ++i) {
                    int code = f[i] & 0xFF;
                    weight |= code == 0x01;
                    int v = value(code);
                    if (size(code) == 2) {
                        values.write(v >> 8);
                    }
                    values.write(v);
                }
                if (weight) {
                    ++readings;
                }
                return reply(0xEE, values.toByteArray(), true);
            case 0x22:
                if (f[1] == (byte) 0xFE && f.length == 9 && checksumOk) {
                    age = f[3] & 0xFF;
                    sex = f[5];
                    height = f[7] & 0xFF;
                    return reply(0xDD, new byte[]{(byte) 0xFE, 0x0A, 0x0B, 0x0C}, true);
                } else if (f[1] == 0x02 && f.length == 3) {
                    unit = f[2];
                } else if (f[1] == (byte) 0xFD) {
                    readings = 0;
                } else {
                    return null;
                }
                return reply(0xDD, new byte[]{f[1]}, false);
            default:
                return null;
        }
    }

    private static int size(int code) {
        return code == 0x01 || (code >= 0x03 && code <= 0x09 && code != 0x06) || code == 0x0F ? 2 : 1;
    }

    private double perKg() {
        return unit == 0x01 ? 2 : unit == 0x04 ? 2.20462262 : unit == 0x08 ? 0.157473044 : 1;
    }

    /** An element's value as the scale sends it, from the weight and the user info it was sent. */
    private int value(int code) {
        boolean stable = readings >= unstableReadings;
        double kg = stable ? weightKg : weightKg * (0.9 + 0.04 * readings);
        boolean male = sex == 0x02;
        double bmi = kg / (height * height / 10000.0);
        double fat = 1.2 * bmi + 0.23 * age - (male ? 10.8 : 0) - 5.4;
        double leanKg = kg * (100 - fat) / 100;
        switch (code) {
            case 0x01:
                return (int) Math.round(kg * perKg() * 100);
            case 0x02:
                return unit;
            case 0xFB:
                return stable ? 1 : 0;
            case 0x03:
                return (int) Math.round(fat * 10);
            case 0x04:
                return (int) Math.round((100 - fat) * (male ? 4.7 : 4.0));
            case 0x05:
                return (int) Math.round(10 * kg + 6.25 * height - 5 * age + (male ? 5 : -161));
            case 0x06:
                return 0x01;
            case 0x07:
                return (int) Math.round((100 - fat) * 7.3);
            case 0x08:
                return (int) Math.round((100 - fat) * 1.9);
            case 0x09:
                return (int) Math.round(leanKg * 0.05 * perKg() * 100);
            case 0x0A:
                return age;
            case 0x0B:
                return sex;
            case 0x0C:
                return height;
            case 0x0E:
                return (int) Math.max(1, Math.round((bmi - 18) * 0.7 + age / 15.0 + (male ? 1 : -1)));
            case 0x0F:
                return (int) Math.round(0.485 * height * height / Math.max(5, leanKg - 0.338 * kg - 5.32));
            default:
                return 0;
        }
    }
}
