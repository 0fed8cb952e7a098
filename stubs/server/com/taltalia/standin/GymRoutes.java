// Backend stand-in: the gym page's data (rooms, timetable and its locations, notices) of a gym.
package com.taltalia.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GymRoutes {

    private GymRoutes() {
    }

    static void register(BackendServer server) {
        server.route("/gyms/detail", call -> {
            call.uid();
            int gid = call.intParam("gid");
            return new JSONObject()
                    .put("rooms", ofGym(server, "gym_rooms", gid))
                    .put("schedules", ofGym(server, "schedules", gid))
                    .put("locations", ofGym(server, "schedule_locations", gid))
                    .put("notices", ofGym(server, "gym_notices", gid));
        });
    }

    /** The rows of a table that belong to the gym. */
    private static JSONArray ofGym(BackendServer server, String table, int gid) throws JSONException {
        JSONArray rows = server.table(table);
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("gid") == gid) {
                result.put(rows.getJSONObject(i));
            }
        }
        return result;
    }
}
