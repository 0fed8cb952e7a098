// Backend stand-in: the activity requests (coach bookings and the free trial, steps and the gym's
// rankings, the shop's goods, meals, body measurements, the workout diary).
package com.taltalia.standin;

import com.taltalia.standin.BackendServer.Call;
import com.taltalia.standin.BackendServer.Refusal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRoutes {

    static final long HOUR = 3600;
    static final long DAY = 24 * HOUR;
    /** Upcoming bookings one member may hold at once. */
    static final int MAX_HELD_BOOKINGS = 3;

    private ActivityRoutes() {
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The rows of a table whose field equals the value; all of them for the field "". */
    static List<JSONObject> rows(BackendServer server, String table, String field, Object value) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = server.table(table);
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            if (row != null && (field.isEmpty() || String.valueOf(value).equals(String.valueOf(row.opt(field))))) {
                found.add(row);
            }
        }
        return found;
    }

    static void remove(BackendServer server, String table, JSONObject row) {
        JSONArray all = server.table(table);
        for (int i = 0; i < all.length(); i++) {
            if (all.opt(i) == row) {
                all.remove(i);
                return;
            }
        }
    }

    static int nextId(JSONArray rows) {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.optJSONObject(i).optInt("id"));
        }
        return max + 1;
    }

    static JSONObject coach(BackendServer server, int cid) throws Refusal {
        JSONObject coach = server.find("coaches", "id", cid);
        if (coach == null) {
            throw new Refusal(409, "DAY_DATA_CID_NOT_EXIST");
        }
        return coach;
    }

    /** A card of the member usable for a lesson ending at the time: CardPurchase.isUsableAt's rule. */
    static boolean usable(JSONObject card, int uid, long at) {
        int type = card.optInt("type", -1);
        return card.optInt("uid") == uid && card.optInt("is_canceled") <= 0 && card.optLong("end_time") > at
                && type >= 0 && type <= 5;
    }

    static JSONArray bookingsOf(BackendServer server, int cid, long from, long to) {
        JSONArray found = new JSONArray();
        for (JSONObject booking : rows(server, "bookings", "cid", cid)) {
            if (booking.optLong("start_time") >= from && booking.optLong("start_time") < to) {
                found.put(booking);
            }
        }
        return found;
    }

    static boolean overlaps(JSONObject booking, long start, long end) {
        return booking.optLong("start_time") < end && booking.optLong("end_time") > start;
    }

    static boolean hasLessonRecord(BackendServer server, JSONObject booking) {
        for (JSONObject lesson : rows(server, "lessons", "uid", booking.optInt("uid"))) {
            if (lesson.optInt("id") == booking.optInt("lid") || lesson.optInt("cid") == booking.optInt("cid")
                    && lesson.optLong("start_time") == booking.optLong("start_time")) {
                return true;
            }
        }
        return false;
    }

    /** The members of a gym (a card, a step or a sign-in there), each with a count of 0. */
    static Map<Integer, Integer> members(BackendServer server, int gid) {
        Map<Integer, Integer> members = new HashMap<>();
        for (String table : new String[]{"card_purchases", "steps", "signs"}) {
            for (JSONObject row : rows(server, table, "gid", gid)) {
                members.put(row.optInt("uid"), 0);
            }
        }
        return members;
    }

    /** The members of a gym ranked by a count, first place first; each row has uid, order, img, nickname, count. */
    static JSONArray ranking(BackendServer server, Map<Integer, Integer> counts) throws JSONException {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray ranked = new JSONArray();
        for (Map.Entry<Integer, Integer> entry : entries) {
            JSONObject user = server.find("users", "id", entry.getKey());
            ranked.put(new JSONObject().put("uid", entry.getKey()).put("order", ranked.length() + 1)
                    .put("img", user == null ? "" : user.optString("img"))
                    .put("nickname", user == null ? "" : user.optString("nickname"))
                    .put("count", entry.getValue()));
        }
        return ranked;
    }

    static long dayStart() {
        return dayStart(now());
    }

    /** The start of the local day holding the time (seconds). */
    static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        return c.getTimeInMillis() / 1000;
    }

    static long weekStart() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart() * 1000);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        return c.getTimeInMillis() / 1000;
    }

    /** The user's meal of a day, made empty when absent. */
    static JSONObject meal(BackendServer server, Call call, boolean create) throws Refusal, JSONException {
        int uid = call.uid();
        int tid = call.intParam("tid");
        long timestamp = call.longParam("timestamp");
        for (JSONObject meal : rows(server, "diets", "uid", uid)) {
            if (meal.optInt("tid") == tid && meal.optLong("timestamp") == timestamp) {
                return meal;
            }
        }
        if (!create) {
            throw new Refusal(409, "DAY_DATA_ID_NOT_EXIST");
        }
        JSONObject meal = new JSONObject().put("uid", uid).put("tid", tid).put("timestamp", timestamp)
                .put("foods", new JSONArray()).put("photos", new JSONArray());
        server.table("diets").put(meal);
        return meal;
    }

    /** The index of the element of a meal's list whose field equals the value; 409 when none. */
    static int indexOf(JSONArray list, String field, String value) throws Refusal {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(String.valueOf(list.optJSONObject(i).opt(field)))) {
                return i;
            }
        }
        throw new Refusal(409, "DAY_DATA_ID_NOT_EXIST");
    }

    /** The user's workout holding the exercise item, and the item's index in it. */
    static Object[] workoutItem(BackendServer server, Call call) throws Refusal {
        String id = call.param("id");
        for (JSONObject workout : rows(server, "workouts", "uid", call.uid())) {
            JSONArray items = workout.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (id.equals(String.valueOf(items.optJSONObject(i).opt("id")))) {
                    return new Object[]{workout, i};
                }
            }
        }
        throw new Refusal(409, "DAY_DATA_ID_NOT_EXIST");
    }

    /**
     * The seed's steps and sign-ins are moved by whole days so that its latest step day is today:
     * the rankings of today and this week then have the other members in them.
     */
    static void moveSeedToToday(BackendServer server) {
        long latest = 0;
        for (JSONObject step : rows(server, "steps", "", "")) {
            latest = Math.max(latest, step.optLong("timestamp"));
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dayStart(latest) * 1000);
        long days = Math.round((dayStart() * 1000 - day.getTimeInMillis()) / (DAY * 1000.0));
        for (String table : new String[]{"steps", "signs"}) {
            for (JSONObject row : rows(server, table, "", "")) {
                day.setTimeInMillis(row.optLong("timestamp") * 1000);
                day.add(Calendar.DAY_OF_MONTH, (int) days);
                try {
                    row.put("timestamp", day.getTimeInMillis() / 1000);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static void register(BackendServer server) {
        moveSeedToToday(server);
        // Every member's bookings with a coach starting in [start_time, end_time).
        server.route("/bookings/coach", call -> {
            call.uid();
            int cid = call.intParam("cid");
            coach(server, cid);
            return bookingsOf(server, cid, call.longParam("start_time"), call.longParam("end_time"));
        });

        // My coach (the one I chose, else the one of my latest booking) and that coach's bookings
        // in the range; refused when I have no coach, or never booked with mine.
        server.route("/bookings/mine", call -> {
            int uid = call.uid();
            JSONObject latest = null;
            for (JSONObject booking : rows(server, "bookings", "uid", uid)) {
                if (latest == null || booking.optLong("start_time") > latest.optLong("start_time")) {
                    latest = booking;
                }
            }
            JSONObject chosen = server.find("my_coaches", "uid", uid);
            int cid = chosen != null ? chosen.optInt("cid") : latest != null ? latest.optInt("cid") : -1;
            JSONObject coach = server.find("coaches", "id", cid);
            if (coach == null) {
                throw new Refusal(409, "DAY_DATA_MY_COACH_NOT_EXIST");
            }
            boolean booked = false;
            for (JSONObject booking : rows(server, "bookings", "uid", uid)) {
                booked |= booking.optInt("cid") == cid;
            }
            if (!booked) {
                throw new Refusal(409, "DAY_DATA_NOT_BOOK");
            }
            return new JSONObject().put("coach", coach).put("bookings",
                    bookingsOf(server, cid, call.longParam("start_time"), call.longParam("end_time")));
        });

        // Books a slot with a coach on one of my cards, under the gym's rules.
        server.route("/bookings/add", call -> {
            int uid = call.uid();
            JSONObject coach = coach(server, call.intParam("cid"));
            long start = call.longParam("start_time");
            long end = call.longParam("end_time");
            if (end <= start) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
            long now = now();
            if (start < now + 2 * HOUR) {
                throw new Refusal(403, "DAY_DATA_TWO_HOUR_NOT_BOOK");
            }
            if (start > now + 14 * DAY) {
                throw new Refusal(403, "DAY_DATA_TOO_LATER_FORBIDDEN");
            }
            JSONObject card = server.find("card_purchases", "id", call.intParam("card_id"));
            if (card == null || !usable(card, uid, end) || card.optInt("gid") != coach.optInt("gid")) {
                throw new Refusal(403, "DAY_DATA_NO_MEMBER_CARD");
            }
            int held = 0;
            int onCard = 0;
            for (int i = 0; i < server.table("bookings").length(); i++) {
                JSONObject booking = server.table("bookings").getJSONObject(i);
                boolean mine = booking.optInt("uid") == uid;
                if ((mine || booking.optInt("cid") == coach.optInt("id")) && overlaps(booking, start, end)) {
                    throw new Refusal(403, "DAY_DATA_BOOK_TIME_ALREADY_HOLDING");
                }
                if (mine && booking.optLong("start_time") > now) {
                    held++;
                    onCard += booking.optInt("card_id") == card.optInt("id") ? 1 : 0;
                }
            }
            // Count cards (types 1-4) need a lesson left beyond those already booked on them.
            int type = card.optInt("type");
            if (type >= 1 && type <= 4 && card.optInt("total") <= card.optInt("learnt") + onCard) {
                throw new Refusal(403, "DAY_DATA_NO_LESSON");
            }
            if (held >= MAX_HELD_BOOKINGS) {
                throw new Refusal(403, "DAY_DATA_BOOK_TIME_TOO_MANY");
            }
            JSONObject booking = new JSONObject().put("id", nextId(server.table("bookings"))).put("uid", uid)
                    .put("cid", coach.optInt("id")).put("gid", coach.optInt("gid"))
                    .put("card_id", card.optInt("id")).put("booktype", 0)
                    .put("start_time", start).put("end_time", end)
                    .put("lid", call.params.containsKey("lid") ? call.intParam("lid") : -1)
                    .put("name", call.params.containsKey("name") ? call.param("name") : "");
            server.table("bookings").put(booking);
            return new JSONArray().put(booking);
        });

        // Cancels one of my bookings: not once it has a lesson record, nor within two hours of it.
        server.route("/bookings/cancel", call -> {
            JSONObject booking = server.find("bookings", "id", call.intParam("id"));
            if (booking == null || booking.optInt("uid") != call.uid()) {
                throw new Refusal(409, "DAY_DATA_ID_NOT_EXIST");
            }
            if (hasLessonRecord(server, booking)) {
                throw new Refusal(403, "DAY_DATA_ALREADY_ADD_LESSON");
            }
            if (booking.optLong("start_time") < now() + 2 * HOUR) {
                throw new Refusal(403, "DAY_DATA_MODIFY_LESSON_FORBIDDEN");
            }
            remove(server, "bookings", booking);
            return "Cancel Success";
        });

        // The free trial lesson with a coach: one per member in 180 days.
        server.route("/trials/book", call -> {
            int uid = call.uid();
            JSONObject coach = coach(server, call.intParam("cid"));
            long now = now();
            for (JSONObject trial : rows(server, "trials", "uid", uid)) {
                if (trial.optLong("timestamp") > now - 180 * DAY) {
                    throw new Refusal(403, "DAY_DATA_ALREADY_BOOK_OF_180_DAY");
                }
            }
            JSONObject user = server.find("users", "id", uid);
            JSONObject trial = new JSONObject().put("id", nextId(server.table("trials"))).put("uid", uid)
                    .put("gid", coach.optInt("gid")).put("cid", coach.optInt("id")).put("timestamp", now)
                    .put("try_timestamp", 0).put("gender", user != null && user.optBoolean("ismale") ? 1 : 0);
            server.table("trials").put(trial);
            return trial;
        });

        // A day's steps of mine, replacing what was kept for that day.
        server.route("/steps/upload", call -> {
            int uid = call.uid();
            long timestamp = call.longParam("timestamp");
            JSONObject step = null;
            for (JSONObject row : rows(server, "steps", "uid", uid)) {
                if (dayStart(row.optLong("timestamp")) == dayStart(timestamp)) {
                    step = row;
                }
            }
            if (step == null) {
                step = new JSONObject().put("uid", uid);
                server.table("steps").put(step);
            }
            step.put("timestamp", timestamp).put("count", call.intParam("count"))
                    .put("seconds", call.longParam("seconds"));
            return new JSONArray().put(step);
        });

        // The gym's members ranked by today's steps.
        server.route("/steps/rank", call -> {
            call.uid();
            long from = dayStart();
            Map<Integer, Integer> counts = members(server, call.intParam("gid"));
            for (JSONObject step : rows(server, "steps", "", "")) {
                if (counts.containsKey(step.optInt("uid")) && step.optLong("timestamp") >= from
                        && step.optLong("timestamp") < from + DAY) {
                    counts.put(step.optInt("uid"), counts.get(step.optInt("uid")) + step.optInt("count"));
                }
            }
            return ranking(server, counts);
        });

        // The gym's members ranked by this week's sign-ins there.
        server.route("/signs/rank", call -> {
            call.uid();
            int gid = call.intParam("gid");
            long from = weekStart();
            Map<Integer, Integer> counts = members(server, gid);
            for (JSONObject sign : rows(server, "signs", "gid", gid)) {
                if (sign.optLong("timestamp") >= from && counts.containsKey(sign.optInt("uid"))) {
                    counts.put(sign.optInt("uid"), counts.get(sign.optInt("uid")) + 1);
                }
            }
            return ranking(server, counts);
        });

        server.route("/goods/get", call -> server.table("goods"));

        // A click on a shop item, kept with who clicked it from which gym.
        server.route("/goods/click", call -> {
            int uid = call.uid();
            JSONObject goods = server.find("goods", "id", call.intParam("id"));
            if (goods == null) {
                throw new Refusal(409, "DAY_DATA_ID_NOT_EXIST");
            }
            goods.put("clicks", goods.optInt("clicks") + 1);
            server.table("goods_clicks").put(new JSONObject().put("uid", uid).put("gid", call.intParam("gid"))
                    .put("id", goods.optInt("id")).put("timestamp", now()));
            return null;
        });

        // Meals: {uid, tid, timestamp (the day's start), foods [{fid, count}], photos [{img}]}.
        server.route("/diets/add", call -> {
            JSONObject meal = meal(server, call, true);
            JSONArray foods = meal.getJSONArray("foods");
            JSONArray added = new JSONArray(call.param("foods"));
            for (int i = 0; i < added.length(); i++) {
                JSONObject food = added.getJSONObject(i);
                try {
                    JSONObject kept = foods.getJSONObject(indexOf(foods, "fid", food.getString("fid")));
                    kept.put("count", kept.getInt("count") + food.getInt("count"));
                } catch (Refusal absent) {
                    foods.put(new JSONObject().put("fid", food.getInt("fid")).put("count", food.getInt("count")));
                }
            }
            return meal;
        });

        server.route("/diets/update", call -> {
            JSONObject meal = meal(server, call, false);
            JSONArray foods = meal.getJSONArray("foods");
            foods.getJSONObject(indexOf(foods, "fid", call.param("fid"))).put("count", call.intParam("count"));
            return meal;
        });

        server.route("/diets/deleteItem", call -> {
            JSONObject meal = meal(server, call, false);
            meal.getJSONArray("foods").remove(indexOf(meal.getJSONArray("foods"), "fid", call.param("fid")));
            return meal;
        });

        server.route("/diets/uploadPhoto", call -> {
            JSONObject meal = meal(server, call, true);
            meal.getJSONArray("photos").put(new JSONObject().put("img", call.store("photo")));
            return meal;
        });

        server.route("/diets/deletePhoto", call -> {
            JSONObject meal = meal(server, call, false);
            meal.getJSONArray("photos").remove(indexOf(meal.getJSONArray("photos"), "img", call.param("img")));
            return meal;
        });

        // Body measurements: {uid, dev_mac, timestamp, items [{type, value}]}, one per time.
        server.route("/measures/upload", call -> {
            int uid = call.uid();
            JSONArray records = new JSONArray(call.param("records"));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i).put("uid", uid);
                for (JSONObject kept : rows(server, "measures", "uid", uid)) {
                    if (kept.optLong("timestamp") == record.getLong("timestamp")) {
                        remove(server, "measures", kept);
                    }
                }
                server.table("measures").put(record);
            }
            return new JSONArray(rows(server, "measures", "uid", uid));
        });

        server.route("/measures/delete", call -> {
            int uid = call.uid();
            long timestamp = call.longParam("timestamp");
            for (JSONObject kept : rows(server, "measures", "uid", uid)) {
                if (kept.optLong("timestamp") == timestamp) {
                    remove(server, "measures", kept);
                }
            }
            return new JSONArray(rows(server, "measures", "uid", uid));
        });

        // The workout diary: {uid, timestamp, items [{id, tid, count}]}; the server numbers the items.
        server.route("/workouts/add", call -> {
            int uid = call.uid();
            long timestamp = call.longParam("timestamp");
            JSONObject workout = null;
            int id = 0;
            for (int i = 0; i < server.table("workouts").length(); i++) {
                JSONObject row = server.table("workouts").getJSONObject(i);
                id = Math.max(id, nextId(row.getJSONArray("items")) - 1);
                if (row.optInt("uid") == uid && row.optLong("timestamp") == timestamp) {
                    workout = row;
                }
            }
            if (workout == null) {
                workout = new JSONObject().put("uid", uid).put("timestamp", timestamp).put("items", new JSONArray());
                server.table("workouts").put(workout);
            }
            JSONArray added = new JSONArray(call.param("items"));
            for (int i = 0; i < added.length(); i++) {
                JSONObject item = added.getJSONObject(i);
                workout.getJSONArray("items").put(new JSONObject().put("id", ++id).put("tid", item.getInt("tid"))
                        .put("count", item.getString("count")));
            }
            return workout;
        });

        server.route("/workouts/update", call -> {
            Object[] found = workoutItem(server, call);
            JSONObject workout = (JSONObject) found[0];
            workout.getJSONArray("items").getJSONObject((Integer) found[1]).put("count", call.param("count"));
            return workout;
        });

        server.route("/workouts/delete", call -> {
            Object[] found = workoutItem(server, call);
            JSONObject workout = (JSONObject) found[0];
            workout.getJSONArray("items").remove((Integer) found[1]);
            return workout;
        });
    }
}
