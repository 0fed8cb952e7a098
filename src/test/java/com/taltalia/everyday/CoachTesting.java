package com.taltalia.everyday;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** Signs a seeded member in as the app does and hosts the coach screens. */
final class CoachTesting {
    static final long HOUR = 3600 * 1000L;
    static final long DAY = 24 * HOUR;

    private CoachTesting() {
    }

    /** A booking with coach 1 kept on the stand-in. */
    static void book(BackendServer server, int id, int uid, long start) throws Exception {
        server.table("bookings").put(new JSONObject().put("id", id).put("uid", uid).put("gid", 1).put("cid", 1)
                .put("card_id", 1).put("booktype", 0).put("start_time", start / 1000)
                .put("end_time", start / 1000 + 3600).put("lid", -1).put("name", ""));
    }

    /** Login, gym 1 chosen, then the cards and coaches the app loads after login. */
    static UserProfile signIn(String phone) throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        final UserProfile[] user = new UserProfile[1];
        LoginManager.getInstance().login(phone, "123456", context, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                user[0] = profile;
            }

            @Override
            public void onError(ApiError error) {
                throw new AssertionError("login failed: " + error.getCode());
            }
        });
        TestBackend.await(() -> user[0] != null);
        AccountManager.getInstance().saveGym(user[0].getId(), 1, context);
        final boolean[] loaded = new boolean[2];
        ActivityHelper helper = ActivityHelper.getInstance(context, null);
        helper.loadUserData(context, () -> loaded[0] = true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.loadCoaches(activity, (coaches, stars) -> loaded[1] = true);
        TestBackend.await(() -> loaded[0] && loaded[1]);
        return user[0];
    }

    /** Shows the fragment in a plain FragmentActivity, as a pager page would. */
    static <T extends Fragment> T show(T fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment;
    }

    /** Lets time pass: changed lists redraw, and the next tap is not taken for a double tap. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The row a list or grid shows at the position. */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    /** The start of the day in days from today, plus the hour. */
    static long todayPlus(int days, int hour) {
        return com.taltalia.everyday.util.CommonUtils.getTodayStartMillis() + days * DAY + hour * HOUR;
    }

    /** A resource's text, filled in as the screens fill it. */
    static String ui(int res, Object... args) {
        Context context = RuntimeEnvironment.getApplication();
        return args.length == 0 ? context.getString(res) : context.getString(res, args);
    }

    static ArrayList<String> texts(AdapterView<?> list, int id) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }
}
