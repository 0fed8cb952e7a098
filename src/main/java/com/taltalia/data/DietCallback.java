package com.taltalia.data;

/** Answer of a meal change: the meal's record and the number of foods in it. */
public interface DietCallback {
    void onSuccess(DayRecord record, int count);

    void onFailure(ApiError error);
}
