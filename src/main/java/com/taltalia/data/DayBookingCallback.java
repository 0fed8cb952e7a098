package com.taltalia.data;

import java.util.ArrayList;

/** Answer of the my-coach bookings request: my coach's bookings and the coach. */
public interface DayBookingCallback {
    void onSuccess(ArrayList<Booking> bookings, Coach myCoach);

    void onError(ApiError error);
}
