/*
 * Requests one gym's detail from the server and parses its rooms, classes, class locations and
 * notices. It saves them into DayDataCenter's per-gym caches before it calls back. Every array is
 * parsed before anything is saved, so a malformed answer leaves the caches as they were. The
 * callback carries no data; its receiver reads the caches afterwards.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches the gym page's data: a gym's rooms, timetable with its locations, and notices. The
 * pages read them from DayDataCenter's gym caches, where a fetch saves them before it calls back.
 */
public class GymRepository {
    private static GymRepository instance;

    /** Answer of a fetch: the caches hold the new data, or why it failed. */
    public interface GymDataCallback {
        void onLoaded();

        void onFailure(ApiError error);
    }

    private GymRepository() {
    }

    public static synchronized GymRepository getInstance() {
        if (instance == null) {
            instance = new GymRepository();
        }
        return instance;
    }

    /**
     * gid is sent as the request parameter and also keys every cache save, so all four caches end
     * up filed under the gym that was asked for.
     */
    public void fetchGymData(final int gid, final Context context, final GymDataCallback callback) {
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/gyms/detail", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONObject data = result.getJSONObject("data");
                        ArrayList<GymRoom> rooms = new ArrayList<>();
                        // getJSONArray throws JSONException when a key is missing or not an array;
                        // because this comes before any save, the method then stops without saving
                        // anything or calling onLoaded.
                        JSONArray array = data.getJSONArray("rooms");
                        for (int i = 0; i < array.length(); i++) {
                            rooms.add(new GymRoom(array.getJSONObject(i), context));
                        }
                        ArrayList<Schedule> schedules = new ArrayList<>();
                        array = data.getJSONArray("schedules");
                        for (int i = 0; i < array.length(); i++) {
                            schedules.add(new Schedule(array.getJSONObject(i)));
                        }
                        ArrayList<ScheduleLocation> locations = new ArrayList<>();
                        array = data.getJSONArray("locations");
                        for (int i = 0; i < array.length(); i++) {
                            locations.add(new ScheduleLocation(array.getJSONObject(i)));
                        }
                        ArrayList<GymNotice> notices = new ArrayList<>();
                        array = data.getJSONArray("notices");
                        for (int i = 0; i < array.length(); i++) {
                            notices.add(new GymNotice(array.getJSONObject(i), context));
                        }
                        // Counts are logged before saving, so a failing save still leaves a record
                        // of what arrived.
                        Log.d("GYM_DATA", "fetched gym " + gid + ": " + rooms.size() + " rooms, "
                                + schedules.size() + " classes, " + notices.size() + " notices");
                        DayDataCenter center = DayDataCenter.getInstance();
                        // Rooms, locations and notices are saved even when empty, so an empty list
                        // from the server is what the cache then holds.
                        center.saveGymRooms(gid, rooms, context);
                        // saveSchedules needs at least one class.
                        if (schedules.size() > 0) {
                            center.saveSchedules(gid, schedules, context);
                        }
                        center.saveScheduleLocations(gid, locations, context);
                        center.saveGymNotices(gid, notices, context);
                        // Called only after all saves, so a receiver that reads the caches here
                        // sees this fetch's data.
                        callback.onLoaded();
                    }

                    @Override
                    public void onError(ApiError error) {
                        // The server or network error is passed on unchanged, and no cache is
                        // touched.
                        callback.onFailure(error);
                    }
                });
    }
}
