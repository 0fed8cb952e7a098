/*
 * Shows today's calorie balance for the logged-in user and lets them manage the foods and photos
 * of four meals. onCreateView binds the views and builds four sections from one shared layout. It
 * then loads each meal's day record into a field and computes intake, base, sport and remaining
 * calories. The adapters, the edit dialog and the upload and delete callbacks all read and replace
 * the same four meal fields. After each change they re-run the refresh methods that redraw the
 * totals. Adding a photo is a chain: pickPhoto records the meal, onActivityResult runs the chooser
 * and then a square crop, and uploadPhoto scales the image and sends it.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.DietCallback;
import com.taltalia.data.DietUploader;
import com.taltalia.data.ExerciseItem;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.LoginManager;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.PhotoDeleteCallback;
import com.taltalia.data.SelfRank;
import com.taltalia.data.UserProfile;
import com.taltalia.data.Workout;
import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.data.catalog.WorkoutInfo;
import com.taltalia.everyday.components.FoodDialog;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Meal types are coded as 1 breakfast, 2 lunch, 3 dinner and 4 snack in the adapters, loadDiets,
 * setDietByType and the upload and delete calls. Each meal's section, adapters and lists are
 * created by its init method before any refresh method touches them.
 */
public class CaloriesIncomeFragment extends Fragment {

    /**
     * Sum of the calories of today's logged workout items, rebuilt from zero on every
     * updateSportConsume call.
     */
    private int sportCalories;
    private int baseCalories;
    private int intakeCalories; //摄入
    /**
     * Derived value, recomputed by refreshCanEat as base plus sport plus exercise minus intake.
     */
    private int canEatCalories;
    /**
     * Calories derived from today's SelfRank minutes. It keeps its previous value when no SelfRank
     * exists for today.
     */
    private int exerciseCalories;

    private ViewGroup rootView;
    private ScrollView scrollView;
    private LinearLayout sectionContainer;
    private RelativeLayout caloriesArea;

    private RelativeLayout loadingView;

    /**
     * Fetched once in onCreateView. Every upload, update and delete call uses its id.
     */
    private UserProfile userInfo;
    /**
     * Each meal field holds today's record for one meal type or null when none exists. loadDiets
     * replaces all four, while the callbacks replace one at a time from server results.
     */
    private com.taltalia.data.DayRecord breakfastDiet;
    private com.taltalia.data.DayRecord lunchDiet;
    private com.taltalia.data.DayRecord snackDiet;
    private com.taltalia.data.DayRecord dinnerDiet;

    /**
     * Meal type chosen by pickPhoto. It must survive the chooser and crop round trips because
     * uploadPhoto reads it only when the crop result arrives.
     */
    private int pendingPhotoType;
    /**
     * Expanded flags indexed 0 breakfast, 1 lunch, 2 snack, 3 dinner, which is not the meal-type
     * order. The header click handlers write them and refreshAdapters reads them.
     */
    private boolean sectionExpanded[] = {false, false, false, false};

    private TextView canEatText;
    private TextView intakeText;
    private TextView baseConsumeText;
    private TextView sportConsumeText;
    private TextView breakfastCaloriesText;
    private TextView lunchCaloriesText;
    private TextView snackCaloriesText;
    private TextView dinnerCaloriesText;

    /**
     * The dialog currently open for editing a food row. The confirm, delete and update callbacks
     * and AmountTextWatcher all refer to this field rather than to a captured local.
     */
    private FoodDialog editDialog;

    /**
     * The order matters. Intake must be summed first. Exercise calories must exist before
     * updateSportConsume displays sport plus exercise. refreshCanEat comes last because it
     * combines all four values.
     */
    private void refreshCalories() {
        int userId = userInfo.getId();
        Context context = getContext();
        refreshIntake();
        updateBaseConsume(userId, context);
        refreshExerciseCalories();
        updateSportConsume(context);
        refreshCanEat();
    }

    /**
     * Stores the meal so the later crop result knows where the photo belongs. The chooser is given
     * an empty title and is answered in onActivityResult under PICK_IMAGE_CHOOSER_REQUEST_CODE.
     */
    private void pickPhoto(int mealType) {
        pendingPhotoType = mealType;
        startActivityForResult(
                Intent.createChooser(
                        CropImage.getPickImageChooserIntent(getContext()),
                        ""),
                CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Replaces the amount of one food in one meal by sending a record that holds only that entry,
     * dated at the start of today. The server's returned record becomes the meal's new state.
     */
    private void updateFoodItem(int foodId, int mealType, FoodDialog dialog, int count) {
        ArrayList<com.taltalia.data.DietFoodEntry> newEntry = new ArrayList<>();
        newEntry.add(new com.taltalia.data.DietFoodEntry(foodId, count));
        // The record carries just the edited food with its new count, for example fid 12 with
        // count 200.
        com.taltalia.data.DayRecord originDiet = new com.taltalia.data.DayRecord(userInfo.getId(), mealType, CommonUtils.getTodayStartMillis(), newEntry);
        DietUploader.getInstance().updateDiet(originDiet, getContext(), new DietCallback() {
            @Override
            public void onFailure(ApiError apiError) {
                CommonUtils.showToast(getContext(), R.string.fail_modify_diet);
                hideKeyboard();
                dialog.dismiss();
            }

            @Override
            public void onSuccess(com.taltalia.data.DayRecord record, int count) {
                CommonUtils.showToast(getContext(), R.string.success_modify_diet);
                hideKeyboard();
                dialog.dismiss();
                ArrayList<com.taltalia.data.DayRecord> newRecord = new ArrayList<>();
                newRecord.add(record);
                setDietByType(newRecord, mealType);
            }
        });
    }

    /**
     * Uses the bmr value of the last stored measure record when one exists. Otherwise it estimates
     * a value from the user's height, age and gender.
     */
    private void updateBaseConsume(int userId, Context context) {
        ArrayList<MeasureRecord> measureRecords = MeasureUploader.getInstance().getRecords(userId, context);
        // When there are no records, baseCalories keeps whatever value an earlier call left. The
        // estimate below runs only while that value is still 0, or when the latest bmr itself is
        // 0.
        if (measureRecords != null && measureRecords.size() > 0) {
            baseCalories = measureRecords.get(measureRecords.size() - 1)
                    .getValue("bmr");
        }

        // estimate from height and age when no measured value is available
        if (baseCalories == 0) {
            int height = LoginManager.getInstance().getUser(context).getHeight();
            int age = LoginManager.getInstance().getUser(context).getAge();
            //男性
            if (LoginManager.getInstance().getUser(context).getGender() == 1) {
                // Worked example for gender 1, height 170 and age 30: 931.6 + 850 - 204 + 66 =
                // 1643.6, which the cast truncates to 1643. Every other gender value takes the
                // second formula.
                baseCalories = (int) (13.7 * 68 + 5.0 * height - age * 6.8 + 66.0);
            } else {
                baseCalories = (int) (9.6 * 48 + 1.8 * height - age * 4.7 + 655.0);
            }
        }

        // The resource string is a format pattern, and the number is passed as a string argument.
        baseConsumeText.setText(String.format(getResources().getString(R.string.base_consume_calories), Integer.toString(baseCalories)));
    }

    /**
     * Walks every item of every workout ActivityHelper returns for today. It adds each item's
     * calorie text, built from the catalog entry for its tid, and shows the sum plus
     * exerciseCalories.
     */
    private void updateSportConsume(Context context) {
        ActivityHelper activityHelper = ActivityHelper.getInstance(context, null);
        // Reset here so repeated calls from onCreateView and onResume do not accumulate.
        sportCalories = 0;
        ArrayList<Workout> workouts = activityHelper.getWorkouts(context);
        // With no workouts, the label still shows exerciseCalories alone, so the figure is never
        // left stale.
        if (workouts == null || workouts.size() == 0) {
            sportConsumeText.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer.toString(sportCalories + exerciseCalories)));
            return;
        }
        for (Workout workout :
                workouts) {
            if (workout != null) {
                for (ExerciseItem item :
                        workout.getItems()) {
                    // The catalog lookup by tid supplies the name, unit and per-entry calories
                    // used to build the row object.
                    WorkoutInfo workoutInfo = FoodSearcher.getInstance().getWorkoutInfo(item.getTid(), getContext());

                    CalorieConsumeFragment.WorkoutItem sportItem = new CalorieConsumeFragment.WorkoutItem(
                            workoutInfo.getName(),
                            workoutInfo.getUnit(),
                            item.getCount(),
                            Integer.toString(workoutInfo.getCalories()),
                            item.getTid(),
                            item.getId()
                    );
                    // The calorie string is an integer made by Integer.toString above, so parseInt
                    // reads back the same number.
                    sportCalories += Integer.parseInt(sportItem.getCaloriesText());
                }
            }
        }

        // The displayed sport figure includes exerciseCalories, and refreshCanEat adds both as
        // well.
        sportConsumeText.setText(String.format(getResources().getString(R.string.sport_consume_calories), Integer.toString(sportCalories + exerciseCalories)));
    }

    /**
     * Overwrites the image at the given Uri's file path with a square JPEG at quality 90, scaled
     * to 360 dp per side in pixels. The Uri's path must name a writable file. On IOException the
     * stack trace is printed and the file is left as it was.
     */
    private void saveScaledPhoto(Uri filePath) {
        FileOutputStream fos = null;
        try {
            Bitmap bm = null;
            Context context = getContext();
            Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), filePath);
            // Width and height get the same target, so only a square crop, as onActivityResult
            // enforces, scales without stretching.
            float targetSideDp = 360;
            float targetSidePx = CommonUtils.dipToPixels(targetSideDp, context);

            int targetWidth = (int)targetSidePx;
            int targetHeight = (int)targetSidePx;

            bm = Bitmap.createScaledBitmap(imageBitmap, targetWidth, targetHeight, false);
            // Writes to the path string rather than through the content resolver, so this works
            // only for file-path Uris such as the crop output.
            fos = new FileOutputStream(filePath.getPath());
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scrolls so an expanded section's bottom plus a 75 dp margin is on screen. The work is posted
     * to the ScrollView so the new visibility has been laid out before getBottom is read.
     */
    private void scrollToView(final View view) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                float buttonOffset = CommonUtils.dipToPixels(75, getContext());
                // Worked example, with the 75 dp offset at 200 px: a section bottom of 900 and a
                // calories area bottom of 600 give 1700. With a ScrollView height of 1500, the
                // offset is 200.
                int viewHeight = (int) (view.getBottom() + caloriesArea.getBottom() + buttonOffset);
                int scrollOffset = viewHeight - scrollView.getHeight();
                // The view scrolls only when that bottom passes the screen height. Otherwise the
                // position is left alone.
                if (viewHeight > CommonUtils.getScreenHeight(getContext())) {
                    scrollView.scrollTo(0, scrollOffset);
                }
            }
        });
    }

    /**
     * Stores element 0 of a server result as the meal of the given type and redraws everything
     * that depends on the meals. An empty list throws IndexOutOfBoundsException from get(0). An
     * unknown type changes no field but still runs every refresh.
     */
    private void setDietByType(ArrayList<com.taltalia.data.DayRecord> diets, int type) {
        switch (type) {
            case 1:
                breakfastDiet = diets.get(0);
                break;
            case 2:
                lunchDiet = diets.get(0);
                break;
            case 3:
                dinnerDiet = diets.get(0);
                break;
            case 4:
                snackDiet = diets.get(0);
                break;
            default:
                break;
        }
        // Totals are recomputed before the adapters so intake and remaining calories match the
        // lists being redrawn.
        refreshIntake();
        refreshCanEat();
        refreshAdapters();
        refreshBreakfastTotal();
        refreshLunchTotal();
        refreshSnackTotal();
        refreshDinnerTotal();
    }

    private LinearLayout breakfastSection;
    private LinearLayout lunchSection;
    private LinearLayout dinnerSection;
    private LinearLayout snackSection;

    private RelativeLayout breakfastTotal;
    private ListView breakfastFoodList;
    private ListView breakfastPhotoList;
    private FoodAdapter breakfastFoodAdapter;
    private PhotoAdapter breakfastPhotoAdapter;


    /**
     * Sections are added to sectionContainer in this order, so the screen shows breakfast, lunch,
     * snack, then dinner.
     */
    private void initSections() {
        initBreakfast();
        initLunch();
        initSnack();
        initDinner();

    }

    /**
     * Opens AddFoodActivity for the meal type through the "type" extra. The new food shows up
     * because onResume reloads the diets when this fragment resumes.
     */
    private void openAddFood(int mealType) {
        Intent intent = new Intent(getContext(), AddFoodActivity.class);
        intent.putExtra("type", mealType);
        startActivity(intent);
    }

    /**
     * Scales the cropped file in place and then uploads it for pendingPhotoType, dated at the
     * start of today. The loading view covers the screen until either callback hides it.
     */
    private void uploadPhoto(Uri croppedPhoto) {
        // Runs before the File is built so the uploaded bytes are the scaled JPEG. If scaling
        // fails, the unscaled crop is uploaded.
        saveScaledPhoto(croppedPhoto);
        File file = new File(croppedPhoto.getPath());
        int userId = userInfo.getId();
        loadingView.setVisibility(View.VISIBLE);
        DietUploader.getInstance().uploadPhoto(userId, pendingPhotoType, CommonUtils.getTodayStartMillis(), file, getContext(), new PhotoDeleteCallback() {
            @Override
            public void onFailure(ApiError apiError) {
                CommonUtils.showToast(getContext(), R.string.fail_uploading_photo);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(final ArrayList<com.taltalia.data.DayRecord> diets) {
                // Uses pendingPhotoType as it is when the callback runs, so the photo goes to the
                // meal chosen in pickPhoto.
                switch (pendingPhotoType) {
                    case 1:
                        breakfastDiet = diets.get(0);
                        break;
                    case 2:
                        lunchDiet = diets.get(0);
                        break;
                    case 3:
                        dinnerDiet = diets.get(0);
                        break;
                    case 4:
                        snackDiet = diets.get(0);
                        break;
                    default:
                        break;
                }
                // Only the lists are redrawn here. The calorie totals are not recomputed until the
                // next setDietByType, refreshCalories or onResume call.
                refreshAdapters();
                CommonUtils.showToast(getContext(), R.string.success_uploading_photo);
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads today's record for each meal through DietUploader. Any of them may be null, and every
     * reader checks for that.
     */
    private void loadDiets() {
        int userId = userInfo.getId();
        breakfastDiet = DietUploader.getInstance().getDayRecord(userId, 1, CommonUtils.getTodayStartMillis(), getContext());
        lunchDiet = DietUploader.getInstance().getDayRecord(userId, 2, CommonUtils.getTodayStartMillis(), getContext());
        // Snack is type 4 and dinner type 3, which matches the FoodAdapter and PhotoAdapter
        // switches.
        snackDiet = DietUploader.getInstance().getDayRecord(userId, 4, CommonUtils.getTodayStartMillis(), getContext());
        dinnerDiet = DietUploader.getInstance().getDayRecord(userId, 3, CommonUtils.getTodayStartMillis(), getContext());
    }

    /**
     * Shows or hides the breakfast body. The divider lines line2 and line3 appear only when the
     * meal has foods or photos, respectively. The list heights are reset and the section is
     * scrolled into view.
     */
    private void toggleBreakfast(int visible) {
        breakfastSection.findViewById(R.id.line1).setVisibility(visible);
        // Hidden first, then shown only if foods exist, so an empty meal never shows a stray
        // divider even when visible is VISIBLE.
        breakfastSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (breakfastDiet != null && breakfastDiet.getFoods().size() > 0) {
            breakfastSection.findViewById(R.id.line2).setVisibility(visible);
        }
        refreshBreakfastTotal();
        breakfastSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (breakfastDiet != null && breakfastDiet.getPhotos().size() > 0) {
            breakfastSection.findViewById(R.id.line3).setVisibility(visible);
        }
        // The total and both lists follow visible directly, even when they are empty.
        breakfastTotal.setVisibility(visible);
        breakfastFoodList.setVisibility(visible);
        // Runs after the visibility change so the height is computed for the list as it now
        // appears.
        CommonUtils.setListViewHeightByChildren(breakfastFoodList);
        breakfastPhotoList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(breakfastPhotoList);
        // Also runs when collapsing, but scrollToView scrolls only if the section bottom falls
        // below the screen height.
        scrollToView(breakfastSection);

    }

    /**
     * Inflates the shared food section layout and keeps its views in the breakfast fields. It then
     * attaches meal-type-1 adapters, adds the section to the container and wires three clicks. The
     * clicks are the header toggle, the photo icon and the add icon.
     */
    private void initBreakfast() {

        breakfastSection = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        breakfastTotal = (RelativeLayout)breakfastSection.findViewById(R.id.rl_breakfast_total);
        breakfastCaloriesText = (TextView)breakfastSection.findViewById(R.id.tv_breakfast_calories);
        breakfastFoodList = (ListView)breakfastSection.findViewById(R.id.lv_breakfast_food);
        breakfastPhotoList = (ListView)breakfastSection.findViewById(R.id.lv_breakfast_food_photo);

        breakfastFoodAdapter = new FoodAdapter(1);
        breakfastFoodList.setAdapter(breakfastFoodAdapter);
        // The adapter copies the breakfast photos when it is built, which is before loadDiets runs
        // in onCreateView. They are refreshed only when notifyDataSetChanged calls setMealType
        // again.
        breakfastPhotoAdapter = new PhotoAdapter(1);
        breakfastPhotoAdapter.setMealType(1);
        breakfastPhotoList.setAdapter(breakfastPhotoAdapter);

        // Added before the listeners are wired, and before lunch, snack and dinner, which fixes
        // the on-screen order.
        sectionContainer.addView(breakfastSection);

        // The header's selected state serves as its expanded flag. Each click flips it, toggles
        // the body and mirrors the result into sectionExpanded[0] for refreshAdapters.
        breakfastSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    toggleBreakfast(View.VISIBLE);
                    v.setSelected(true);
                    sectionExpanded[0] = true;
                } else {
                    toggleBreakfast(View.GONE);
                    v.setSelected(false);
                    sectionExpanded[0] = false;
                }
            }
        });

        // Forces the section open, marking the header selected so the next header click collapses
        // it, then starts the photo chooser for meal 1.
        breakfastSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                breakfastSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleBreakfast(View.VISIBLE);
                sectionExpanded[0] = true;
                pickPhoto(1);
            }
        });

        // Expands the section the same way as the photo icon, then opens the add-food screen for
        // meal 1.
        breakfastSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                breakfastSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleBreakfast(View.VISIBLE);
                sectionExpanded[0] = true;
                openAddFood(1);
            }
        });

    }

    /**
     * Lunch version of toggleBreakfast, using the same ids from the shared layout and lunchDiet
     * for the divider checks.
     */
    private void toggleLunch(int visible) {
        lunchSection.findViewById(R.id.line1).setVisibility(visible);
        lunchSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (lunchDiet != null && lunchDiet.getFoods().size() > 0) {
            lunchSection.findViewById(R.id.line2).setVisibility(visible);
        }
        refreshLunchTotal();
        lunchSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (lunchDiet != null && lunchDiet.getPhotos().size() > 0) {
            lunchSection.findViewById(R.id.line3).setVisibility(visible);
        }
        lunchTotal.setVisibility(visible);
        lunchFoodList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(lunchFoodList);

        lunchPhotoList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(lunchPhotoList);
        scrollToView(lunchSection);
    }

    private RelativeLayout lunchTotal;
    private ListView lunchFoodList;
    private ListView lunchPhotoList;
    private FoodAdapter lunchFoodAdapter;
    private PhotoAdapter lunchPhotoAdapter;

    private void initLunch() {

        // The same layout as breakfast, so the views keep their breakfast-named ids. The icon,
        // title, title colour and total label are then replaced with the lunch ones.
        lunchSection = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        ((ImageView)lunchSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_lunch);
        ((TextView)lunchSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.lunch_intake);
        ((TextView)lunchSection.findViewById(R.id.tv_breakfast_name)).setTextColor(CommonUtils.getColor(R.color.main_color_yellow, getContext()));
        ((TextView)lunchSection.findViewById(R.id.tv_breakfast)).setText(R.string.lunch_total);
        lunchTotal = (RelativeLayout)lunchSection.findViewById(R.id.rl_breakfast_total);
        lunchCaloriesText = (TextView)lunchSection.findViewById(R.id.tv_breakfast_calories);
        lunchFoodList = (ListView)lunchSection.findViewById(R.id.lv_breakfast_food);
        lunchPhotoList = (ListView)lunchSection.findViewById(R.id.lv_breakfast_food_photo);

        lunchFoodAdapter = new FoodAdapter(2);
        lunchFoodList.setAdapter(lunchFoodAdapter);
        lunchPhotoAdapter = new PhotoAdapter(2);
        lunchPhotoList.setAdapter(lunchPhotoAdapter);

        sectionContainer.addView(lunchSection);

        // Keeps sectionExpanded[1] in step with the header's selected state.
        lunchSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    toggleLunch(View.VISIBLE);
                    v.setSelected(true);
                    sectionExpanded[1] = true;
                } else {
                    toggleLunch(View.GONE);
                    v.setSelected(false);
                    sectionExpanded[1] = false;
                }
            }
        });

        lunchSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lunchSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleLunch(View.VISIBLE);
                sectionExpanded[1] = true;
                pickPhoto(2);
            }
        });

        lunchSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lunchSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleLunch(View.VISIBLE);
                sectionExpanded[1] = true;
                openAddFood(2);
            }
        });

    }

    /**
     * Snack version of toggleBreakfast, using snackDiet for the divider checks.
     */
    private void toggleSnack(int visible) {
        snackSection.findViewById(R.id.line1).setVisibility(visible);
        snackSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (snackDiet != null && snackDiet.getFoods().size() > 0) {
            snackSection.findViewById(R.id.line2).setVisibility(visible);
        }
        refreshSnackTotal();
        snackSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (snackDiet != null && snackDiet.getPhotos().size() > 0) {
            snackSection.findViewById(R.id.line3).setVisibility(visible);
        }
        snackTotal.setVisibility(visible);
        snackFoodList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(snackFoodList);
        snackPhotoList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(snackPhotoList);
        scrollToView(snackSection);
    }

    private RelativeLayout snackTotal;
    private ListView snackFoodList;
    private ListView snackPhotoList;
    private FoodAdapter snackFoodAdapter;
    private PhotoAdapter snackPhotoAdapter;

    /**
     * Builds the snack section from the shared layout with meal type 4. Its expanded flag is
     * sectionExpanded[2], because snack is the third section on screen.
     */
    private void initSnack() {

        snackSection = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        ((ImageView)snackSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_snack);
        ((TextView)snackSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.add_food_intake);
        ((TextView)snackSection.findViewById(R.id.tv_breakfast_name)).setTextColor(CommonUtils.getColor(R.color.per_day_water_count, getContext()));
        ((TextView)snackSection.findViewById(R.id.tv_breakfast)).setText(R.string.snack_total);
        snackTotal = (RelativeLayout)snackSection.findViewById(R.id.rl_breakfast_total);
        snackCaloriesText = (TextView)snackSection.findViewById(R.id.tv_breakfast_calories);
        snackFoodList = (ListView)snackSection.findViewById(R.id.lv_breakfast_food);
        snackPhotoList = (ListView)snackSection.findViewById(R.id.lv_breakfast_food_photo);

        snackFoodAdapter = new FoodAdapter(4);
        snackFoodList.setAdapter(snackFoodAdapter);
        snackPhotoAdapter = new PhotoAdapter(4);
        snackPhotoList.setAdapter(snackPhotoAdapter);

        sectionContainer.addView(snackSection);

        // Keeps sectionExpanded[2] in step with the header's selected state.
        snackSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    toggleSnack(View.VISIBLE);
                    v.setSelected(true);
                    sectionExpanded[2] = true;
                } else {
                    toggleSnack(View.GONE);
                    v.setSelected(false);
                    sectionExpanded[2] = false;
                }
            }
        });

        snackSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleSnack(View.VISIBLE);
                sectionExpanded[2] = true;
                pickPhoto(4);
            }
        });

        snackSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleSnack(View.VISIBLE);
                sectionExpanded[2] = true;
                openAddFood(4);
            }
        });

    }

    /**
     * Dinner version of toggleBreakfast, using dinnerDiet for the divider checks.
     */
    private void toggleDinner(int visible) {
        dinnerSection.findViewById(R.id.line1).setVisibility(visible);
        dinnerSection.findViewById(R.id.line2).setVisibility(View.GONE);
        if (dinnerDiet != null && dinnerDiet.getFoods().size() > 0) {
            dinnerSection.findViewById(R.id.line2).setVisibility(visible);
        }
        refreshDinnerTotal();
        dinnerSection.findViewById(R.id.line3).setVisibility(View.GONE);
        if (dinnerDiet != null && dinnerDiet.getPhotos().size() > 0) {
            dinnerSection.findViewById(R.id.line3).setVisibility(visible);
        }
        dinnerTotal.setVisibility(visible);
        dinnerFoodList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(dinnerFoodList);
        dinnerPhotoList.setVisibility(visible);
        CommonUtils.setListViewHeightByChildren(dinnerPhotoList);
        scrollToView(dinnerSection);
    }

    private RelativeLayout dinnerTotal;
    private ListView dinnerFoodList;
    private ListView dinnerPhotoList;
    private FoodAdapter dinnerFoodAdapter;
    private PhotoAdapter dinnerPhotoAdapter;

    /**
     * Builds the dinner section from the shared layout with meal type 3. Its expanded flag is
     * sectionExpanded[3], since dinner is added last.
     */
    private void initDinner() {

        dinnerSection = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.child_view_food, null);
        ((ImageView)dinnerSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_dinner);
        ((TextView)dinnerSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.dinner_intake);
        ((TextView)dinnerSection.findViewById(R.id.tv_breakfast_name)).setTextColor(CommonUtils.getColor(R.color.per_day_step_count, getContext()));
        ((TextView)dinnerSection.findViewById(R.id.tv_breakfast)).setText(R.string.dinner_total);
        dinnerTotal = (RelativeLayout)dinnerSection.findViewById(R.id.rl_breakfast_total);
        dinnerCaloriesText = (TextView)dinnerSection.findViewById(R.id.tv_breakfast_calories);
        dinnerFoodList = (ListView)dinnerSection.findViewById(R.id.lv_breakfast_food);
        dinnerPhotoList = (ListView)dinnerSection.findViewById(R.id.lv_breakfast_food_photo);

        dinnerFoodAdapter = new FoodAdapter(3);
        dinnerFoodList.setAdapter(dinnerFoodAdapter);
        dinnerPhotoAdapter = new PhotoAdapter(3);
        dinnerPhotoList.setAdapter(dinnerPhotoAdapter);

        sectionContainer.addView(dinnerSection);

        dinnerSection.findViewById(R.id.rl_food_item_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    toggleDinner(View.VISIBLE);
                    v.setSelected(true);
                    sectionExpanded[3] = true;
                } else {
                    toggleDinner(View.GONE);
                    v.setSelected(false);
                    sectionExpanded[3] = false;
                }
            }
        });

        dinnerSection.findViewById(R.id.iv_take_photo_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dinnerSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleDinner(View.VISIBLE);
                sectionExpanded[3] = true;
                pickPhoto(3);
            }
        });

        dinnerSection.findViewById(R.id.iv_food_item_add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dinnerSection.findViewById(R.id.rl_food_item_detail).setSelected(true);
                toggleDinner(View.VISIBLE);
                sectionExpanded[3] = true;
                openAddFood(3);
            }
        });

    }

    /**
     * Row views cached per recycled convertView so getView avoids repeated findViewById calls.
     */
    private class FoodViewHolder {
        TextView nameText;
        TextView valueText;
        TextView unitCountText;
    }

    /**
     * Lists the foods of one meal type. The list is re-read from the matching meal field on every
     * getCount, so replacing a meal field and calling notifyDataSetChanged is enough to redraw.
     */
    private class FoodAdapter extends BaseAdapter {

        int mealType;
        ArrayList<com.taltalia.data.DietFoodEntry> foods;
        private AmountTextWatcher amountWatcher;

        FoodAdapter(int mealType) {
            setMealType(mealType);
        }

        void setMealType(int mealType) {
            this.mealType = mealType;
        }

        /**
         * Besides counting, this resets foods to the current meal's list. A null meal gives an
         * empty list and a count of 0.
         */
        @Override
        public int getCount() {
            int count = 0;
            // getView reads foods as set here, so it relies on ListView calling getCount before it
            // asks for rows.
            foods = new ArrayList<>();
            switch (mealType) {
                case 1:
                    if (breakfastDiet != null) {
                        foods = breakfastDiet.getFoods();
                        count = foods.size();
                    }
                    break;
                case 2:
                    if (lunchDiet != null) {
                        foods = lunchDiet.getFoods();
                        count = foods.size();
                    }
                    break;
                case 3:
                    if (dinnerDiet != null) {
                        foods = dinnerDiet.getFoods();
                        count = foods.size();
                    }
                    break;
                case 4:
                    if (snackDiet != null) {
                        foods = snackDiet.getFoods();
                        count = foods.size();
                    }
                    break;
                default:
                    break;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Fills a row with the food's name, amount and calories. Clicking the row opens an edit
         * dialog that can change the amount or delete the food.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("[CaloriesIncome:]", "get view on food list " + position + " " + convertView);

            final com.taltalia.data.DietFoodEntry entry = foods.get(position);

            final String count = Integer.toString(entry.getCount());

            final Context context = getContext();

            final String name = entry.getName(context);
            final int caloriesInt = entry.getCalories(context);
            // Without a unit the amount reads as grams: count 150 gives "150g". With a unit the
            // count and unit are joined, for example "2cup".
            final String value = entry.getUnit(context) == null || entry.getUnit(context).isEmpty() ? count + "g" : count + entry.getUnit(context);
            FoodViewHolder holder;
            // A recycled row keeps its holder in the tag. Only a new row is inflated and its text
            // views looked up.
            if (convertView == null) {
                holder = new FoodViewHolder();
                convertView = View.inflate(getContext(), R.layout.item_breakfast_lv, null);

                holder.nameText = (TextView)convertView.findViewById(R.id.tv_breakfast_item_name);
                holder.valueText = (TextView)convertView.findViewById(R.id.tv_breakfast_item_value);
                holder.unitCountText = (TextView)convertView.findViewById(R.id.tv_breakfast_item_unit_count);

                convertView.setTag(holder);
            } else {
                holder = (FoodViewHolder)convertView.getTag();
            }

            holder.nameText.setText(name);
            holder.valueText.setText(value);
            holder.unitCountText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(caloriesInt)));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // A new dialog replaces editDialog on each click, and the watcher and every
                    // button read that field.
                    editDialog = new FoodDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    // On API 21 and later, create() is called before show().
                    if (Build.VERSION.SDK_INT >= 21) {
                        editDialog.create();
                    }
                    editDialog.show();
                    editDialog.setDialogTitle(getResources().getString(R.string.add_diet));
                    // Category 99 maps to icon index 20, and any other category n maps to index n
                    // - 1, so category 1 uses foodIcons[0].
                    int foodIndex = entry.getCategory(context) == 99 ? 20 : entry.getCategory(context) - 1;
                    editDialog.setFoodIcon(AddFoodActivity.foodIcons[foodIndex]);
                    editDialog.setFoodName(entry.getName(context));

                    // Set before the watcher is attached, so the initial calorie text comes from
                    // setCaloriesText below rather than from the watcher.
                    editDialog.getCountInput().setText(Integer.toString(entry.getCount()));
                    if (entry.getUnit(context) == null || entry.getUnit(context).isEmpty()) {
                        editDialog.getUnitView().setText(getResources().getString(R.string.ke));
                    } else {
                        editDialog.getUnitView().setText(entry.getUnit(context));
                    }

                    editDialog.setCaloriesText(String.format(getResources().getString(R.string.food_calories), Integer.toString(caloriesInt)));
                    editDialog.setDeleteButtonVisibility(View.VISIBLE);

                    // The watcher gets the per-unit calories and the unit so it can recompute the
                    // dialog's calories as the count is edited.
                    amountWatcher = new AmountTextWatcher();
                    amountWatcher.setBaseAmount(entry.getUnitCalories(context));
                    amountWatcher.setUnit(entry.getUnit(context));
                    editDialog.getCountInput().addTextChangedListener(amountWatcher);

                    editDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editDialog.dismiss();
                        }
                    });

                    editDialog.getConfirmButton().setText(R.string.text_dialog_modify);
                    editDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field shows a toast and keeps the dialog open. Otherwise
                            // the parsed count is sent through updateFoodItem, whose callbacks
                            // dismiss the dialog.
                            String amountString = editDialog.getCountInput().getText().toString();
                            if (amountString.equals("")) {
                                CommonUtils.showToast(context, R.string.please_input_count);
                            } else {
                                int amountNum = Integer.parseInt(amountString);

                                updateFoodItem(entry.getFid(), mealType, editDialog, amountNum);
                            }
                        }
                    });

                    editDialog.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int userId = userInfo.getId();
                            // Deletes this food from today's record of the meal. On success the
                            // returned records go to setDietByType, which takes element 0 as the
                            // new meal.
                            DietUploader.getInstance().deleteFoodItem(CommonUtils.getTodayStartMillis(), userId, mealType, entry.getFid(), getContext(), new PhotoDeleteCallback() {
                                @Override
                                public void onFailure(ApiError apiError) {
                                    CommonUtils.showToast(getContext(), R.string.fail_delete_diet_item);
                                    editDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(ArrayList<com.taltalia.data.DayRecord> result) {
                                    CommonUtils.showToast(getContext(), R.string.success_delete_diet_item);
                                    editDialog.dismiss();
                                    setDietByType(result, mealType);
                                }
                            });
                        }
                    });

                }
            });
            return convertView;
        }
    }

    /**
     * Live calorie preview for the edit dialog. It writes to whichever dialog editDialog currently
     * holds.
     */
    private class AmountTextWatcher implements TextWatcher {
        int amount;
        String unit;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every non-digit is removed, so "12.5" is read as 125 and a blank or sign-only entry
            // as empty.
            String amountStr = s.toString().replaceAll("\\D+","");
            Log.d("[CaloriesIncome:]", "onTextChanged: text:" + s.toString());
            // An empty entry shows 0.0 through the double-format string.
            if (amountStr.equals("")) {
                editDialog.getCaloriesView().setText(String.format(getResources().getString(R.string.food_double_calories), 0.0));
            } else {
                double amountNum = Double.parseDouble(amountStr);
                double calories;
                // Without a unit the base amount is taken per 100: 250 with base 80 gives 250 * 80
                // / 100 = 200.0. With a unit it is per unit: 3 with base 120 gives 360.0.
                // amountNum is a double, so no integer truncation occurs.
                if (unit == null || unit.isEmpty()) {
                    calories = amountNum * amount / 100;
                } else {
                    calories = amountNum * amount;
                }

                editDialog.getCaloriesView().setText(String.format(getResources().getString(R.string.food_double_calories), calories));
            }

        }

        /**
         * Calories of one unit, or of 100 when no unit is set. See afterTextChanged.
         */
        private void setBaseAmount(int amount) {
            this.amount = amount;
        }

        private void setUnit(String unit) {
            this.unit = unit;
        }
    }

    /**
     * Lists the photos of one meal type. Each row opens DietPhotoDetail with the photo's path and
     * Uri, the record timestamp and the meal type.
     */
    private class PhotoAdapter extends BaseAdapter {

        ArrayList<com.taltalia.data.DietPhoto> photos;
        int mealType;
        Long recordId;

        PhotoAdapter(int mealType) {
            setMealType(mealType);
        }

        /**
         * Re-reads photos and recordId from the current meal field. A null meal clears photos but
         * keeps the previous recordId.
         */
        void setMealType(int mealType) {
            this.mealType = mealType;
            photos = null;
            switch (mealType) {
                case 1:
                    if (breakfastDiet != null) {
                        photos = breakfastDiet.getPhotos();
                        recordId = breakfastDiet.getTimestamp();
                    }
                    break;
                case 2:
                    if (lunchDiet != null) {
                        photos = lunchDiet.getPhotos();
                        recordId = lunchDiet.getTimestamp();
                    }
                    break;
                case 3:
                    if (dinnerDiet != null) {
                        photos = dinnerDiet.getPhotos();
                        recordId = dinnerDiet.getTimestamp();
                    }
                    break;
                case 4:
                    if (snackDiet != null) {
                        photos = snackDiet.getPhotos();
                        recordId = snackDiet.getTimestamp();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getCount() {
            // photos is null until a meal record exists, which counts as zero rows.
            return photos == null ? 0 : photos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("[CaloriesIncome:]", "get view on photo list " + position + " " + convertView);

            final com.taltalia.data.DietPhoto photo = photos.get(position);
            // A new row is inflated for every position and convertView is not reused, so each row
            // gets its own click listener and image.
            final View rowView = View.inflate(getContext(), R.layout.item_breakfast_photo_lv, null);
            ImageView imageView = (ImageView)rowView.findViewById(R.id.iv_breakfast_item_photo);
            BitmapCache.getInstance().displayImageDefault(photo.getImagePath(), photo.getImageUri(), getContext(), imageView);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent photoDetailIntent = new Intent(getContext(), DietPhotoDetail.class);
                    photoDetailIntent.putExtra(DietPhotoDetail.EXTRA_IMAGE_PATH, photo.getImagePath());
                    photoDetailIntent.putExtra(DietPhotoDetail.EXTRA_IMAGE_URI, photo.getImageUri());
                    // The record's timestamp is passed as the image timestamp, and the meal type
                    // as the tid extra.
                    photoDetailIntent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TIMESTAMP, recordId);
                    photoDetailIntent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TID, mealType);
                    startActivity(photoDetailIntent);
                }
            });
            return rowView;
        }

        /**
         * Re-reads the meal's photo list before notifying, so notifying alone picks up a replaced
         * meal field.
         */
        @Override
        public void notifyDataSetChanged() {
            setMealType(mealType);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Sums getCalories over the breakfast foods and shows the result. It shows 0 when the meal is
     * null or empty.
     */
    private void refreshBreakfastTotal() {
        int totalBreakfastCals = 0;
        if (breakfastDiet != null && breakfastDiet.getFoods().size() > 0 ) {
            for (com.taltalia.data.DietFoodEntry entry :
                    breakfastDiet.getFoods()) {
                totalBreakfastCals += entry.getCalories(getContext());
            }
        }

        breakfastCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(totalBreakfastCals)));
    }

    private void refreshLunchTotal() {
        int totalLunchCals = 0;
        if (lunchDiet != null && lunchDiet.getFoods().size() > 0 ) {
            for (com.taltalia.data.DietFoodEntry entry :
                    lunchDiet.getFoods()) {
                totalLunchCals += entry.getCalories(getContext());
            }
        }
        lunchCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(totalLunchCals)));
    }

    private void refreshSnackTotal() {

        int totalSnackCals = 0;
        if (snackDiet != null && snackDiet.getFoods().size() > 0 ) {
            for (com.taltalia.data.DietFoodEntry entry : snackDiet.getFoods()) {
                totalSnackCals += entry.getCalories(getContext());
            }
        }
        snackCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(totalSnackCals)));
    }

    private void refreshDinnerTotal() {
        int totalDinnerCals = 0;
        if (dinnerDiet != null && dinnerDiet.getFoods().size() > 0 ) {
            for (com.taltalia.data.DietFoodEntry entry : dinnerDiet.getFoods()) {
                totalDinnerCals += entry.getCalories(getContext());
            }
        }
        dinnerCaloriesText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(totalDinnerCals)));
    }

    /**
     * The result can go negative when intake exceeds the other three. The sign is shown as is.
     */
    private void refreshCanEat() {
        // Example: 1643 base + 200 sport + 127 exercise - 1500 intake = 470.
        canEatCalories = baseCalories + sportCalories + exerciseCalories - intakeCalories;
        canEatText.setText(String.format(getResources().getString(R.string.food_calories), Integer.toString(canEatCalories)));
    }

    /**
     * When no SelfRank exists for today, exerciseCalories keeps its earlier value.
     */
    private void refreshExerciseCalories() {
        SelfRank selfRank = GoodsManager.getInstance().getSelfRank(CommonUtils.getTodayStartMillis(), getContext());
        if (selfRank != null) {
            // Integer arithmetic: 30 minutes gives 30 * 255 / 60 = 127, the .5 being dropped.
            exerciseCalories = selfRank.getMinutes() * 255 / 60;
        }
    }

    /**
     * Sums getCalories over the foods of all four meals, treating a null meal as empty, and shows
     * the total.
     */
    private void refreshIntake() {
        intakeCalories = 0;
        ArrayList<com.taltalia.data.DietFoodEntry> breakfast = new ArrayList<>();
        ArrayList<com.taltalia.data.DietFoodEntry> lunch = new ArrayList<>();
        ArrayList<com.taltalia.data.DietFoodEntry> snack = new ArrayList<>();
        ArrayList<com.taltalia.data.DietFoodEntry> dinner = new ArrayList<>();
        if (breakfastDiet != null) {
            breakfast = breakfastDiet.getFoods();
        }
        if (lunchDiet != null) {
            lunch = lunchDiet.getFoods();
        }
        if (snackDiet != null) {
            snack = snackDiet.getFoods();
        }
        if (dinnerDiet != null) {
            dinner = dinnerDiet.getFoods();
        }
        if (breakfast.size() > 0) {
            for (com.taltalia.data.DietFoodEntry entry :
                    breakfast) {
                intakeCalories += entry.getCalories(getContext());
            }
        }
        if (lunch.size() > 0) {
            for (com.taltalia.data.DietFoodEntry entry :
                    lunch) {
                intakeCalories += entry.getCalories(getContext());
            }
        }
        if (snack.size() > 0) {
            for (com.taltalia.data.DietFoodEntry entry :
                    snack) {
                intakeCalories += entry.getCalories(getContext());
            }
        }
        if (dinner.size() > 0) {
            for (com.taltalia.data.DietFoodEntry entry :
                    dinner) {
                intakeCalories += entry.getCalories(getContext());
            }
        }
        intakeText.setText(String.format(getResources().getString(R.string.intake_calories), Integer.toString(intakeCalories)));
    }

    /**
     * Hides the soft keyboard using the decor view's window token. If no decor view exists yet, it
     * does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Redraws all eight lists and resizes them. line2 and line3 are shown only when a meal has
     * foods or photos and its section is expanded, so a data change never reveals dividers in a
     * collapsed section.
     */
    private void refreshAdapters() {
        breakfastFoodAdapter.notifyDataSetChanged();
        breakfastPhotoAdapter.notifyDataSetChanged();
        CommonUtils.setListViewHeightByChildren(breakfastFoodList);
        CommonUtils.setListViewHeightByChildren(breakfastPhotoList);
        // sectionExpanded[0] is the breakfast flag. Lunch uses 1, snack 2 and dinner 3.
        if (breakfastDiet != null && breakfastDiet.getFoods().size() > 0 && sectionExpanded[0]) {
            breakfastSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            breakfastSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }
        breakfastSection.findViewById(R.id.line3).setVisibility(breakfastDiet != null && breakfastDiet.getPhotos().size() > 0 && sectionExpanded[0] ? View.VISIBLE : View.GONE);


        lunchFoodAdapter.notifyDataSetChanged();
        lunchPhotoAdapter.notifyDataSetChanged();
        CommonUtils.setListViewHeightByChildren(lunchFoodList);
        CommonUtils.setListViewHeightByChildren(lunchPhotoList);
        if (lunchDiet != null && lunchDiet.getFoods().size() > 0 && sectionExpanded[1]) {
            lunchSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            lunchSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }
        lunchSection.findViewById(R.id.line3).setVisibility(lunchDiet != null && lunchDiet.getPhotos().size() > 0 && sectionExpanded[1] ? View.VISIBLE : View.GONE);


        snackFoodAdapter.notifyDataSetChanged();
        snackPhotoAdapter.notifyDataSetChanged();
        CommonUtils.setListViewHeightByChildren(snackFoodList);
        CommonUtils.setListViewHeightByChildren(snackPhotoList);
        if (snackDiet != null && snackDiet.getFoods().size() > 0 && sectionExpanded[2]) {
            snackSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            snackSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }
        snackSection.findViewById(R.id.line3).setVisibility(snackDiet != null && snackDiet.getPhotos().size() > 0 && sectionExpanded[2] ? View.VISIBLE : View.GONE);


        dinnerFoodAdapter.notifyDataSetChanged();
        dinnerPhotoAdapter.notifyDataSetChanged();
        CommonUtils.setListViewHeightByChildren(dinnerFoodList);
        CommonUtils.setListViewHeightByChildren(dinnerPhotoList);
        if (dinnerDiet != null && dinnerDiet.getFoods().size() > 0 && sectionExpanded[3]) {
            dinnerSection.findViewById(R.id.line2).setVisibility(View.VISIBLE);
        } else {
            dinnerSection.findViewById(R.id.line2).setVisibility(View.GONE);
        }
        dinnerSection.findViewById(R.id.line3).setVisibility(dinnerDiet != null && dinnerDiet.getPhotos().size() > 0 && sectionExpanded[3] ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the two steps of adding a photo. The chooser result starts a square crop, and the
     * crop result is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or crop is ignored, so nothing is uploaded.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                    Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
                    // The fixed 1:1 ratio is what lets saveScaledPhoto scale to a square without
                    // distortion. The crop result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    startActivityForResult(CropImage.activity(imageUri)
                                    .setAspectRatio(1, 1)
                                    .setFixAspectRatio(true)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .getIntent(getContext()),
                            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // Reached only after the crop started from the pick branch. The upload goes to
                    // the meal recorded by pickPhoto.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    Uri croppedPhoto = result.getUri();
                    uploadPhoto(croppedPhoto);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds the top-level views and builds the four sections. It then loads today's meals and
     * computes the calorie figures.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_income, container, false);
        sectionContainer = (LinearLayout)rootView.findViewById(R.id.calories_income_detail_item_area);
        caloriesArea = (RelativeLayout)rootView.findViewById(R.id.calories_calories_area);
        loadingView = (RelativeLayout)rootView.findViewById(R.id.pb_income);
        canEatText = (TextView)rootView.findViewById(R.id.tv_calories_income_can_intake);
        intakeText = (TextView)rootView.findViewById(R.id.tv_calories_income_intake);
        baseConsumeText = (TextView)rootView.findViewById(R.id.tv_calories_income_base_consume);
        sportConsumeText = (TextView)rootView.findViewById(R.id.tv_calories_income_sport_consume);
        scrollView = (ScrollView)rootView.findViewById(R.id.sv_calories_income);
        // Scrolling happens before any sections are added, so it acts on the freshly inflated
        // layout.
        scrollView.smoothScrollTo(0, 0);
        userInfo = ActivityHelper.getInstance(getContext(), null).getUser(getContext());
        // Must run before loadDiets and refreshCalories because it creates the per-meal text views
        // and adapters those methods write to.
        initSections();
        // At this point the photo adapters were built against null meals. They pick up the loaded
        // photos only through notifyDataSetChanged, which onResume triggers via refreshAdapters.
        loadDiets();
        refreshCalories();
        return rootView;
    }

    /**
     * Runs after onCreateView and on every return to this screen, for example from AddFoodActivity
     * or DietPhotoDetail.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Meals are reloaded before the calorie and adapter refreshes, which read the meal fields.
        loadDiets();
        refreshCalories();
        refreshAdapters();
        refreshBreakfastTotal();
        refreshLunchTotal();
        refreshSnackTotal();
        refreshDinnerTotal();
    }

}
