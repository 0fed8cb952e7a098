package com.taltalia.data;

import java.util.ArrayList;

/** Answer of a measurement upload or delete: the user's records, oldest first. */
public interface MeasureCallback {
    void onSuccess(ArrayList<MeasureRecord> records);

    void onError(ApiError error);
}
