package com.taltalia.everyday.profile;

/**
 * Receives the scale protocol trace: each frame sent and each reply with its reading.
 */
public interface LogListener {
    void onSendLog(String log);

    void onReceiveLog(String log);
}
