package com.taltalia.data;

/** A request whose success carries only a message (cancel a booking, add water, register push). */
public interface CancelBookingCallback {
    void onSuccess(String message);

    void onFailure(ApiError error);
}
