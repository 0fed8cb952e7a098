package com.taltalia.data;

import java.util.ArrayList;

/** Answer of a meal change (photo or food): the changed meal's record, as the only element. */
public interface PhotoDeleteCallback {
    void onSuccess(ArrayList<DayRecord> records);

    void onFailure(ApiError error);
}
