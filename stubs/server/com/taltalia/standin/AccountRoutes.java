// Backend stand-in: the account requests (register, the SMS code, passwords, profile and avatar),
// the user's gyms, member cards and coaches, push ids, app updates and the food-and-sport catalogue.
// A "sent" SMS code is printed and kept in the table "sms" ({phone, code}), where a test reads it.
package com.taltalia.standin;

import com.taltalia.standin.BackendServer.Call;
import com.taltalia.standin.BackendServer.Refusal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

final class AccountRoutes {

    private static final Random RANDOM = new Random();

    private AccountRoutes() {
    }

    static void register(BackendServer server) {
        // phone, password: a new unverified user, signed in.
        server.route("/users/register", call -> {
            String phone = call.param("phone");
            String password = call.param("password");
            if (!phone.matches("1\\d{10}")) {
                throw new Refusal(400, "DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT");
            }
            if (server.find("users", "phone", phone) != null) {
                throw new Refusal(400, "DAY_DATA_USER_DUPLICATE");
            }
            JSONObject user = new JSONObject().put("id", ActivityRoutes.nextId(server.table("users")))
                    .put("phone", phone).put("password", password).put("is_verified", false)
                    .put("nickname", "").put("ismale", false).put("height", 0).put("birthday", 0)
                    .put("occupation", 0).put("target", 0).put("target_Addition", "").put("img", "")
                    .put("id_card", "");
            server.table("users").put(user);
            call.login(user.getInt("id"));
            return CoreRoutes.profile(user);
        });
        server.route("/users/get", call -> CoreRoutes.profile(user(server, call)));
        // phone: texts a new code to a registered phone (here: prints it and keeps it in "sms").
        server.route("/sms/send", call -> {
            String phone = call.param("phone");
            if (server.find("users", "phone", phone) == null) {
                throw new Refusal(409, "DAY_DATA_EMPTY_USER");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            JSONObject sms = server.find("sms", "phone", phone);
            if (sms == null) {
                sms = new JSONObject().put("phone", phone);
                server.table("sms").put(sms);
            }
            sms.put("code", code);
            System.out.println("SMS to " + phone + ": " + code);
            return "sent";
        });
        // phone, code: the code last sent there (used once); verifies and signs the user in.
        server.route("/sms/check", call -> {
            JSONObject sms = server.find("sms", "phone", call.param("phone"));
            if (sms == null || !sms.getString("code").equals(call.param("code"))) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
            ActivityRoutes.remove(server, "sms", sms);
            JSONObject user = server.find("users", "phone", sms.getString("phone"));
            user.put("is_verified", true);
            call.login(user.getInt("id"));
            return CoreRoutes.profile(user);
        });
        server.route("/users/resetPassword", call -> {
            JSONObject user = user(server, call);
            return CoreRoutes.profile(user.put("password", call.param("password")));
        });
        server.route("/users/changePassword", call -> {
            JSONObject user = user(server, call);
            if (!user.getString("password").equals(call.param("old_password"))) {
                throw new Refusal(400, "DAY_DATA_OLD_PASSWORD_WRONG");
            }
            return CoreRoutes.profile(user.put("password", call.param("password")));
        });
        server.route("/users/update", call -> {
            JSONObject user = user(server, call);
            user.put("nickname", call.param("nickname"))
                    .put("ismale", Boolean.parseBoolean(call.param("ismale")))
                    .put("height", call.intParam("height")).put("birthday", call.longParam("birthday"))
                    .put("occupation", call.intParam("occupation")).put("target", call.intParam("target"))
                    .put("target_Addition", call.param("target_Addition")).put("id_card", call.param("id_card"));
            return CoreRoutes.profile(user);
        });
        // img (a file): the new avatar, served under /files/.
        server.route("/users/uploadImg", call -> {
            JSONObject user = user(server, call);
            return CoreRoutes.profile(user.put("img", call.store("img")));
        });
        // The gyms where the user holds a card; a user with none may choose among all gyms.
        server.route("/gyms/mine", call -> {
            int uid = call.uid();
            JSONArray gyms = new JSONArray();
            for (JSONObject gym : CoreRoutes.rows(server.table("gyms"))) {
                for (JSONObject card : ActivityRoutes.rows(server, "card_purchases", "uid", uid)) {
                    if (card.getInt("gid") == gym.getInt("id")) {
                        gyms.put(gym);
                        break;
                    }
                }
            }
            return gyms.length() > 0 ? gyms : server.table("gyms");
        });
        // gid: my card purchases there.
        server.route("/cards/get", call -> {
            int uid = call.uid();
            int gid = call.intParam("gid");
            JSONArray cards = new JSONArray();
            for (JSONObject card : ActivityRoutes.rows(server, "card_purchases", "uid", uid)) {
                if (card.getInt("gid") == gid) {
                    cards.put(card);
                }
            }
            return cards;
        });
        // cid, mid, end_time: the member's cards at the coach's gym usable when the lesson ends.
        server.route("/cards/usable", call -> {
            int uid = call.uid();
            if (call.intParam("mid") != uid) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
            int gid = ActivityRoutes.coach(server, call.intParam("cid")).getInt("gid");
            long time = call.longParam("end_time");
            JSONArray cards = new JSONArray();
            for (JSONObject card : ActivityRoutes.rows(server, "card_purchases", "uid", uid)) {
                if (card.getInt("gid") == gid && usableAt(card, time)) {
                    cards.put(card);
                }
            }
            return cards;
        });
        // gid: the gym's coaches (star marks the starred) and the id of mine there, 0 if none.
        server.route("/coaches/get", call -> {
            int uid = call.uid();
            int gid = call.intParam("gid");
            int coachId = 0;
            for (JSONObject mine : ActivityRoutes.rows(server, "my_coaches", "uid", uid)) {
                if (mine.getInt("gid") == gid) {
                    coachId = mine.getInt("cid");
                }
            }
            return new JSONObject().put("coaches", new JSONArray(ActivityRoutes.rows(server, "coaches", "gid", gid)))
                    .put("coach_id", coachId);
        });
        // client_id, gid: where the gym's pushes reach me (one client per user).
        server.route("/push/register", call -> {
            int uid = call.uid();
            JSONObject client = server.find("push_clients", "uid", uid);
            if (client == null) {
                client = new JSONObject().put("uid", uid);
                server.table("push_clients").put(client);
            }
            client.put("client_id", call.param("client_id")).put("gid", call.intParam("gid"));
            return "registered";
        });
        // package: the newest published version of that app, or null.
        server.route("/apps/update", call -> {
            JSONObject newest = null;
            for (JSONObject app : ActivityRoutes.rows(server, "app_versions", "package", call.param("package"))) {
                if (newest == null || compareVersions(app.getString("version"), newest.getString("version")) > 0) {
                    newest = app;
                }
            }
            return newest;
        });
        // version (the device's): the newest catalogue and its download address.
        server.route("/catalog/version", call -> {
            call.intParam("version");
            JSONObject newest = null;
            for (JSONObject catalog : CoreRoutes.rows(server.table("food_db_versions"))) {
                if (newest == null || catalog.getInt("version") > newest.getInt("version")) {
                    newest = catalog;
                }
            }
            if (newest == null) {
                throw new Refusal(409, "DAY_DATA_ID_NOT_EXIST");
            }
            return newest;
        });
        // gid: my sign-ins there this week.
        server.route("/signs/count", call -> {
            int uid = call.uid();
            int gid = call.intParam("gid");
            int count = 0;
            for (JSONObject sign : ActivityRoutes.rows(server, "signs", "uid", uid)) {
                if (sign.getInt("gid") == gid && sign.getLong("timestamp") >= ActivityRoutes.weekStart()) {
                    count++;
                }
            }
            return count;
        });
        // gid: my latest trial lesson there, or null.
        server.route("/trials/get", call -> {
            int uid = call.uid();
            int gid = call.intParam("gid");
            JSONObject latest = null;
            for (JSONObject trial : ActivityRoutes.rows(server, "trials", "uid", uid)) {
                if (trial.getInt("gid") == gid && (latest == null || trial.getLong("timestamp") > latest.getLong("timestamp"))) {
                    latest = trial;
                }
            }
            return latest;
        });
    }

    /** The signed-in user's row; gone, DAY_DATA_EMPTY_USER. */
    private static JSONObject user(BackendServer server, Call call) throws Refusal {
        JSONObject user = server.find("users", "id", call.uid());
        if (user == null) {
            throw new Refusal(409, "DAY_DATA_EMPTY_USER");
        }
        return user;
    }

    /** The app's CardPurchase.isUsableAt, with the time in seconds. */
    private static boolean usableAt(JSONObject card, long time) throws JSONException {
        int type = card.getInt("type");
        return card.getInt("is_canceled") == 0 && card.getLong("end_time") > time && type >= 0 && type <= 5
                && (type == 0 || type == 5 || card.getInt("total") > card.getInt("learnt"));
    }

    /** Compares "x.y.z" versions part by part. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
