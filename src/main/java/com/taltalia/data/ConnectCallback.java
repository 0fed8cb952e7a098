package com.taltalia.data;

import java.util.ArrayList;

/** A gym's coaches and the id of the user's own coach (0 when none). */
public interface ConnectCallback {
    void onSuccess(ArrayList<Coach> coaches, int coachId);

    void onError(ApiError error);
}
