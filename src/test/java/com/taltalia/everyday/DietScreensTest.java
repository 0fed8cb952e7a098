/*
 * Drives the calories screen's intake and consumption tabs, together with the add-food,
 * food-record, meal-photo and add-workout screens, through clicks and checks the text they show
 * and what the BackendServer tables hold. Before each test, signIn logs in user 1 and saves gym 1.
 * Data is arranged through the app's own managers via answer, which stands in for any callback
 * interface with a proxy and waits for its reply. openCalories keeps the controller, so
 * returnToCalories can run the lifecycle of leaving and coming back, which makes the screen
 * reload. Screens opened by a tap are started from the recorded intent through start, which checks
 * the target class first.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.data.AccountManager;
import com.taltalia.data.DayRecord;
import com.taltalia.data.DietCallback;
import com.taltalia.data.DietFoodEntry;
import com.taltalia.data.DietRecordManager;
import com.taltalia.data.DietUploader;
import com.taltalia.data.ExerciseItem;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.MeasureCallback;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.MeasureValue;
import com.taltalia.data.OnRankUserErrorListener;
import com.taltalia.data.PhotoDeleteCallback;
import com.taltalia.data.SelfRank;
import com.taltalia.data.Workout;
import com.taltalia.data.WorkoutCallback;
import com.taltalia.data.WorkoutManager;
import com.taltalia.everyday.components.FoodDialog;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.standin.BackendServer;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** The calories, meal and workout screens, driven as a user would, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DietScreensTest {
    /**
     * One day in milliseconds, used to step the food record back by whole weeks.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Started anew before each test and stopped after it, so no rows carry over between tests.
     */
    private BackendServer server;
    private Context context;
    /**
     * Start of today in milliseconds, the day every food and workout is recorded against unless a
     * test says otherwise.
     */
    private long today;
    /**
     * Kept so returnToCalories can pause and resume the same calories screen the test is holding
     * views from.
     */
    private ActivityController<CaloriesActivity> calories;

    @Before
    public void signIn() throws Exception {
        // A fresh backend for each test, stopped again in stop().
        server = TestBackend.start();
        context = RuntimeEnvironment.getApplication();
        // The login completes before any test body runs, because answer waits for the callback.
        answer(LoginCallback.class, cb -> LoginManager.getInstance().login("13800000000", "123456", context, cb));
        // Saves gym 1 for user 1.
        AccountManager.getInstance().saveGym(1, 1, context);
        today = CommonUtils.getTodayStartMillis();
    }

    @After
    public void stop() {
        // Without this stop, the next test's start would face the previous server.
        server.stop();
    }

    // ---- arranging through the managers ----

    /** Calls a manager with a callback of the given interface; waits for its success. */
    private <T> void answer(Class<T> type, Consumer<T> call) throws InterruptedException {
        // Holds the name of the callback method called, because a lambda can only write to a
        // captured array, not to a local variable.
        String[] got = {null};
        // The proxy implements the callback interface, and any method called on it records its
        // name. The arguments are ignored, since each test reads the outcome from the screens or
        // the server.
        call.accept(type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> got[0] = method.getName())));
        // Polls until some callback method has been called.
        TestBackend.await(() -> got[0] != null);
        // An onError or onFailure call fails the test with the method name as the message, so a
        // failed setup stops the test before any screen opens.
        assertFalse(got[0], got[0].equals("onError") || got[0].equals("onFailure"));
    }

    /**
     * Uploads one meal entry for user 1: meal type tid on the given day with food fid in the given
     * count. On the screens, tid 1 is breakfast (section 0), 2 is lunch (section 1), 3 is dinner
     * (section 3) and 4 is the snack section (index 2).
     */
    private void food(int tid, long day, int fid, int count) throws InterruptedException {
        ArrayList<DietFoodEntry> foods = new ArrayList<>(Arrays.asList(new DietFoodEntry(fid, count)));
        answer(DietCallback.class, cb -> DietUploader.getInstance().upload(new DayRecord(1, tid, day, foods), context, cb));
    }

    private void workout(int workoutId, String dose) throws InterruptedException {
        // Records one exercise for user 1 today, with the dose as text, such as "30" for minutes
        // or "20*3" for reps and sets.
        answer(WorkoutCallback.class, cb -> WorkoutManager.getInstance()
                .addWorkout(new Workout(1, today, new ExerciseItem(0, workoutId, dose)), context, cb));
    }

    /** BMR 1500, 30 step minutes (127 kcal), a 30-minute run (300 kcal). */
    private void bmrStepsAndRun() throws InterruptedException {
        // The basal figure is read from a measurement at today + 1000 ms, so it falls on today.
        ArrayList<MeasureValue> values = new ArrayList<>(Arrays.asList(new MeasureValue("bmr", 1500)));
        answer(MeasureCallback.class, cb -> MeasureUploader.getInstance()
                .uploadRecord(1, new MeasureRecord(1, "00:00:00:00:00:00", today + 1000, values), context, cb));
        // 4000 steps over 30 minutes for today, from which the screens show 127 kcal of stepping.
        answer(OnRankUserErrorListener.class, cb -> GoodsManager.getInstance()
                .syncSelfRank(new SelfRank(1, today, 4000, 30 * 60000L), context, cb));
        // Exercise 10001 for 30 minutes, the run the screens show as 300 kcal.
        workout(10001, "30");
    }

    private File jpeg() throws Exception {
        // The same cache file is written by every call, so each call replaces the last image.
        File file = new File(context.getCacheDir(), "meal.jpg");
        // A blank 64x48 RGB image written as JPEG, enough for the picker, cropper and upload to
        // handle a real image file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    // ---- reading and driving the screens ----

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment commits and posted UI
        // updates, before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CaloriesActivity openCalories(boolean income) {
        // setup() takes the screen through create, start and resume with an explicit intent, as a
        // launch from elsewhere would.
        calories = Robolectric.buildActivity(CaloriesActivity.class, new Intent(context, CaloriesActivity.class)).setup();
        if (income) {
            // Switching to the intake tab queues the fragment change, so the looper is idled
            // before the caller reads the tab's views.
            calories.get().findViewById(R.id.calories_income_today).performClick();
            idle();
        }
        return calories.get();
    }

    /** Leaves the calories screen for another and comes back to it. */
    private void returnToCalories() {
        // The stop and restart steps are what make the screen reload its data, so changes made on
        // other screens appear in the views the test already holds.
        calories.pause().stop().restart().start().resume();
        idle();
    }

    private static View find(Object root, int id) {
        // Accepts either an activity or a view, so the same helpers read from a whole screen, a
        // section or a list row.
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    private static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private static ViewGroup section(Activity screen, int area, int index) {
        // The meal sections are the children of the area view, in the order breakfast, lunch,
        // snack and dinner.
        return (ViewGroup) ((ViewGroup) screen.findViewById(area)).getChildAt(index);
    }

    private static ListView list(Object root, int id) {
        return (ListView) find(root, id);
    }

    private static View row(android.widget.AbsListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so it shows the adapter's
        // data as it is now.
        return list.getAdapter().getView(position, null, list);
    }

    private static <A extends Activity> A start(Class<A> type, Intent intent) {
        // Checks that the recorded intent names the expected screen before building it, so a tap
        // that opens the wrong screen fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static FoodDialog dialog() {
        // The food dialog opened last is the one the test acts on.
        return (FoodDialog) ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A resource's text, filled in as the screens fill it. */
    private String ui(int res, Object... args) {
        return args.length == 0 ? context.getString(res) : context.getString(res, args);
    }

    // ---- the screens at work ----

    @Test
    public void caloriesScreenSwitchesTabsAndTheSaveIconOpensTheFoodRecord() {
        // The consumption tab is shown first when no tab is tapped.
        CaloriesActivity screen = openCalories(false);
        int container = R.id.fragment_calories_container;
        assertTrue(screen.getSupportFragmentManager().findFragmentById(container) instanceof CalorieConsumeFragment);
        screen.findViewById(R.id.calories_income_today).performClick();
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(container) instanceof CaloriesIncomeFragment);
        // The save icon appears only on the intake tab, where it opens the food record.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_common_actionbar_save).getVisibility());
        screen.findViewById(R.id.rl_common_actionbar_save).performClick();
        assertEquals(FoodRecordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.calories_consume_today).performClick();
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(container) instanceof CalorieConsumeFragment);
        // Back on the consumption tab the icon is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.iv_common_actionbar_save).getVisibility());
    }

    @Test
    public void intakeTabShowsTheBudgetAndMealSectionsOpenAndClose() throws Exception {
        // 100 g of rice at breakfast (116 kcal) and one egg at dinner (72 kcal) make 188 kcal of
        // intake.
        bmrStepsAndRun();
        food(1, today, 1, 100);   // 100 g rice: 116 kcal
        food(3, today, 24, 1);    // one egg: 72 kcal
        CaloriesActivity screen = openCalories(true);
        assertEquals(ui(R.string.food_calories, 1739), text(screen, R.id.tv_calories_income_can_intake)); // 1500 + 300 + 127 - 188
        assertEquals(ui(R.string.intake_calories, 188), text(screen, R.id.tv_calories_income_intake));
        assertEquals(ui(R.string.base_consume_calories, 1500), text(screen, R.id.tv_calories_income_base_consume));
        // The sport figure is the 300 kcal run plus the 127 kcal of stepping.
        assertEquals(ui(R.string.sport_consume_calories, 427), text(screen, R.id.tv_calories_income_sport_consume));
        int area = R.id.calories_income_detail_item_area;
        // The section titles confirm the order: breakfast, lunch, the added-food section, then
        // dinner.
        String[] names = {ui(R.string.breakfast_intake), ui(R.string.lunch_intake), ui(R.string.add_food_intake), ui(R.string.dinner_intake)};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], text(section(screen, area, i), R.id.tv_breakfast_name));
        }
        ViewGroup breakfast = section(screen, area, 0);
        ListView foods = list(breakfast, R.id.lv_breakfast_food);
        // A section's food list stays hidden until its header is tapped, and a second tap hides it
        // again.
        assertEquals(View.GONE, foods.getVisibility());
        breakfast.findViewById(R.id.rl_food_item_detail).performClick();
        assertEquals(View.VISIBLE, foods.getVisibility());
        assertEquals("米饭", text(row(foods, 0), R.id.tv_breakfast_item_name));
        assertEquals("100g", text(row(foods, 0), R.id.tv_breakfast_item_value));
        assertEquals(ui(R.string.food_calories, 116), text(row(foods, 0), R.id.tv_breakfast_item_unit_count));
        assertEquals(ui(R.string.food_calories, 116), text(breakfast, R.id.tv_breakfast_calories));
        // The tid 3 egg appears in section 3, dinner, counted in pieces.
        assertEquals("1个", text(row(list(section(screen, area, 3), R.id.lv_breakfast_food), 0), R.id.tv_breakfast_item_value));
        breakfast.findViewById(R.id.rl_food_item_detail).performClick();
        assertEquals(View.GONE, foods.getVisibility());
    }

    @Test
    public void addFoodSearchesAddsToTheMealAndKeepsItAsRecent() throws Exception {
        CaloriesActivity screen = openCalories(true);
        ViewGroup breakfast = section(screen, R.id.calories_income_detail_item_area, 0);
        breakfast.findViewById(R.id.iv_food_item_add_icon).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The breakfast add icon passes meal type 1 to the add-food screen.
        assertEquals(1, intent.getIntExtra("type", 0));
        AddFoodActivity add = start(AddFoodActivity.class, intent);
        ListView results = (ListView) add.findViewById(R.id.lv_food_detail);
        // Before anything is typed, the list shows all 44 foods. The adapter may still be null
        // while the first load runs, which is why the wait checks for it.
        TestBackend.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 44);
        ((EditText) add.findViewById(R.id.et_content)).setText("鸡蛋");
        // The filter runs asynchronously, so the wait ends once only the egg is left.
        TestBackend.await(() -> results.getAdapter().getCount() == 1);
        assertEquals("鸡蛋", text(row(results, 0), R.id.tv_food_name));
        assertEquals(ui(R.string.default_calories_unit) + "/个", text(row(results, 0), R.id.tv_food_unit_count));
        row(results, 0).performClick();
        FoodDialog dialog = dialog();
        // A new entry starts at a count of 1 in the food's own unit, giving 72 kcal for one egg.
        assertEquals("1", dialog.getCountInput().getText().toString());
        assertEquals("个", dialog.getUnitView().getText().toString());
        assertEquals(ui(R.string.food_calories, 72), dialog.getCaloriesView().getText().toString());
        dialog.getCountInput().setText("");
        // An empty count is refused with a toast and the dialog stays open.
        dialog.getConfirmButton().performClick();
        assertEquals(ui(R.string.please_input_count), toast());
        assertTrue(dialog.isShowing());
        dialog.getCountInput().setText("3");
        // Three eggs show 3 x 72 = 216.0 kcal, in the decimal format used while the count is
        // edited.
        assertEquals(ui(R.string.food_double_calories, 216.0), dialog.getCaloriesView().getText().toString());
        dialog.getConfirmButton().performClick();
        TestBackend.await(() -> !dialog.isShowing());
        assertEquals(ui(R.string.success_add_diet), toast());
        // Food 24, the egg, is now stored locally as user 1's first record.
        assertEquals(24, DietRecordManager.getInstance().loadRecords(1, context).get(0).getFid());

        // Coming back to the calories screen reloads it: breakfast is open, showing three eggs,
        // and both the section total and the day's intake read 216.
        returnToCalories();
        ListView foods = list(breakfast, R.id.lv_breakfast_food);
        assertEquals(View.VISIBLE, foods.getVisibility());
        assertEquals("3个", text(row(foods, 0), R.id.tv_breakfast_item_value));
        assertEquals(ui(R.string.food_calories, 216), text(breakfast, R.id.tv_breakfast_calories));
        assertEquals(ui(R.string.intake_calories, 216), text(screen, R.id.tv_calories_income_intake));
        // The same intent opens the add-food screen again, which now lists the egg as the one
        // recent food, before any search.
        AddFoodActivity again = start(AddFoodActivity.class, intent);
        ListView recent = (ListView) again.findViewById(R.id.lv_food_detail);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("鸡蛋", text(row(recent, 0), R.id.tv_food_name));

        // a search cleared before it ends leaves the recent foods shown
        EditText search = (EditText) again.findViewById(R.id.et_content);
        search.setText("米");
        search.setText("");
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in the order given. Once this
        // latch task has run, any search queued by the typing before it has also run.
        CountDownLatch searched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(searched::countDown);
        assertTrue(searched.await(10, TimeUnit.SECONDS));
        // Idling then delivers any search result to the list, so the check below sees what the
        // screen finally shows.
        idle();
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("鸡蛋", text(row(recent, 0), R.id.tv_food_name));
    }

    @Test
    public void changingOrDeletingAFoodUpdatesTheMealAndTheFigures() throws Exception {
        bmrStepsAndRun();
        // Lunch holds 116 + 108 = 224 kcal, so with 1927 kcal of budget the screen can allow 1703.
        food(2, today, 1, 100);   // lunch: 100 g rice, 116 kcal
        food(2, today, 13, 200);  // and 200 g apple, 108 kcal
        CaloriesActivity screen = openCalories(true);
        assertEquals(ui(R.string.food_calories, 1703), text(screen, R.id.tv_calories_income_can_intake)); // 1927 - 224
        ViewGroup lunch = section(screen, R.id.calories_income_detail_item_area, 1);
        lunch.findViewById(R.id.rl_food_item_detail).performClick();
        ListView foods = list(lunch, R.id.lv_breakfast_food);
        // Tapping a logged food opens the dialog in modify mode, with its saved count and a delete
        // button.
        row(foods, 0).performClick();
        FoodDialog dialog = dialog();
        assertEquals("100", dialog.getCountInput().getText().toString());
        assertEquals(ui(R.string.text_dialog_modify), dialog.getConfirmButton().getText().toString());
        assertEquals(View.VISIBLE, dialog.getDeleteButton().getVisibility());
        dialog.getCountInput().setText("200");
        // 200 g of rice is 2 x 116 = 232.0 kcal.
        assertEquals(ui(R.string.food_double_calories, 232.0), dialog.getCaloriesView().getText().toString());
        dialog.getConfirmButton().performClick();
        TestBackend.await(() -> !dialog.isShowing());
        assertEquals(ui(R.string.success_modify_diet), toast());
        assertEquals("200g", text(row(foods, 0), R.id.tv_breakfast_item_value));
        // Lunch is now 232 + 108 = 340 kcal, and 1927 - 340 = 1587 remains.
        assertEquals(ui(R.string.food_calories, 340), text(lunch, R.id.tv_breakfast_calories));
        assertEquals(ui(R.string.intake_calories, 340), text(screen, R.id.tv_calories_income_intake));
        assertEquals(ui(R.string.food_calories, 1587), text(screen, R.id.tv_calories_income_can_intake));

        // The second row is the apple. Deleting it leaves only the rice, at 232 kcal, and 1927 -
        // 232 = 1695.
        row(foods, 1).performClick();
        FoodDialog second = dialog();
        second.getDeleteButton().performClick();
        TestBackend.await(() -> !second.isShowing());
        assertEquals(ui(R.string.success_delete_diet_item), toast());
        // One row is left in the lunch list after the delete.
        assertEquals(1, foods.getAdapter().getCount());
        assertEquals(ui(R.string.food_calories, 232), text(lunch, R.id.tv_breakfast_calories));
        assertEquals(ui(R.string.intake_calories, 232), text(screen, R.id.tv_calories_income_intake));
        assertEquals(ui(R.string.food_calories, 1695), text(screen, R.id.tv_calories_income_can_intake));
    }

    @Test
    public void mealPhotoIsPickedCroppedUploadedShownAndDeleted() throws Exception {
        CaloriesActivity screen = openCalories(true);
        // Section 2 is the snack section, which the server records as meal type 4.
        ViewGroup snack = section(screen, R.id.calories_income_detail_item_area, 2);
        snack.findViewById(R.id.iv_take_photo_icon).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Answers the picker with the JPEG's file URI, after which the screen starts the cropper
        // with it.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        // The cropper is really started from the screen's intent. It finishes with RESULT_OK, and
        // its result intent is handed back to the calories screen.
        Activity cropper = start(CropImageActivity.class, crop);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The progress bar is shown while the photo uploads and hidden when the upload is done.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pb_income).getVisibility());
        TestBackend.await(() -> screen.findViewById(R.id.pb_income).getVisibility() == View.GONE);
        assertEquals(ui(R.string.success_uploading_photo), toast());
        ListView photos = list(snack, R.id.lv_breakfast_food_photo);
        assertEquals(1, photos.getAdapter().getCount());
        // The divider line3 is shown only while the section has a photo.
        assertEquals(View.VISIBLE, snack.findViewById(R.id.line3).getVisibility());
        // The first and only diet row on the server, created by the photo upload.
        JSONObject meal = server.table("diets").getJSONObject(0);
        assertEquals(4, meal.getInt("tid"));
        assertEquals(1, meal.getJSONArray("photos").length());

        // The photo still shows after a reload, so it is read back from the server and not only
        // from the screen's own state.
        returnToCalories();
        assertEquals(View.VISIBLE, snack.findViewById(R.id.line3).getVisibility());
        row(photos, 0).performClick();
        DietPhotoDetail detail = start(DietPhotoDetail.class, shadowOf(screen).getNextStartedActivity());
        // On a meal opened from the calories screen, the photo detail offers a delete button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_photo_detail_delete).getVisibility());
        detail.findViewById(R.id.btn_photo_detail_delete).performClick();
        Intent ask = shadowOf(detail).getNextStartedActivity();
        ConfirmPhotoActivity confirm = start(ConfirmPhotoActivity.class, ask);
        assertEquals(ui(R.string.is_confirm_delete_photo), text(confirm, R.id.confirm_notification));
        confirm.findViewById(R.id.btn_confirm).performClick();
        TestBackend.await(confirm::isFinishing);
        // Confirming finishes with result code 101, and the server row read earlier now has no
        // photos.
        assertEquals(101, shadowOf(confirm).getResultCode());
        assertEquals(0, meal.getJSONArray("photos").length());
        // Handing code 101 back to the detail screen makes it finish as well.
        shadowOf(detail).receiveResult(ask, 101, null);
        assertTrue(detail.isFinishing());
        returnToCalories();
        // After another reload the photo list is empty and the divider is hidden.
        assertEquals(0, photos.getAdapter().getCount());
        assertEquals(View.GONE, snack.findViewById(R.id.line3).getVisibility());
    }

    @Test
    public void foodRecordShowsAWeekOfMealsReadOnlyAndGoesBackTenWeeks() throws Exception {
        long weekStart = CommonUtils.getWeekStartMillis();
        // Two eggs at breakfast today: 2 x 72 = 144 kcal.
        food(1, today, 24, 2);                 // today's breakfast: two eggs
        // The day before this week's start falls in last week, so this dinner shows only after one
        // step back.
        food(3, weekStart - DAY, 1, 150);      // last week's last day: 150 g rice at dinner
        answer(PhotoDeleteCallback.class, cb -> {
            try {
                // ImageIO can throw checked exceptions, which the Consumer passed to answer cannot
                // declare, so they are rethrown unchecked.
                DietUploader.getInstance().uploadPhoto(1, 1, today, jpeg(), context, cb);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        FoodRecordActivity record = start(FoodRecordActivity.class, new Intent(context, FoodRecordActivity.class));
        ViewGroup breakfast = section(record, R.id.food_record_detail_item_area, 0);
        ListView foods = list(breakfast, R.id.lv_breakfast_food);
        assertEquals("鸡蛋", text(row(foods, 0), R.id.tv_breakfast_item_name));
        assertEquals("2个", text(row(foods, 0), R.id.tv_breakfast_item_value));
        // The food record is read-only: rows have no arrow, and the photo detail opened from it
        // has no delete button.
        assertEquals(View.GONE, row(foods, 0).findViewById(R.id.iv_arrow_right).getVisibility());
        assertEquals(ui(R.string.food_calories, 144), text(breakfast, R.id.tv_breakfast_calories));
        row(list(breakfast, R.id.lv_breakfast_food_photo), 0).performClick();
        DietPhotoDetail detail = start(DietPhotoDetail.class, shadowOf(record).getNextStartedActivity());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_photo_detail_delete).getVisibility());

        record.findViewById(R.id.rl_left_food_record_date).performClick();
        ViewGroup dinner = section(record, R.id.food_record_detail_item_area, 3);
        assertEquals("150g", text(row(list(dinner, R.id.lv_breakfast_food), 0), R.id.tv_breakfast_item_value));
        // The breakfast list held from this week is empty once the record shows last week.
        assertEquals(0, foods.getAdapter().getCount());
        // Ten more taps make eleven steps back, yet the first calendar day is ten weeks before
        // this week, because the record stops at that limit.
        for (int i = 0; i < 10; i++) {
            record.findViewById(R.id.rl_left_food_record_date).performClick();
        }
        GridView days = (GridView) record.findViewById(R.id.gv_food_record_calendar);
        assertEquals(CommonUtils.formatDay(weekStart - 10 * 7 * DAY), text(row(days, 0), R.id.tv_my_coach_date));
        // Ten steps forward from the limit come back to this week, and today's breakfast is shown
        // again.
        for (int i = 0; i < 10; i++) {
            record.findViewById(R.id.rl_right_food_record_date).performClick();
        }
        assertEquals(CommonUtils.formatDay(weekStart), text(row(days, 0), R.id.tv_my_coach_date));
        assertEquals("2个", text(row(foods, 0), R.id.tv_breakfast_item_value));
    }

    @Test
    public void consumptionTabShowsStepsTodaysPlanAndWorkouts() throws Exception {
        bmrStepsAndRun();
        // A plan row for this week at gym 1.
        JSONObject plan = new JSONObject().put("id", 9).put("uid", 1).put("gid", 1)
                .put("timestamp", CommonUtils.getWeekStartMillis() / 1000).put("focus", "Legs");
        // Every day's slot holds the same entry, so the screen shows it whichever weekday the test
        // runs on.
        for (int i = 0; i < 7; i++) {
            plan.put("item" + i, "Squat 5x5");
        }
        server.table("workout_plans").put(plan);
        CaloriesActivity screen = openCalories(false);
        // The day's burn is 300 kcal for the run plus 127 kcal of stepping.
        assertEquals(ui(R.string.food_kc, 427), text(screen, R.id.calories_workout_summary_number));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_consume_step_area).getVisibility());
        assertEquals(ui(R.string.minutes, 30), text(screen, R.id.tv_consume_step_count));
        assertEquals(ui(R.string.food_calories, 127), text(screen, R.id.tv_consume_step_calories));
        // The plan is loaded asynchronously after the tab opens, so its title is awaited before it
        // is checked.
        TestBackend.await(() -> text(screen, R.id.tv_workout_plan_content_title).equals("Squat 5x5"));
        assertEquals(ui(R.string.text_scheme_planning), text(screen, R.id.tv_workout_plan_content_state));
        ListView workouts = list(screen, R.id.finish_workout_lv);
        View run = row(workouts, 0);
        assertEquals("跑步", text(run, R.id.tv_consume_workout_name));
        assertEquals("30分钟", text(run, R.id.tv_consume_workout_count));
        assertEquals(ui(R.string.food_kc, 300), text(run, R.id.tv_consume_workout_calories));
        screen.findViewById(R.id.calories_consume_add_workout).performClick();
        assertEquals(AddWorkoutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        run.performClick();
        Intent modify = shadowOf(screen).getNextStartedActivity();
        // Tapping a logged workout opens the add-workout screen in mode 2 with the item itself in
        // the intent, unlike the add button, which opens it with no extras.
        assertEquals(2, modify.getIntExtra("start_add_workout_activity", 0));
        assertNotNull(modify.getSerializableExtra("modify_workout_item"));
    }

    @Test
    public void addWorkoutPicksTypeSportAndDoseAndTheTabShowsIt() throws Exception {
        CaloriesActivity screen = openCalories(false);
        screen.findViewById(R.id.calories_consume_add_workout).performClick();
        AddWorkoutActivity add = start(AddWorkoutActivity.class, shadowOf(screen).getNextStartedActivity());
        // Type position 1 and then exercise position 1, an exercise measured in kilograms, reps
        // and sets, so all three dose fields are shown.
        pick(add, R.id.rl_workout_type, R.id.lv_workout_type, 1);       // 力量训练
        assertEquals("力量训练", text(add, R.id.tv_workout_type));
        pick(add, R.id.rl_workout_name, R.id.lv_workout_name, 1);       // 卧推, kg x reps x sets
        assertEquals("卧推", text(add, R.id.tv_workout_name));
        for (int id : new int[]{R.id.rl_workout_gui_ge, R.id.rl_workout_ci_zu, R.id.rl_workout_zu}) {
            assertEquals(View.VISIBLE, add.findViewById(id).getVisibility());
        }
        fill(add, "60", "10", "3");
        add.findViewById(R.id.add_workout_button).performClick();
        // The add screen finishes only after the save has completed, so the wait covers the server
        // reply as well.
        TestBackend.await(add::isFinishing);
        assertEquals(ui(R.string.add_workout_success), toast());
        // A reload is needed before the new workout shows in the list and in the day's burn.
        returnToCalories();
        View row = row(list(screen, R.id.finish_workout_lv), 0);
        assertEquals("卧推", text(row, R.id.tv_consume_workout_name));
        assertEquals("60公斤*10次/组*3组", text(row, R.id.tv_consume_workout_count));
        assertEquals(ui(R.string.food_kc, 90), text(row, R.id.tv_consume_workout_calories));   // 300 / 100 * 10 * 3
        assertEquals(ui(R.string.food_kc, 90), text(screen, R.id.calories_workout_summary_number));
    }

    @Test
    public void aWorkoutIsChangedThenDeletedFromItsRow() throws Exception {
        // 20 reps in 3 sets is 60 reps for 30 kcal.
        workout(30001, "20*3");   // push-ups: 20 reps in 3 sets, 30 kcal
        CaloriesActivity screen = openCalories(false);
        ListView workouts = list(screen, R.id.finish_workout_lv);
        row(workouts, 0).performClick();
        AddWorkoutActivity change = start(AddWorkoutActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(ui(R.string.confirm_modify_workout), text(change, R.id.add_workout_button));
        assertEquals(View.VISIBLE, change.findViewById(R.id.delete_workout_button).getVisibility());
        // In modify mode the type cannot be changed, the delete button is shown, and for this
        // exercise only the reps and sets fields are shown.
        assertEquals(View.GONE, change.findViewById(R.id.rl_workout_gui_ge).getVisibility());
        assertEquals("20", text(change, R.id.et_ci_zu));
        assertEquals("3", text(change, R.id.et_zu));
        assertFalse(change.findViewById(R.id.rl_workout_type).isEnabled());
        ((EditText) change.findViewById(R.id.et_ci_zu)).setText("30");
        change.findViewById(R.id.add_workout_button).performClick();
        TestBackend.await(change::isFinishing);
        assertEquals(ui(R.string.update_workout_success), toast());
        returnToCalories();
        assertEquals("30次/组*3组", text(row(workouts, 0), R.id.tv_consume_workout_count));
        // 30 reps x 3 sets = 90 reps, and at 30 kcal per 60 reps that is 45 kcal.
        assertEquals(ui(R.string.food_kc, 45), text(row(workouts, 0), R.id.tv_consume_workout_calories));

        View shown = row(workouts, 0);
        shown.performClick();
        AddWorkoutActivity delete = start(AddWorkoutActivity.class, shadowOf(screen).getNextStartedActivity());
        delete.findViewById(R.id.delete_workout_button).performClick();
        TestBackend.await(delete::isFinishing);
        assertEquals(ui(R.string.delete_workout_success), toast());
        returnToCalories();
        // Deleting leaves the day's workout row on the server with an empty item list.
        assertEquals(0, server.table("workouts").getJSONObject(0).getJSONArray("items").length());
        // Passing the old row as the recycled view gets the list's placeholder row, which names no
        // workout and leaves count and calories blank.
        View empty = workouts.getAdapter().getView(0, shown, workouts);
        assertEquals(ui(R.string.no_workout_item), text(empty, R.id.tv_consume_workout_name));
        assertEquals("", text(empty, R.id.tv_consume_workout_count));
        assertEquals("", text(empty, R.id.tv_consume_workout_calories));
        assertEquals(ui(R.string.food_kc, 0), text(screen, R.id.calories_workout_summary_number));
    }

    private static void pick(Activity screen, int dropDown, int listId, int position) {
        // Opens the dropdown, which must show its list, then picks by position, passing the
        // position as the id too, and checks that the list closes.
        screen.findViewById(dropDown).performClick();
        ListView list = list(screen, listId);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(row(list, position), position, position);
        assertEquals(View.GONE, list.getVisibility());
    }

    private static void fill(Activity screen, String spec, String reps, String sets) {
        ((EditText) screen.findViewById(R.id.et_gui_ge)).setText(spec);
        ((EditText) screen.findViewById(R.id.et_ci_zu)).setText(reps);
        ((EditText) screen.findViewById(R.id.et_zu)).setText(sets);
    }

    // ---- the rules the screens keep ----

    @Test
    public void emptyCountsAndMissingDosesAreRefusedAndNothingIsSent() throws Exception {
        food(1, today, 1, 100);
        CaloriesActivity screen = openCalories(true);
        ViewGroup breakfast = section(screen, R.id.calories_income_detail_item_area, 0);
        breakfast.findViewById(R.id.rl_food_item_detail).performClick();
        row(list(breakfast, R.id.lv_breakfast_food), 0).performClick();
        FoodDialog dialog = dialog();
        dialog.getCountInput().setText("");
        // An empty count shows 0.0 kcal while editing.
        assertEquals(ui(R.string.food_double_calories, 0.0), dialog.getCaloriesView().getText().toString());
        dialog.getConfirmButton().performClick();
        assertEquals(ui(R.string.please_input_count), toast());
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog without sending anything.
        dialog.getCancelButton().performClick();
        assertFalse(dialog.isShowing());

        // Each case gives the type position to pick (empty for none), then the spec, reps and sets
        // to fill, and then the toast expected for the missing value.
        String[][] cases = {{"", "", "10", "3", ui(R.string.show_guige_kg)},   // no pick: the default 硬拉
                {"0", "", "", "", ui(R.string.show_guige)},                     // 有氧运动: 跑步, minutes
                {"1", "60", "", "3", ui(R.string.show_cizu)},                   // 力量训练, then 卧推
                {"2", "", "20", "", ui(R.string.show_zu)}};                     // 徒手训练: 标准俯卧撑
        for (String[] c : cases) {
            // Each case opens a new add-workout screen, so no choice or entry carries over from
            // the one before.
            AddWorkoutActivity add = start(AddWorkoutActivity.class, new Intent(context, AddWorkoutActivity.class));
            if (!c[0].isEmpty()) {
                pick(add, R.id.rl_workout_type, R.id.lv_workout_type, Integer.parseInt(c[0]));
            }
            // Picking the strength type also picks its second exercise, as in the add test above.
            if (c[0].equals("1")) {
                pick(add, R.id.rl_workout_name, R.id.lv_workout_name, 1);
            }
            fill(add, c[1], c[2], c[3]);
            add.findViewById(R.id.add_workout_button).performClick();
            assertEquals(c[4], toast());
            // A refused entry keeps the screen open.
            assertFalse(add.isFinishing());
        }
        JSONArray meal = server.table("diets").getJSONObject(0).getJSONArray("foods");
        // The breakfast rice is still 100 on the server, and no workout row was created by any of
        // the refused cases.
        assertEquals(100, meal.getJSONObject(0).getInt("count"));
        assertEquals(0, server.table("workouts").length());
    }
}
