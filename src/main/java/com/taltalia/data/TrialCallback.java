package com.taltalia.data;

/** Answer of a free trial lesson booking. */
public interface TrialCallback {
    void onSuccess(TrialInfo trial);

    void onFailure(ApiError error);
}
