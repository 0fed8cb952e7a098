package com.taltalia.data;

import java.util.ArrayList;

/** The water records of a fetch, or why it failed. */
public interface WaterCallback {
    void onSuccess(ArrayList<WaterRecord> records);

    void onFailure(ApiError error);
}
