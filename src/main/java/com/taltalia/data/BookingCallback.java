package com.taltalia.data;

import java.util.ArrayList;

/** Answer of a bookings request: the bookings, or the error. */
public interface BookingCallback {
    void onSuccess(ArrayList<Booking> bookings);

    void onError(ApiError error);
}
