// Backend stand-in: the core requests (sign-in, water, lessons, weekly plans).
package com.taltalia.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class CoreRoutes {

    private CoreRoutes() {
    }

    static void register(BackendServer server) {
        // phone, password: opens the session and returns the profile (UserProfile's JSON).
        server.route("/users/login", call -> {
            JSONObject user = server.find("users", "phone", call.param("phone"));
            if (user == null || !user.getString("password").equals(call.param("password"))) {
                throw new BackendServer.Refusal(400, "DAY_DATA_USERNAME_PASSWORD_WRONG");
            }
            call.login(user.getInt("id"));
            return profile(user);
        });
        // value: the day's total; one record a day, stamped with the day's start.
        server.route("/waters/update", call -> {
            int uid = call.uid();
            int value = call.intParam("value");
            long today = dayStart();
            for (JSONObject water : rows(server.table("waters"))) {
                if (water.getInt("uid") == uid && water.getLong("timestamp") == today) {
                    return water.put("value", value);
                }
            }
            JSONObject water = new JSONObject().put("uid", uid).put("value", value).put("timestamp", today);
            server.table("waters").put(water);
            return water;
        });
        // start_time (seconds): the user's records from then on.
        server.route("/waters/get", call -> {
            int uid = call.uid();
            long start = call.longParam("start_time");
            JSONArray waters = new JSONArray();
            for (JSONObject water : rows(server.table("waters"))) {
                if (water.getInt("uid") == uid && water.getLong("timestamp") >= start) {
                    waters.put(water);
                }
            }
            return waters;
        });
        // gid, uid, start, span: up to span lessons from id start on, with the lesson balance.
        server.route("/lessons/get", call -> {
            int uid = ownUid(call);
            int gid = call.intParam("gid");
            int start = call.intParam("start");
            int span = call.intParam("span");
            List<JSONObject> lessons = new ArrayList<>();
            for (JSONObject lesson : rows(server.table("lessons"))) {
                if (lesson.getInt("uid") == uid && lesson.getInt("gid") == gid && lesson.getInt("id") >= start) {
                    lessons.add(lesson);
                }
            }
            lessons.sort((a, b) -> a.optInt("id") - b.optInt("id"));
            JSONObject data = new JSONObject().put("total", 0).put("learnt", 0).put("remain", 0).put("remain_money", 0);
            for (JSONObject sum : rows(server.table("lesson_sums"))) {
                if (sum.getInt("uid") == uid && sum.getInt("gid") == gid) {
                    for (String key : new String[]{"total", "learnt", "remain", "remain_money"}) {
                        data.put(key, sum.getInt(key));
                    }
                }
            }
            return data.put("records", new JSONArray(lessons.subList(0, Math.min(span, lessons.size()))));
        });
        // gid, uid: the coach's weekly plans; 409 for an unknown gym, 403 without a usable card there.
        server.route("/workoutPlans/get", call -> {
            int uid = ownUid(call);
            int gid = call.intParam("gid");
            if (server.find("gyms", "id", gid) == null) {
                throw new BackendServer.Refusal(409, "DAY_DATA_ID_NOT_EXIST");
            }
            if (!hasUsableCard(server, uid, gid)) {
                throw new BackendServer.Refusal(403, "DAY_DATA_NO_MEMBER_CARD");
            }
            JSONArray plans = new JSONArray();
            for (JSONObject plan : rows(server.table("workout_plans"))) {
                if (plan.getInt("uid") == uid && plan.getInt("gid") == gid) {
                    plans.put(plan);
                }
            }
            return plans;
        });
    }

    /** The profile the app sees: the user row without its password. */
    static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("password");
        return profile;
    }

    /** The uid a request names, which must be the signed-in user's. */
    private static int ownUid(BackendServer.Call call) throws BackendServer.Refusal {
        int uid = call.uid();
        if (call.intParam("uid") != uid) {
            throw new BackendServer.Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
        }
        return uid;
    }

    /** A card not canceled and not expired; count cards (types 1-4) also need lessons left. */
    static boolean hasUsableCard(BackendServer server, int uid, int gid) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject card : rows(server.table("card_purchases"))) {
            int type = card.getInt("type");
            if (card.getInt("uid") == uid && card.getInt("gid") == gid && card.getInt("is_canceled") == 0
                    && card.getLong("end_time") > now && type >= 0 && type <= 5
                    && (type == 0 || type == 5 || card.getInt("total") > card.getInt("learnt"))) {
                return true;
            }
        }
        return false;
    }

    /** The start of today on this machine, in seconds. */
    static long dayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    static List<JSONObject> rows(JSONArray table) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < table.length(); i++) {
            rows.add(table.optJSONObject(i));
        }
        return rows;
    }
}
