/*
 * Shows the day's calorie burn: a total built from a self-rank minute count plus logged workout
 * items, today's entry from the weekly plan, and a list of workout items that opens
 * AddWorkoutActivity to add or edit. onCreateView loads data through initData and only then binds
 * views, because each bind step renders at once from the loaded fields. onResume repeats the loads
 * and refreshes every card, resetting totalCalories first so the sum is rebuilt rather than added
 * onto. WorkoutItem turns a catalog unit pattern and a logged count string into sets, reps,
 * duration and a calorie figure, and WorkoutAdapter renders the shared workoutItems list.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.data.ExerciseItem;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.SelfRank;
import com.taltalia.data.Workout;
import com.taltalia.data.WorkoutPlan;
import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.data.catalog.WorkoutInfo;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class CalorieConsumeFragment extends Fragment {

    private TextView calorieNumber;
    private SelfRank selfRank;
    private int rankMinutes;
    /**
     * Calories derived from rankMinutes in loadConsumeSummary; shown on the consume card and also
     * included in totalCalories.
     */
    private int rankCalories;
    private RelativeLayout consumeArea;
    private TextView stepName;
    private TextView stepCount;
    private TextView stepCalories;
    private ViewGroup rootView;
    private ListView workoutList;
    /**
     * Replaced by a new list on every loadWorkoutItems call; WorkoutAdapter reads this field on
     * each call, so it sees the replacement without being recreated.
     */
    private ArrayList<WorkoutItem> workoutItems;
    private ActivityHelper dataRepository;
    /**
     * Week-start timestamp from CommonUtils, matched against WorkoutPlan.getTimestamp() to pick
     * this week's plan.
     */
    private long planId;
    /**
     * Index into the plan's daily items, 0 for Sunday through 6 for Saturday, since
     * Calendar.DAY_OF_WEEK runs 1 to 7 starting on Sunday.
     */
    private int position;
    private WorkoutAdapter adapter;
    private Button addButton;
    private WorkoutPlan todayPlan;
    private TextView planState;
    /**
     * Running sum of rankCalories and every workout item's calories; resetCalories must run before
     * the loads or a resume would count everything twice.
     */
    private int totalCalories;
    private TextView planTitle;
    private ImageView planIcon;

    /**
     * Order matters: loadBasics sets dataRepository and planId, which the later loads use, and the
     * total is zeroed before loadConsumeSummary and loadWorkoutItems add to it.
     */
    private void initData() {
        loadBasics();
        resetCalories();
        loadPlanData();
        loadConsumeSummary();
        loadWorkoutItems();
    }

    private void addCalories(int calories) {
        totalCalories += calories;
    }

    /**
     * Cuts everything from the first dot, so Double.toString output such as "37.5" becomes "37";
     * the value is truncated, not rounded.
     */
    private static String stripDecimals(String value) {
        int index = value.indexOf(".");
        return value.substring(0, index);
    }

    /**
     * Each bind step looks up its views in rootView and renders immediately, so this must run
     * after rootView is inflated and after initData has filled the fields.
     */
    private void setupViews() {
        bindCalorieViews();
        bindPlanViews();
        bindConsumeViews();
        bindListView();
        bindAddButton();
    }

    private void setupListeners() {
        setAddListener();
    }

    private void loadBasics() {
        dataRepository = ActivityHelper.getInstance(getContext(), null);
        planId = CommonUtils.getWeekStartMillis();
        Calendar cal = Calendar.getInstance();
        position = cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Picks today's plan synchronously from the helper's current list, then requests a load whose
     * callback repeats the match and redraws the plan card.
     */
    private void loadPlanData() {
        findTodayPlan();
        loadPlansAsync();
    }

    private void loadConsumeSummary() {
        selfRank = GoodsManager.getInstance().getSelfRank(CommonUtils.getTodayStartMillis(), getContext());
        if (selfRank != null) {
            rankMinutes = selfRank.getMinutes();
            // Integer division truncates: 30 minutes gives 30 * 255 / 60 = 7650 / 60 = 127.
            rankCalories = (rankMinutes * 255) / 60;
            addCalories(rankCalories);
        }
    }

    /**
     * Flattens every item of every non-null Workout into a WorkoutItem, looking up its name, unit
     * pattern and calorie rate in the FoodSearcher catalog by type id.
     */
    private void loadWorkoutItems() {
        workoutItems = new ArrayList<>();
        ArrayList<Workout> workouts = dataRepository.getWorkouts(getContext());
        if (workouts != null && workouts.size() > 0) {
            for (Workout workout : workouts) {
                if (workout != null) {
                    for (ExerciseItem item : workout.getItems()) {
                        WorkoutInfo info = FoodSearcher.getInstance().getWorkoutInfo(item.getTid(), getContext());
                        WorkoutItem workoutItem = new WorkoutItem(info.getName(), info.getUnit(), item.getCount(),
                                Integer.toString(info.getCalories()), item.getTid(), item.getId());
                        workoutItems.add(workoutItem);
                        // Parses back the whole-number text the item computed, so the total is a
                        // sum of already truncated values.
                        addCalories(Integer.parseInt(workoutItem.getCaloriesText()));
                    }
                }
            }
        }
    }

    private void bindCalorieViews() {
        calorieNumber = (TextView) rootView.findViewById(
                R.id.calories_workout_summary_number);
        updateCalorieText();
    }

    private void bindPlanViews() {
        planTitle = (TextView) rootView.findViewById(
                R.id.tv_workout_plan_content_title);
        planIcon = (ImageView) rootView.findViewById(
                R.id.iv_workout_plan_content_icon);
        planState = (TextView) rootView.findViewById(
                R.id.tv_workout_plan_content_state);
        updatePlanCard();
    }

    private void bindConsumeViews() {
        consumeArea = (RelativeLayout) rootView.findViewById(
                R.id.rl_consume_step_area);
        stepName = (TextView) rootView.findViewById(
                R.id.tv_consume_step_name);
        stepCount = (TextView) rootView.findViewById(
                R.id.tv_consume_step_count);
        stepCalories = (TextView) rootView.findViewById(
                R.id.tv_consume_step_calories);
        updateConsumeCard();
    }

    private void bindListView() {
        workoutList = (ListView) rootView.findViewById(
                R.id.finish_workout_lv);
        updateWorkoutList();
    }

    private void bindAddButton() {
        addButton = (Button) rootView.findViewById(R.id.calories_consume_add_workout);
    }

    /**
     * Plain add mode with no extras, unlike the row click in WorkoutAdapter, which passes the item
     * to edit.
     */
    private void setAddListener() {
        addButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddWorkoutActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findTodayPlan() {
        ArrayList<WorkoutPlan> plans = dataRepository.getWorkoutPlans(getContext());
        // If several plans share the week timestamp, the last one in the list wins; with no match
        // todayPlan keeps its previous value.
        for (WorkoutPlan plan : plans) {
            if (Objects.equals(plan.getTimestamp(), planId)) {
                todayPlan = plan;
            }
        }
    }

    private void loadPlansAsync() {
        // The callback reruns the same timestamp match on the freshly loaded plans and redraws
        // only the plan card.
        dataRepository.loadWorkoutPlans(getContext(), new ActivityHelper.PlanLoadListener() {
            @Override
            public void onPlansLoaded(ArrayList<WorkoutPlan> workoutPlans) {
                for (WorkoutPlan plan : workoutPlans) {
                    if (Objects.equals(plan.getTimestamp(), planId)) {
                        todayPlan = plan;
                    }
                }
                updatePlanCard();
            }
        });
    }

    private void resetCalories() {
        totalCalories = 0;
    }

    private void updateCalorieText() {
        calorieNumber.setText(String.format(getString(R.string.food_kc),
                Integer.toString(totalCalories)));
    }

    /**
     * Icon and state are made visible first so an earlier hide is undone; they are hidden again
     * when there is no plan or today's entry is an empty string, and in that case the title keeps
     * whatever text it had.
     */
    private void updatePlanCard() {
        planIcon.setVisibility(View.VISIBLE);
        planState.setVisibility(View.VISIBLE);
        if (todayPlan != null) {
            if (!todayPlan.getItems().get(position).equals("")) {
                planTitle.setText(todayPlan.getItems().get(position));
                // An entry equal to the text_scheme_break string shows the rest icon and state;
                // any other non-empty entry is shown as a planned workout.
                if (todayPlan.getItems().get(position).equals(getString(R.string.text_scheme_break))) {
                    planIcon.setImageResource(R.mipmap.type_course);
                    planState.setText(R.string.text_scheme_rest);
                } else {
                    planIcon.setImageResource(R.mipmap.type_planning);
                    planState.setText(R.string.text_scheme_planning);
                }
            } else {
                planIcon.setVisibility(View.GONE);
                planState.setVisibility(View.GONE);
            }
        } else {
            planIcon.setVisibility(View.GONE);
            planState.setVisibility(View.GONE);
        }
    }

    private void updateConsumeCard() {
        // With no self-rank the area's visibility is left as the layout or an earlier call set it.
        if (selfRank != null) {
            consumeArea.setVisibility(View.VISIBLE);
            stepName.setText(getString(R.string.step_name));
            stepCount.setText(String.format(getString(R.string.minutes),
                    Integer.toString(rankMinutes)));
            stepCalories.setText(String.format(getString(R.string.food_calories),
                    Integer.toString(rankCalories)));
        }
    }

    /**
     * Also redraws the total, because the list and the total change together; the adapter is
     * created once and afterwards only notified.
     */
    private void updateWorkoutList() {
        updateCalorieText();
        if (adapter == null) {
            adapter = new WorkoutAdapter();
            workoutList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        CommonUtils.setListViewHeightByChildren(workoutList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_calory_consume, container, false);
        // Data first, then views, then listeners: the bind steps render from loaded fields, and
        // the listener step needs the addButton that setupViews finds.
        initData();
        setupViews();
        setupListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs right after the first onCreateView as well as on return from AddWorkoutActivity, so
        // the total is reset before the loads rebuild it.
        resetCalories();
        loadPlanData();
        loadConsumeSummary();
        loadWorkoutItems();
        updatePlanCard();
        updateConsumeCard();
        updateWorkoutList();
    }

    /**
     * Serializable so it can travel as the "modify_workout_item" extra to AddWorkoutActivity.
     */
    public static class WorkoutItem implements Serializable {
        private String name;
        private int typeId;
        private int order;
        private String setsUnit;
        private String repsUnit;
        private String durationUnit;
        private int duration;
        private int reps;
        private int sets;
        private String caloriesText;

        /**
         * schemeUnit is a '*'-separated unit pattern, selectedUnits the matching '*'-separated
         * counts, and perMinute the catalog calorie rate as text; one part fills repsUnit only,
         * two fill the reps and duration units, three fill the sets, reps and duration units.
         */
        WorkoutItem(String name, String schemeUnit, String selectedUnits, String perMinute,
                    int typeId, int order) {
            this.order = order;
            this.name = name;
            this.typeId = typeId;
            String[] units = schemeUnit.split("\\*");
            if (units.length == 1) {
                setsUnit = null;
                durationUnit = null;
                repsUnit = units[0];
            } else if (units.length == 2) {
                repsUnit = units[0];
                durationUnit = units[1];
                setsUnit = null;
            } else if (units.length == 3) {
                setsUnit = units[0];
                repsUnit = units[1];
                durationUnit = units[2];
            }
            double caloriesValue;
            units = selectedUnits.split("\\*");
            // Counts whose part count differs from the pattern's give all zeros and 0 calories,
            // for example a two-part pattern against the count "20".
            if (units.length != schemeUnit.split("\\*").length) {
                sets = 0;
                reps = 0;
                duration = 0;
                caloriesValue = 0;
            } else {
                // Three parts: the rate is scaled by reps times duration over 100, and sets do not
                // enter the formula; rate "50" with counts "3*10*4" gives 50 / 100 * 10 * 4 =
                // 20.0.
                if (durationUnit != null && repsUnit != null && setsUnit != null) {
                    sets = Integer.parseInt(units[0]);
                    reps = Integer.parseInt(units[1]);
                    duration = Integer.parseInt(units[2]);
                    caloriesValue = Double.parseDouble(perMinute) / 100.0 * reps * duration;
                } else if (durationUnit != null && repsUnit != null) {
                    reps = Integer.parseInt(units[0]);
                    duration = Integer.parseInt(units[1]);
                    caloriesValue = Double.parseDouble(perMinute) / 100.0 * reps * duration;
                } else {
                    // One part: the single count goes into duration, though its label sits in
                    // repsUnit; rate "300" with count "30" gives 300 / 60 * 30 = 150.0.
                    duration = Integer.parseInt(units[0]);
                    caloriesValue = Double.parseDouble(perMinute) / 60.0 * duration;
                }
            }
            // Stored as whole-number text, so 150.0 becomes "150".
            caloriesText = stripDecimals(Double.toString(caloriesValue));
        }

        /**
         * The format follows which counts are positive, not the pattern, so a one-part item prints
         * its duration followed by repsUnit.
         */
        String getMeasureText() {
            String nameMeasure;
            if (sets > 0 && reps > 0 && duration > 0) {
                nameMeasure = sets + setsUnit + "*" +
                        reps + repsUnit + "*" +
                        duration + durationUnit;
            } else if (reps > 0 && duration > 0) {
                nameMeasure = reps + repsUnit + "*" +
                        duration + durationUnit;
            } else {
                nameMeasure = duration + repsUnit;
            }
            return nameMeasure;
        }

        String getName() {
            return name;
        }

        String getCaloriesText() {
            return caloriesText;
        }

        int getTypeId() {
            return typeId;
        }

        public int getOrder() {
            return order;
        }

        int getSets() {
            return sets;
        }

        int getReps() {
            return reps;
        }

        int getDuration() {
            return duration;
        }
    }

    /**
     * Backed by the fragment's workoutItems field; an empty list still reports one row so a
     * placeholder message is shown.
     */
    private class WorkoutAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (workoutItems.size() == 0) ? 1 : workoutItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkoutViewHolder holder;
            final WorkoutItem item;
            // Rows are recycled through the holder stored as the view tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_consume_lv, null);
                holder = new WorkoutViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_consume_workout_name);
                holder.countView = (TextView) convertView.findViewById(R.id.tv_consume_workout_count);
                holder.caloriesView = (TextView) convertView.findViewById(R.id.tv_consume_workout_calories);
                convertView.setTag(holder);
            } else {
                holder = (WorkoutViewHolder) convertView.getTag();
            }
            if (workoutItems.size() > 0) {
                item = workoutItems.get(position);
                holder.nameView.setText(item.getName());
                holder.countView.setText(item.getMeasureText());
                holder.caloriesView.setText(String.format(getString(R.string.food_kc), item.getCaloriesText()));
            } else {
                item = null;
                holder.nameView.setText(R.string.no_workout_item);
                holder.countView.setText("");
                holder.caloriesView.setText("");
            }
            // The listener is replaced on every bind so that it captures this row's item; clicks
            // on the placeholder row do nothing, and other rows open AddWorkoutActivity with the
            // item and the mode extra 2.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (workoutItems.size() > 0) {
                        Intent intent = new Intent(getContext(), AddWorkoutActivity.class);
                        intent.putExtra("modify_workout_item", item);
                        intent.putExtra("start_add_workout_activity", 2);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }

    private class WorkoutViewHolder {
        TextView nameView;
        TextView countView;
        TextView caloriesView;
    }
}
