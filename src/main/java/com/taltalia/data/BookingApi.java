package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Bookings with a coach: a coach's bookings in a time range, my coach's, booking a slot with a
 * member card, and cancelling. Times are ms here and seconds on the wire.
 */
public class BookingApi {
    private static BookingApi instance;

    private BookingApi() {
    }

    public static synchronized BookingApi getInstance() {
        if (instance == null) {
            instance = new BookingApi();
        }
        return instance;
    }

    private static ArrayList<Booking> parseBookings(JSONArray jsonBookings) throws JSONException {
        ArrayList<Booking> bookings = new ArrayList<>();
        for (int i = 0; i < jsonBookings.length(); i++) {
            bookings.add(new Booking(jsonBookings.getJSONObject(i)));
        }
        return bookings;
    }

    private static RequestParams rangeParams(String idName, int id, long from, long to) {
        RequestParams params = new RequestParams();
        params.put(idName, id);
        params.put("start_time", from / 1000);
        params.put("end_time", to / 1000);
        return params;
    }

    private static ApiClient.ResultHandler bookingsHandler(final BookingCallback callback) {
        return new ApiClient.ResultHandler() {
            @Override
            public void onResult(JSONObject result) throws JSONException {
                callback.onSuccess(parseBookings(result.getJSONArray("data")));
            }

            @Override
            public void onError(ApiError error) {
                callback.onError(error);
            }
        };
    }

    /** Every member's bookings with the coach that start in [from, to). */
    public void loadCoachBookings(int coachId, long from, long to, Context context, BookingCallback callback) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/bookings/coach",
                rangeParams("cid", coachId, from, to), bookingsHandler(callback));
    }

    /**
     * My coach (the coach of my latest booking) and that coach's bookings in [from, to).
     * DAY_DATA_NOT_BOOK: I never booked; DAY_DATA_MY_COACH_NOT_EXIST: that coach is gone.
     */
    public void loadMyCoachBookings(int userId, long from, long to, final Context context,
                                    final DayBookingCallback callback) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/bookings/mine",
                rangeParams("uid", userId, from, to), new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONObject data = result.getJSONObject("data");
                        callback.onSuccess(parseBookings(data.getJSONArray("bookings")),
                                new Coach(data.getJSONObject("coach"), context));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }

    /**
     * Books [start, end) with the coach on the member card cardId; lid is the lesson the slot is
     * for (-1: none) and name its title (null: none). Success gives the new booking.
     */
    public void bookCoach(int memberId, int coachId, int cardId, int lid, long start, long end, String name,
                          Context context, BookingCallback callback) {
        RequestParams params = rangeParams("cid", coachId, start, end);
        params.put("uid", memberId);
        params.put("card_id", cardId);
        params.put("lid", lid);
        if (name != null) {
            params.put("name", name);
        }
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/bookings/add", params,
                bookingsHandler(callback));
    }

    /** Cancels one of my bookings; success gives the server's message. */
    public void cancelBooking(int bookingId, Context context, final CancelBookingCallback callback) {
        RequestParams params = new RequestParams();
        params.put("id", bookingId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/bookings/cancel", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        callback.onSuccess(result.optString("data"));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
}
