/*
 * Builds the daily summary page from the user's stored records: profile and membership, training
 * target, sign-ins, steps, water, body score and a calorie balance. onCreateView inflates the
 * layout, fills the profile header, then runs each area's init method, which finds its views in
 * container and attaches a click listener that opens that area's activity. onResume reloads the
 * values that can change while the page is away and binds to StepService. Step counts arrive
 * through a callback and are posted to a Handler. The calorie figures are fields shared by several
 * update methods, so refreshCalories must run them in a fixed order.
 */
package com.taltalia.everyday;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.DayRecord;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DietFoodEntry;
import com.taltalia.data.DietUploader;
import com.taltalia.data.ExerciseItem;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.LoginManager;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.SelfRank;
import com.taltalia.data.UserProfile;
import com.taltalia.data.WaterRecord;
import com.taltalia.data.WaterRepository;
import com.taltalia.data.Workout;
import com.taltalia.data.CancelBookingCallback;
import com.taltalia.data.GymInfo;
import com.taltalia.data.ApiError;
import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.data.catalog.WorkoutInfo;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

public class PerDayFragment extends PageFragment {

    /**
     * Today's water record from loadWaterRecord; its value seeds the shown amount on create and on
     * every resume.
     */
    private WaterRecord waterRecord;

    private View addWaterButtonArea;

    private View caloriesArea;

    private SoundPool soundPool;

    private int drankWaterSoundId;

    /**
     * The amount last shown, because showWaterAmount overwrites it. Each add sends this running
     * total, not the 200 step.
     */
    private int waterAmount;

    /**
     * Set by loadFatChange: the drop in weight times fat between last week's and this week's
     * latest records, or 0 when either is missing.
     */
    private double fatChange;
    /**
     * Only overwritten when a measure record exists or the value is still 0, so it keeps its last
     * value across refreshes otherwise.
     */
    private int baseCalories;
    private int intakeCalories;
    private int sportCalories;
    private TextView remainingCaloriesView;
    private TextView intakeCaloriesView;
    private TextView baseConsumeView;
    private TextView sportConsumeView;
    /**
     * base + sport + extra - intake, worked out in updateRemainingCalories.
     */
    private int remainingCalories;
    /**
     * Calories derived from today's rank minutes by loadSportExtra; both the sport line and the
     * remaining total add it to sportCalories.
     */
    private int extraCalories;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private StepService stepService;

    /**
     * The cached user, read in loadUserInfo and again on each resume; updateBodyProblem reads it.
     */
    private UserProfile userInfo;

    // 用户头像
    private CircularImageView userAvatar;
    // 昵称
    private TextView nicknameView;
    // 会员等级
    private TextView membershipLevelView;
    // 健身房名
    private TextView gymNameView;
    // 到期日
    private TextView memberEndDateView;

    // 今日目标区域
    private View bodyTargetArea;
    // 目标内容
    private TextView bodyTargetView;

    // 成就区域
    private View achievementArea;
    // 成就内容
    private TextView achievementView;


    // 签到区域
    private View signArea;
    // 签到内容
    private TextView signView;

    // 身体问题区域
    private View bodyDetailArea;
    // 身体问题图片
    private ImageView bodyProblemImage;
    // 身体问题内容
    private TextView bodyProblemView;

    // 今日步数及隐藏区域
    private View stepArea;
    // 步数数量
    private int stepCount;
    // 步数内容
    private TextView stepView;


    // 饮用水隐藏区域
    private View waterArea;
    // 饮用水内容
    private TextView waterView;

    // 步数变化时转到主线程更新
    private StepService.StepCallback stepCallback = new StepService.StepCallback() {
        @Override
        public void onStepChanged(int steps) {
            // what = 1 selects the case in handler and arg1 carries the count, so no object is
            // allocated per step.
            handler.sendMessage(handler.obtainMessage(1, steps, 0));
        }
    };

    /**
     * The no-argument constructor ties the handler to the looper of the thread that builds the
     * fragment, so the TextView is only touched on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    stepCount = message.arg1;
                    // stepCount is kept even when detached, but the text needs getString and thus
                    // a context, so the update is dropped after detach.
                    if (getContext() != null) {
                        stepView.setText(String.format(getString(R.string.per_day_step_content), stepCount));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Links the bound StepService to this page. The callback is set on connect and cleared on
     * disconnect or unbind, so the service never posts to a page that is not bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            stepService = ((StepService.StepBinder) binder).getService();
            stepService.setStepCallback(stepCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called by the system when the service is lost, not on unbindService;
            // unbindStepService clears the callback for that case.
            stepService.setStepCallback(null);
            stepService = null;
        }
    };

    /**
     * This listener and the six below only start their activity with an explicit intent and no
     * extras.
     */
    private View.OnClickListener stepTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), StepTopActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener achievementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), AchievementActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener targetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), MyTargetActivity.class);
            startActivity(intent);
        }
    };

    View.OnClickListener caloriesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), CaloriesActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), SignTopActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener bodyDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), BodyDetailActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener waterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), WaterActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener addWaterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The sound plays on every tap, also once the limit is reached and nothing is added.
            playWaterSound();
            // 每次加200ml，上限3000ml
            if (waterAmount < 3000) {
                // From 0 the count goes 200, 400 … 3000; at 3000 the check fails and the value
                // stays.
                waterAmount = waterAmount + 200;
                // The local count stays raised even if the update fails, as the repository keeps
                // the record on the phone; a failed update is told by a toast.
                WaterRepository.getInstance().addWater(
                        ActivityHelper.getInstance(getContext(), null).getUser(getContext()).getId(),
                        waterAmount, getContext(), new CancelBookingCallback() {
                            @Override
                            public void onFailure(ApiError error) {
                                CommonUtils.showToast(view.getContext(), R.string.str_err_network_failure);
                            }

                            @Override
                            public void onSuccess(String result) {}
                        });
            }
            // Runs on every tap, so the text always matches waterAmount even when nothing was
            // added.
            showWaterAmount(waterAmount);
        }
    };

    /*
    UI相关函数
     */
    private void initViews() {
        // Each init reads from container, so onCreateView inflates it first. initCalories runs
        // last, after initWater and initStepArea have found their views.
        initBodyTarget();
        initAchievement();
        initSign();
        initBodyProblem();
        initStepArea();
        initWater();
        initCalories();
    }

    /**
     * The window status bar color is only settable from API 21, and getActivity is null once
     * detached, so both are checked.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (getActivity() != null) {
                getActivity().getWindow().setStatusBarColor(CommonUtils.getColor(color, getContext()));
            }
        }
    }

    private void bindStepService() {
        Log.i("FRAG_PER_DAY", "[SERVICE] Bind");
        // Starting the service before binding keeps it running after unbind in onPause, so steps
        // are still counted while the page is away.
        getActivity().startService(new Intent(getContext(), StepService.class));
        getActivity().bindService(new Intent(getContext(), StepService.class), serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    private void unbindStepService() {
        Log.i("FRAG_PER_DAY", "[SERVICE] Unbind");
        // This pairs with bindStepService in onResume, so each resume binds once and each pause
        // unbinds once. Unbinding does not call onServiceDisconnected, so the callback is cleared
        // here; onServiceConnected sets it again on resume.
        if (stepService != null) {
            stepService.setStepCallback(null);
        }
        // Needs the activity that bound, so this must run while attached; onPause supplies that.
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Takes BMR from the last measure record in the list, else falls back to a formula on the
     * stored height, age and gender.
     */
    private void updateBaseConsume(int userId, Context context) {
        ArrayList<MeasureRecord> measureRecords = MeasureUploader.getInstance().getRecords(userId, context);
        if (measureRecords.size() > 0) {
            this.baseCalories = measureRecords.get(measureRecords.size() - 1).getValue("bmr");
        }
        // For gender 1, height 175 and age 30: 13.7*68 + 5*175 - 30*6.8 + 66 = 931.6 + 875 - 204 +
        // 66 = 1668.6, cast to 1668.
        if (this.baseCalories == 0) {
            int height = LoginManager.getInstance().getUser(context).getHeight();
            int age = LoginManager.getInstance().getUser(context).getAge();
            if (LoginManager.getInstance().getUser(context).getGender() == 1)
                //男
                this.baseCalories = (int) (13.7 * 68 + 5 * height - age * 6.8 + 66);
            else {
                //女
                this.baseCalories = (int) (9.6 * 48 + 1.8 * height - age * 4.7 + 655);

            }
        }
        baseConsumeView.setText(String.format(getResources().getString(R.string.base_consume_calories), Integer.toString(baseCalories)));
    }

    /**
     * Sums the parsed calorie text of each exercise item in today's workouts. When the workout
     * list is null the line shows 0 plus extraCalories.
     */
    private void updateSportConsume(Context context) {
        ActivityHelper activityHelper = ActivityHelper.getInstance(context, null);
        // sportCalories starts from zero on every refresh. extraCalories is set by loadSportExtra,
        // 0 when no rank exists for today.
        sportCalories = 0;
        ArrayList<Workout> workouts = activityHelper.getWorkouts(context);
        if (workouts != null) {
            for (Workout workout : workouts) {
                if (workout != null) {
                    for (ExerciseItem exercise : workout.getItems()) {
                        // Each item's tid is looked up in the food catalog to get its name, unit
                        // and calories.
                        WorkoutInfo workoutInfo = FoodSearcher.getInstance().getWorkoutInfo(exercise.getTid(), getContext());
                        CalorieConsumeFragment.WorkoutItem item = new CalorieConsumeFragment.WorkoutItem(workoutInfo
                                .getName(), workoutInfo.getUnit(), exercise.getCount(), Integer.toString(workoutInfo.getCalories()),
                                exercise.getTid(), exercise.getId());
                        // Integer.parseInt throws on non-numeric text; the text here comes from
                        // Integer.toString, so it is always a valid int.
                        sportCalories += Integer.parseInt(item.getCaloriesText());
                    }
                }

            }
            sportConsumeView.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer
                    .toString(sportCalories + extraCalories)));
        } else
            sportConsumeView.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer
                    .toString(sportCalories + extraCalories)));

    }

    private void updateGymName(GymInfo gymInfo) {
        // The short name is preferred; an empty short name falls back to the full name.
        String name = gymInfo.getShortName();
        if (name.isEmpty()) {
            name = gymInfo.getName();
        }
        gymNameView.setText(name);
    }

    private void updateMembership(ArrayList<CardPurchase> cardPurchases) {
        // Picks the card valid at the current time. Null shows the not-member level and the
        // timeout text instead of an end date.
        CardPurchase current = DeviceBinder.findCurrentCard(cardPurchases,
                CommonUtils.getCurrentTimeMillis());
        showMembershipLevel(current);
        if (current == null) {
            memberEndDateView.setText(R.string.member_timeout);
        } else {
            memberEndDateView.setText(CommonUtils.formatDotDate(current.getEndTime()));
        }
    }

    /**
     * Sums the calories of every food in four of today's diet records, one per meal type number
     * passed to getDayRecord.
     */
    private void updateIntakeCalories(int userId, Context context) {
        // Reset first, so repeated refreshes do not add up.
        intakeCalories = 0;
        ArrayList<DietFoodEntry> breakfastNums = new ArrayList<DietFoodEntry>();
        ArrayList<DietFoodEntry> lunchNums = new ArrayList<DietFoodEntry>();
        ArrayList<DietFoodEntry> snackNums = new ArrayList<DietFoodEntry>();
        ArrayList<DietFoodEntry> dinnerNums = new ArrayList<DietFoodEntry>();
        // A null record leaves its list empty, and the matching loop below then adds nothing.
        DayRecord breakfastRecord =
                DietUploader.getInstance().getDayRecord(userId, 1, CommonUtils.getTodayStartMillis(), context);
        if (breakfastRecord != null)
            breakfastNums = breakfastRecord.getFoods();
        DayRecord lunchRecord =
                DietUploader.getInstance().getDayRecord(userId, 2, CommonUtils.getTodayStartMillis(), context);
        if (lunchRecord != null)
            lunchNums = lunchRecord.getFoods();
        DayRecord snackRecord =
                DietUploader.getInstance().getDayRecord(userId, 4, CommonUtils.getTodayStartMillis(), context);
        if (snackRecord != null)
            snackNums = snackRecord.getFoods();
        DayRecord dinnerRecord =
                DietUploader.getInstance().getDayRecord(userId, 3, CommonUtils.getTodayStartMillis(), context);
        if (dinnerRecord != null)
            dinnerNums = dinnerRecord.getFoods();

        if (breakfastNums.size() > 0) {
            for (DietFoodEntry v : breakfastNums) {
                intakeCalories += v.getCalories(context);
            }
        }

        if (lunchNums.size() > 0) {
            for (DietFoodEntry v : lunchNums) {
                intakeCalories += v.getCalories(context);
            }
        }

        if (snackNums.size() > 0) {
            for (DietFoodEntry v : snackNums) {
                intakeCalories += v.getCalories(context);
            }
        }

        if (dinnerNums.size() > 0) {
            for (DietFoodEntry v : dinnerNums) {
                intakeCalories += v.getCalories(context);
            }
        }
        intakeCaloriesView.setText(String.format(getResources().getString(R.string.intake_calories),Integer.toString(intakeCalories)));
    }

    private void initStepArea() {
        stepArea = container.findViewById(R.id.per_day_step_area);
        stepArea.setOnClickListener(stepTopClickListener);

        // Text is only set by the step handler, so until the first callback the layout's own text
        // shows.
        stepView = (TextView)container.findViewById(R.id.per_day_step_content);
    }

    private void initAchievement() {
        achievementArea = container.findViewById(
                R.id.per_day_achievement_area);
        if (achievementArea != null) {
            achievementArea.setOnClickListener(achievementClickListener);
        }
        achievementView = (TextView)container.findViewById(R.id.per_day_achievement_content);
        // Must run before the text is set, since the format reads fatChange.
        loadFatChange();
        achievementView.setText(String.format(getString(R.string.body_achievement_decrease_fat_content),
                fatChange));
    }

    // 加载数据
    private void loadFatChange() {
        // Compares the latest record of the current week window with the latest of the week
        // before.
        int userId = ActivityHelper.getInstance(getContext(), null).getUser(getContext()).getId();
        long startTime = CommonUtils.getWeekStartMillis();
        // 7 * 86400000 = 604800000 ms, one week; the earlier window is the same span shifted back
        // by that amount.
        long endTime = startTime + 7 * 86400000L;
        ArrayList<MeasureRecord> records = MeasureUploader.getInstance().getRecords(userId, startTime, endTime, getContext());
        ArrayList<MeasureRecord> lastRecords = MeasureUploader.getInstance()
                .getRecords(userId, startTime - 7 * 86400000L, endTime - 7 * 86400000L, getContext());
        // Both windows need at least one record, else the change is 0.
        if (records.size() > 0 && lastRecords.size() > 0) {
            MeasureRecord nowMeasure = records.get(records.size() - 1);
            MeasureRecord lastMeasure = lastRecords.get(lastRecords.size() - 1);
            // The stored values are divided by 1000, so 70000 becomes 70.0.
            double weight = nowMeasure.getValue("weight") / 1000.0;
            double fat = nowMeasure.getValue("fat") / 1000.0;
            double lastWeight = lastMeasure.getValue("weight") / 1000.0;
            double lastFat = lastMeasure.getValue("fat") / 1000.0;
            // A zero fat reading in either week gives 0 instead of a change against a missing
            // value.
            if (fat == 0 || lastFat == 0)
                fatChange = 0;
            else if (fat * weight - lastFat * lastWeight == 0)
                fatChange = 0;
            else
                fatChange = -(weight * fat - lastFat * lastWeight);
        } else
            fatChange = 0;
    }

    //目标区域
    private void initBodyTarget() {
        bodyTargetArea = container.findViewById(
                R.id.per_day_body_target_area);
        bodyTargetView = (TextView)container.findViewById(R.id.per_day_body_target_content);
        // Shows the cached target at once if a user exists, then again when loadUser reports the
        // loaded user.
        ActivityHelper helper = ActivityHelper.getInstance(getContext(), null);
        UserProfile userProfile = helper.getUser(getContext());
        if(userProfile != null) {
            showBodyTarget(userProfile.getTarget());
        }

        helper.loadUser(getActivity(), new ActivityHelper.UserCallback() {
            @Override
            public void onUserLoaded(UserProfile user) {
                if(user != null)
                    showBodyTarget(user.getTarget());
            }
        });

        bodyTargetArea.setOnClickListener(targetClickListener);
    }

    private void showBodyTarget(int target) {
        // MyTargetActivity maps the target number to the string resource that names it.
        int textRes = MyTargetActivity.trainNameResId(target);
        bodyTargetView.setText(textRes);
    }

    private void initCalories() {
        caloriesArea = container.findViewById(R.id.per_day_calories_area);
        remainingCaloriesView =
                (TextView) container.findViewById(R.id.tv_calories_per_day_can_intake);
        intakeCaloriesView =
                (TextView) container.findViewById(R.id.tv_calories_per_day_intake);
        baseConsumeView =
                (TextView) container.findViewById(R.id.tv_calories_per_day_base_consume);
        sportConsumeView =
                (TextView) container.findViewById(R.id.tv_calories_per_day_sport_consume);

        // Fills the calorie lines once at create; onResume refreshes them again.
        refreshCalories();


        caloriesArea.setOnClickListener(caloriesClickListener);
    }

    private void refreshCalories() {
        // Order matters: loadSportExtra must set extraCalories before updateSportConsume and
        // updateRemainingCalories read it, and the remaining total needs intake, base and sport
        // all updated first.
        int userId = ActivityHelper.getInstance(getContext(), null).getUser(getContext()).getId();
        Context context = getContext();

        updateIntakeCalories(userId, context);

        updateBaseConsume(userId, context);

        loadSportExtra();

        updateSportConsume(context);

        updateRemainingCalories();
    }

    private void updateRemainingCalories() {
        // Base 1668, sport 300, extra 127 and intake 1500 give 1668 + 300 + 127 - 1500 = 595. A
        // negative result is shown as is.
        remainingCalories = baseCalories + sportCalories + extraCalories - intakeCalories;
        remainingCaloriesView.setText(String.format(getResources().getString(R.string.food_calories),
                Integer.toString(remainingCalories)));
    }

    private void initSign() {
        signArea = container.findViewById(R.id.per_day_sign_area);
        signView = (TextView)container.findViewById(R.id.per_day_sign_content);
        // Shows the cached count at once; the callback replaces it when loadSignCount reports a
        // new one.
        updateSignCount();
        signArea.setOnClickListener(signClickListener);
    }

    private void updateSignCount() {
        ActivityHelper helper = ActivityHelper.getInstance(getContext(), null);
        int signCount = helper.getSignCount(getContext());
        signView.setText(String.format(getString(R.string.body_sign_content), signCount));
        helper.loadSignCount(getContext(), new ActivityHelper.SignCountCallback() {
            @Override
            public void onSignCountChanged(int cnt) {
                // As with the step messages, a count that arrives after the fragment is detached
                // is dropped, since getString needs a context.
                if (getContext() != null) {
                    signView.setText(String.format(getString(R.string.body_sign_content), cnt));
                }
            }
        });
    }
    //身体问题区域
    private void initBodyProblem() {
        bodyProblemImage = (ImageView) container.findViewById(
                R.id.per_day_body_problem_img);
        bodyProblemView = (TextView) container.findViewById(
                R.id.per_day_body_problem_content);
        bodyDetailArea = container.findViewById(R.id.per_day_body_detail_area);
        bodyDetailArea.setOnClickListener(bodyDetailClickListener);
    }

    private void updateBodyProblem() {
        Context context = getContext();
        ActivityHelper helper = ActivityHelper.getInstance(context, null);
        // Both helpers read userInfo, which onResume sets just before this call; the latest
        // measure may be absent.
        MeasureRecord latestRecord = helper.getLatestMeasure(context);
        BodyDetailActivity.setIndicatorImage(userInfo, latestRecord, bodyProblemImage);
        BodyDetailActivity.setScoreColor(userInfo, latestRecord, bodyProblemView, context);
    }

    //饮用水区域
    private void initWater() {
        // Created before the add-water listener is attached, so a tap always finds a pool;
        // onDestroyView releases it.
        initSoundPool();

        waterView = (TextView)container.findViewById(R.id.per_day_water_content);

        loadWaterRecord();
        // waterRecord is never null here, since loadWaterRecord makes an empty record when today
        // has none.
        showWaterAmount(waterRecord.getValue());

        waterArea = container.findViewById(R.id.per_day_water_area);
        waterArea.setOnClickListener(waterClickListener);

        addWaterButtonArea = container.findViewById(R.id.per_day_add_water_button_area);
        addWaterButtonArea.setOnClickListener(addWaterClickListener);
    }

    private void showWaterAmount(int amount) {
        // Keeping waterAmount in step here makes the next add start from the shown value.
        waterAmount = amount;
        waterView.setText(String.format(getString(R.string.water_ml), amount));
    }

    private void initSoundPool() {
        // SoundPool.Builder exists from API 21; older devices use the constructor on the music
        // stream. Both allow one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .build();
        } else
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);

        // load returns at once and decodes in the background, so a tap right after create may play
        // nothing.
        drankWaterSoundId = soundPool.load(getContext(), R.raw.drank_water, 1);
    }

    private void playWaterSound() {
        AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolume =
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumeCurrent =
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The sound follows the music volume: 5 of a maximum 15 gives a ratio of about 0.33 for
        // both channels, played once at normal rate.
        float volumeRatio = volumeCurrent / audioMaxVolume;
        soundPool.play(drankWaterSoundId, volumeRatio, volumeRatio, 1, 0, 1f);
    }

    /*
    数据获取函数
     */
    private void loadUserInfo() {
        // Fills the profile header from the cached user. The membership lines are drawn from
        // cached cards first and redrawn when the load returns.
        ActivityHelper activityHelper = ActivityHelper.getInstance(getContext(), null);
        userInfo = activityHelper.getUser(getContext());

        // 用户头像
        BitmapCache cache = BitmapCache.getInstance();
        userAvatar = (CircularImageView) container.findViewById(R.id.per_day_user_img);
        // BitmapCache is given both the image path and the image value, along with the target
        // view.
        cache.displayImage(userInfo.getImgPath(), userInfo.getImg(), getContext(), userAvatar);
        // 昵称
        nicknameView = (TextView)container.findViewById(R.id.per_day_user_nickname);
        nicknameView.setText(userInfo.getNickname());
        membershipLevelView = (TextView)container.findViewById(R.id.per_day_membership_level);
        memberEndDateView = (TextView)container.findViewById(R.id.per_day_member_end_date);
        updateMembership(activityHelper.getCardPurchases(getContext()));

        // 获取完之后刷新显示
        activityHelper.loadCardPurchases(getActivity(), new ActivityHelper.MembershipCallback() {
            @Override
            public void onMembershipLoaded(ArrayList<CardPurchase> cardPurchases) {
                try {
                    updateMembership(cardPurchases);
                } catch (Exception e) {
                    Log.d("FRAG_PER_DAY", "switch before created done!");
                }
            }
        });

        gymNameView = (TextView)container.findViewById(R.id.per_day_gym_name);
        GymInfo gymInfo = activityHelper.getGym(getContext());
        // The gym is only fetched when nothing is cached; a cached gym is shown at once with no
        // reload.
        if(gymInfo == null) {
            activityHelper.loadGym(getActivity(), new ActivityHelper.GymCallback() {
                @Override
                public void onGymLoaded(GymInfo gymInfo) {
                    try {
                        updateGymName(gymInfo);
                    } catch (Exception e) {
                        Log.d("FRAG_PER_DAY", "switch before created done!");
                    }
                }
            });
        } else {
            updateGymName(gymInfo);
        }
    }

    private void loadWaterRecord() {
        WaterRepository waterRepository = WaterRepository.getInstance();
        ArrayList<WaterRecord> waterRecords =
                waterRepository.getDayWaters(CommonUtils.getTodayStartMillis(), getContext());
        int userId = ActivityHelper.getInstance(getContext(), null).getUser(getContext()).getId();
        // The first record of the day is used; with none, a new zero-value record for the current
        // user and time stands in.
        if (waterRecords.size() == 0)
            waterRecord = new WaterRecord(userId, 0, CommonUtils.getCurrentTimeMillis());
        else
            waterRecord = waterRecords.get(0);
    }

    private void loadSportExtra() {
        long todayStart = CommonUtils.getTodayStartMillis();
        SelfRank selfRank = GoodsManager.getInstance().getSelfRank(todayStart, getContext());
        extraCalories = 0;
        if (selfRank != null) {
            // Integer arithmetic: 30 minutes gives 30 * 255 / 60 = 7650 / 60 = 127, the remainder
            // dropped.
            extraCalories = selfRank.getMinutes() * 255 / 60;
        }
    }


    /////////////////////////////// activate, deactivate //////////////////////
    @Override
    public void activate() {
        // Called when the page becomes selected; the black status bar belongs to this page.
        super.activate();
        setStatusBarColor(R.color.black);
        Log.d("FRAG_PER_DAY", "become selected");
    }

    /**
     * Public, so the level can be set from outside as well as from updateMembership.
     */
    public void showMembershipLevel(CardPurchase current) {
        if (current != null) {
            membershipLevelView.setText(current.getName());
        } else {
            membershipLevelView.setText(R.string.text_not_member);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Restores the status bar color used by the other pages.
        setStatusBarColor(R.color.background_for_transparent);
        Log.d("FRAG_PER_DAY", "become unselected");
    }

    /////////////////////////// android life cycle ////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        // Inflated with attachToRoot false; the fragment system attaches the returned view.
        container =
                (ViewGroup) inflater.inflate(R.layout.fragment_per_day, parent, false);
        if (handler == null)
            handler = new Handler();

        // Must precede initViews, since it sets userInfo and the header views.
        loadUserInfo();

        initViews();

        return container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sound pool goes with the view it was made for; onCreateView makes a new one.
        soundPool.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds on every pause, pairing with the bind in onResume.
        unbindStepService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded so target, body score and calories follow changes made in the activities this
        // page opens.
        userInfo = ActivityHelper.getInstance(getContext(), null).getUser(getContext());
        showBodyTarget(userInfo.getTarget());
        updateSignCount();
        bindStepService();
        loadWaterRecord();
        showWaterAmount(waterRecord.getValue());
        loadFatChange();
        achievementView.setText(String.format(getString(R.string.body_achievement_decrease_fat_content),
                fatChange));
        updateBodyProblem();
        refreshCalories();
        // A page already selected when it resumes reapplies its status bar color.
        if (active) {
            activate();
        }
    }
}
