package com.taltalia.data;

import java.util.ArrayList;

/** The gyms the user belongs to. */
public interface GymListCallback {
    void onSuccess(ArrayList<GymInfo> gyms);

    void onError(ApiError error);
}
