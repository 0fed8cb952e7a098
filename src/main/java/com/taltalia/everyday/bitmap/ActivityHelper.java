/*
 * Gives the screens one singleton for the current user's data. It passes each read or fetch to the
 * data classes, mostly keyed by the gym id and user id that AccountManager keeps. Callbacks fire
 * only on success; on failure the load methods log under TAG and do not call back. There are two
 * exceptions: loadUserData continues either way, and saveTarget hands the error to an optional
 * ErrorCallback. loadUserData chains two fetches, water records then cards, before running the
 * caller's Runnable.
 */
package com.taltalia.everyday.bitmap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiClient;
import com.taltalia.data.ApiError;
import com.taltalia.data.BindingManager;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.Coach;
import com.taltalia.data.ConnectCallback;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymListCallback;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonCallback;
import com.taltalia.data.LessonRepository;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.TrialApi;
import com.taltalia.data.TrialCallback;
import com.taltalia.data.TrialInfo;
import com.taltalia.data.UserProfile;
import com.taltalia.data.WaterCallback;
import com.taltalia.data.WaterRecord;
import com.taltalia.data.WaterRepository;
import com.taltalia.data.Workout;
import com.taltalia.data.WorkoutPlan;
import com.taltalia.data.WorkoutPlanCallback;
import com.taltalia.data.WorkoutPlanRepository;
import com.taltalia.data.WorkoutRecordManager;
import com.taltalia.everyday.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The screens' way to the current user's data: each get* reads what is kept on this device at
 * once, each load* (fetch*, request*) asks the server, keeps the answer and then calls back on
 * the main thread. A failed load only logs; the screens keep showing what they had.
 */
public class ActivityHelper {
    private static final String TAG = "ACTIVITY_HELPER";
    /**
     * The single instance. It is created by the first getInstance call and dropped by clear().
     */
    private static ActivityHelper instance;

    /** The cards usable at the slot ConfirmBookActivity shows, kept apart from the member's cards. */
    private ArrayList<CardPurchase> memberCards;

    public interface UserCallback {
        void onUserLoaded(UserProfile user);
    }

    public interface GymCallback {
        void onGymLoaded(GymInfo gym);
    }

    public interface MembershipCallback {
        void onMembershipLoaded(ArrayList<CardPurchase> cardPurchases);
    }

    /** The gym's coaches and its star coaches. */
    public interface CoachListCallback {
        void onCoachesLoaded(ArrayList<Coach> coaches, ArrayList<Coach> starCoaches);
    }

    public interface CoachCallback {
        void onTrialInfoLoaded(TrialInfo trialInfo);
    }

    public interface LessonsListener {
        void onLessonsLoaded(ArrayList<Lesson> lessons);
    }

    public interface SignCountCallback {
        void onSignCountChanged(int count);
    }

    public interface PlanLoadListener {
        void onPlansLoaded(ArrayList<WorkoutPlan> workoutPlans);
    }

    public interface SaveCallback {
        void onSaved(UserProfile profile);
    }

    public interface ErrorCallback {
        void onError(ApiError error);
    }

    private ActivityHelper() {
    }

    /**
     * Neither argument is read. Each call returns the one instance, creating it first if none
     * exists or clear() dropped it.
     */
    public static ActivityHelper getInstance(Context context, Bundle savedState) {
        if (instance == null) {
            instance = new ActivityHelper();
        }
        return instance;
    }

    /** Drops what is held in memory (on login and logout). */
    public static void clear() {
        // The next getInstance builds a fresh instance, so memberCards set earlier is gone.
        instance = null;
    }

    public UserProfile getUser(Context context) {
        return LoginManager.getInstance().getUser(context);
    }

    /**
     * After login: pulls the water records of the ten weeks before this one on (as far back as the
     * water chart goes), then fetches the user's cards at the chosen gym, then runs next whatever
     * the outcome.
     */
    public void loadUserData(final Context context, final Runnable next) {
        // The start time is in seconds. The week start in milliseconds, minus 6,048,000,000 ms (10
        // × 7 × 86,400,000), is divided by 1000.
        WaterRepository.getInstance().fetchWater((CommonUtils.getWeekStartMillis() - 6048000000L) / 1000, context,
                new WaterCallback() {
                    @Override
                    public void onSuccess(ArrayList<WaterRecord> records) {
                        // Both branches continue to loadCards, so the chain never stops at this
                        // step.
                        loadCards(context, next);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        loadCards(context, next);
                    }
                });
    }

    private void loadCards(Context context, final Runnable next) {
        int gymId = AccountManager.getInstance().getGymId(context);
        // A negative gym id means no gym is chosen. The card fetch is skipped and next runs at
        // once.
        if (gymId < 0) {
            next.run();
            return;
        }
        DeviceBinder.getInstance().fetchCardPurchases(gymId, context, new DeviceListCallback() {
            @Override
            public void onSuccess(ArrayList<CardPurchase> cards) {
                next.run();
            }

            @Override
            public void onError(ApiError error) {
                next.run();
            }
        });
    }

    public void loadUser(Activity activity, final UserCallback callback) {
        LoginManager.getInstance().refreshUser(activity, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                callback.onUserLoaded(profile);
            }

            @Override
            public void onError(ApiError error) {
                Log.d(TAG, "user not loaded: " + error.getErrorMessage());
            }
        });
    }

    /** The chosen gym as kept here, or null. */
    public GymInfo getGym(Context context) {
        return DayDataCenter.getInstance().loadGym(AccountManager.getInstance().getGymId(context), context);
    }

    public void loadGym(final Activity activity, final GymCallback callback) {
        AccountManager.getInstance().fetchGyms(activity, new GymListCallback() {
            @Override
            public void onSuccess(ArrayList<GymInfo> gyms) {
                // The fetched list is not passed on. The callback gets the chosen gym read back
                // through getGym after the fetch.
                callback.onGymLoaded(getGym(activity));
            }

            @Override
            public void onError(ApiError error) {
                Log.d(TAG, "gym not loaded: " + error.getErrorMessage());
            }
        });
    }

    public ArrayList<CardPurchase> getCardPurchases(Context context) {
        return DeviceBinder.getInstance().getCardPurchases(context);
    }

    public void setMemberCards(ArrayList<CardPurchase> cards) {
        memberCards = cards;
    }

    public void loadCardPurchases(Context context, final MembershipCallback callback) {
        // Unlike loadCards, this method does not check for a negative gym id; it passes the id to
        // the fetch unchanged.
        DeviceBinder.getInstance().fetchCardPurchases(AccountManager.getInstance().getGymId(context), context,
                new DeviceListCallback() {
                    @Override
                    public void onSuccess(ArrayList<CardPurchase> cards) {
                        callback.onMembershipLoaded(cards);
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.d(TAG, "cards not loaded: " + error.getErrorMessage());
                    }
                });
    }

    /** A member is a user holding a card usable now. */
    public boolean isCoachMember(Context context) {
        // Reads only the cards kept on the device, so no request is made.
        return DeviceBinder.findCurrentCard(getCardPurchases(context), CommonUtils.getCurrentTimeMillis()) != null;
    }

    public ArrayList<Coach> getCoaches(Context context) {
        return BindingManager.getInstance().getCoachList(context);
    }

    public ArrayList<Coach> getStarCoaches(Context context) {
        return DayDataCenter.getInstance().loadStarCoaches(AccountManager.getInstance().getGymId(context), context);
    }

    /** The user's own coach at the chosen gym, or null. */
    public Coach getSavedCoach(Context context) {
        return DayDataCenter.getInstance().loadMyCoach(AccountManager.getInstance().getGymId(context),
                AccountManager.getInstance().getUserId(context), context);
    }

    public void loadCoaches(final Activity activity, final CoachListCallback callback) {
        BindingManager.getInstance().fetchCoaches(AccountManager.getInstance().getGymId(activity), activity,
                new ConnectCallback() {
                    @Override
                    public void onSuccess(ArrayList<Coach> coaches, int coachId) {
                        // The star coaches are read from the device store after the fetch, not
                        // taken from the server answer.
                        callback.onCoachesLoaded(coaches, getStarCoaches(activity));
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.d(TAG, "coaches not loaded: " + error.getErrorMessage());
                    }
                });
    }

    public TrialInfo getTrialInfo(Context context) {
        return TrialApi.getInstance().getTrialInfo(context);
    }

    public void fetchTrialInfo(Context context, final CoachCallback callback) {
        TrialApi.getInstance().fetchTrialInfo(context, new TrialCallback() {
            @Override
            public void onSuccess(TrialInfo trialInfo) {
                callback.onTrialInfoLoaded(trialInfo);
            }

            @Override
            public void onFailure(ApiError error) {
                Log.d(TAG, "trial not loaded: " + error.getErrorMessage());
            }
        });
    }

    /** The kept lessons, earliest start first. */
    public ArrayList<Lesson> getLessons(Context context) {
        // The list the repository returned is sorted in place and handed back as the same object.
        ArrayList<Lesson> lessons = LessonRepository.getInstance().getLessons(context);
        Collections.sort(lessons, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson a, Lesson b) {
                // Start times are compared with their own compareTo, so the earliest comes first.
                return a.getStartTime().compareTo(b.getStartTime());
            }
        });
        return lessons;
    }

    /** Fetches the new lessons and keeps them before calling back. */
    public void requestLessons(final Activity activity, final LessonsListener listener) {
        AccountManager account = AccountManager.getInstance();
        LessonRepository.getInstance().fetchAllLessons(account.getGymId(activity), account.getUserId(activity),
                activity, new LessonCallback() {
                    @Override
                    public void onSuccess(ArrayList<Lesson> lessons) {
                        // The fetched list is dropped. The callback gets the kept lessons, read
                        // back and sorted through getLessons.
                        listener.onLessonsLoaded(getLessons(activity));
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        Log.d(TAG, "lessons not loaded: " + error.getErrorMessage());
                    }
                });
    }

    /** This week's sign-ins at the chosen gym as kept here. */
    public int getSignCount(Context context) {
        return DayDataCenter.getInstance().loadSignWeekCount(AccountManager.getInstance().getGymId(context), context);
    }

    /** Asks the server for this week's sign-ins and keeps the count. */
    public void loadSignCount(final Context context, final SignCountCallback callback) {
        final int gymId = AccountManager.getInstance().getGymId(context);
        RequestParams params = new RequestParams();
        // The request carries only the gym id. The count below is saved under this same captured
        // gymId, even if the chosen gym changes before the answer.
        params.put("gid", gymId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/signs/count", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        // The count is the integer under "data". A missing or non-integer value
                        // makes getInt throw JSONException out of onResult, before anything is
                        // saved.
                        int count = result.getInt("data");
                        // Saved before calling back, so getSignCount already returns the new count
                        // inside the callback.
                        DayDataCenter.getInstance().saveSignWeekCount(gymId, count, context);
                        callback.onSignCountChanged(count);
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.d(TAG, "sign count not loaded: " + error.getErrorMessage());
                    }
                });
    }

    /** Today's workouts of the current user. */
    public ArrayList<Workout> getWorkouts(Context context) {
        // The range runs from today's start to today's start plus 86,400,000 ms (24 × 3600 ×
        // 1000).
        long today = CommonUtils.getTodayStartMillis();
        return WorkoutRecordManager.getInstance().getWorkouts(AccountManager.getInstance().getUserId(context),
                today, today + 24 * 3600 * 1000L, context);
    }

    public ArrayList<WorkoutPlan> getWorkoutPlans(Context context) {
        return WorkoutPlanRepository.getInstance().getWeeklyPlans(AccountManager.getInstance().getUserId(context), context);
    }

    public void loadWorkoutPlans(Context context, final PlanLoadListener listener) {
        WorkoutPlanRepository.getInstance().fetchWeeklyPlans(AccountManager.getInstance().getUserId(context), context,
                new WorkoutPlanCallback() {
                    @Override
                    public void onSuccess(ArrayList<WorkoutPlan> plans) {
                        listener.onPlansLoaded(plans);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        Log.d(TAG, "plans not loaded: " + error.getErrorMessage());
                    }
                });
    }

    /** The newest body measurement of the current user, or null. */
    public MeasureRecord getLatestMeasure(Context context) {
        ArrayList<MeasureRecord> records = MeasureUploader.getInstance()
                .getRecords(AccountManager.getInstance().getUserId(context), context);
        // An empty or null list gives null; otherwise the last element is returned as the newest.
        return records == null || records.isEmpty() ? null : records.get(records.size() - 1);
    }

    /** Saves the user's training target on the server, then here. */
    public void saveTarget(UserProfile profile, Activity activity, final SaveCallback callback,
                           final ErrorCallback errorCallback) {
        LoginManager.getInstance().updateProfile(profile, activity, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile saved) {
                // Passes on the profile the server returned, not the one that was sent.
                callback.onSaved(saved);
            }

            @Override
            public void onError(ApiError error) {
                // errorCallback may be null, in which case a failure calls nothing back.
                if (errorCallback != null) {
                    errorCallback.onError(error);
                }
            }
        });
    }
}
