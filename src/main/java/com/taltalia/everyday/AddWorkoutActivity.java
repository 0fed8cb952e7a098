/*
 * Shows a form for logging a workout, or for editing or deleting one passed in through the intent.
 * onCreate sets defaults, finds the views and reads the intent extra that picks add or modify
 * mode, and only then attaches listeners. In add mode, tapping the type or name row toggles a
 * list. Picking a type reloads the name list; picking a name sets the unit, workout id and calorie
 * rate. The shared unit string decides which input rows show and which fields the add button
 * requires before it builds a dose string and asks WorkoutManager to add, update or delete,
 * finishing the activity on success.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.data.catalog.WorkoutInfo;
import com.taltalia.data.catalog.WorkoutType;
import com.taltalia.data.ApiError;
import com.taltalia.data.ExerciseItem;
import com.taltalia.data.Workout;
import com.taltalia.data.WorkoutCallback;
import com.taltalia.data.WorkoutManager;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddWorkoutActivity extends CommonActionBarFragmentActivity {

	private RelativeLayout typeLayout;
	private RelativeLayout nameLayout;
	private RelativeLayout specLayout;
	private RelativeLayout repsLayout;
	private RelativeLayout setsLayout;
	
	private TextView typeText;
	private TextView nameText;
	private TextView specLabel;
	
	private ListView typeList;
	private ListView nameList;
	
	private ImageView typeIndicator;
	private ImageView nameIndicator;
	
	private EditText specInput;
	private EditText repsInput;
	private EditText setsInput;
	
	private Button addButton;
	private Button deleteButton;

	/**
	 * Unit string of the chosen workout. Its exact value ("分钟", "公斤*次/组*组" or "次/组*组") selects the
	 * visible rows in applyUnitLayout and the required fields in the add handler, so it must match
	 * these literals.
	 */
	private String unit;
	/**
	 * Set by the add handler only for the two rep-based units; the minutes unit leaves it as it
	 * was.
	 */
	private Double totalCalories;

	/**
	 * Selected workout type. It starts at 2 in add mode and is replaced by the id of the row
	 * picked in the type list.
	 */
	private int typeId;
	/**
	 * Workout id put into the new ExerciseItem. A name pick replaces it, and a type pick resets it
	 * to typeId * 10000 + 1.
	 */
	private int workoutId;
	/**
	 * Calorie figure from the picked name entry. The add handler divides it by 100.0 and
	 * multiplies by reps and sets.
	 */
	private int caloriesRate;
	
	/**
	 * Record being edited or deleted, taken from the item's order in modify mode. Otherwise it
	 * keeps the int default 0 and is passed as 0 to ExerciseItem.
	 */
	private int recordId;
	private int startMode; // 2 when modifying an existing workout


	/**
	 * Only set when startMode is 2, which is also the only case in which applyUnitLayout reads it.
	 */
	private CalorieConsumeFragment.WorkoutItem workoutItem;

	/**
	 * Caches that loadTypeItems, buildNameItems and getDefaultWorkout replace on every call.
	 */
	private ArrayList<WorkoutType> workoutTypes;
	private ArrayList<WorkoutInfo> workoutNames;

	/**
	 * Tapping one of the three input rows moves focus to its EditText, falling back to setsInput
	 * for any other id. The keyboard is shown only if requestFocus succeeds, but the cursor moves
	 * to the end of the text either way; disabled rows are ignored.
	 */
	View.OnClickListener focusListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.isEnabled()) {
				EditText et = setsInput;

				switch (v.getId()) {
					case R.id.rl_workout_ci_zu:
						et = repsInput;
						break;
					case R.id.rl_workout_gui_ge:
						et = specInput;
						break;
					case R.id.rl_workout_zu:
						et = setsInput;
						break;
				}

				if (et.requestFocus())
				{
					Log.d("AddWorkoutActivity:", "focus gotten");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				}

				et.setSelection(et.length());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_workout);

		initDefaults();
		initUi();
		// Listeners are bound after initUi because they attach to views that findAllViews looks
		// up; before that the fields are null.
		bindListeners();
	}

	private void initDefaults() {
		// Defaults used until the user picks a workout from the name list; initFromIntent replaces
		// unit in modify mode.
		workoutId = 20004;
		caloriesRate = 330;
		unit = "公斤*次/组*组";
		workoutTypes = new ArrayList<WorkoutType>();
		workoutNames = new ArrayList<WorkoutInfo>();
	}

	private void initUi() {
		setDefaultTitle();
		findAllViews();
		findButtons();
		// Runs after findButtons because modify mode changes the add button's text and shows the
		// delete button.
		initFromIntent();
	}

	private void bindListeners() {
		setupTypeToggle();
		setupNameToggle();
		setupNameItemClick();
		setupTypeItemClick();
		bindAddAction();
		bindDeleteAction();
		setInputClickListeners();
	}

	private void setDefaultTitle() {
		this.setTitle(R.string.add_workout);
	}

	private void findAllViews() {
		findTypeViews();
		findNameViews();
		findSpecViews();
		findRepsViews();
		findSetsViews();
	}

	private void findTypeViews() {
		this.typeLayout = (RelativeLayout) this.findViewById(R.id.rl_workout_type);
		this.typeText = (TextView) this.findViewById(R.id.tv_workout_type);
		this.typeList = (ListView) this.findViewById(R.id.lv_workout_type);
		this.typeIndicator = (ImageView) this.findViewById(R.id.workout_type_indicator);
	}

	private void findNameViews() {
		this.nameLayout = (RelativeLayout) this.findViewById(R.id.rl_workout_name);
		this.nameText = (TextView) this.findViewById(R.id.tv_workout_name);
		this.nameList = (ListView) this.findViewById(R.id.lv_workout_name);
		this.nameIndicator = (ImageView) this.findViewById(R.id.workout_name_indicator);
	}

	private void findSpecViews() {
		this.specLayout = (RelativeLayout) this.findViewById(R.id.rl_workout_gui_ge);
		this.specLabel = (TextView) this.findViewById(R.id.tv_gui_ge_name);
		this.specInput = (EditText) this.findViewById(R.id.et_gui_ge);
	}

	private void findRepsViews() {
		this.repsLayout = (RelativeLayout) this.findViewById(R.id.rl_workout_ci_zu);
		this.repsInput = (EditText) this.findViewById(R.id.et_ci_zu);
	}

	private void findSetsViews() {
		this.setsLayout = (RelativeLayout) this.findViewById(R.id.rl_workout_zu);
		this.setsInput = (EditText) this.findViewById(R.id.et_zu);
	}

	private void findButtons() {
		this.findAddButton();
		this.findDeleteButton();
	}

	private void findAddButton() {
		this.addButton = (Button) this.findViewById(R.id.add_workout_button);
	}

	private void findDeleteButton() {
		this.deleteButton = (Button) this.findViewById(R.id.delete_workout_button);
	}

	private void setInputClickListeners() {
		this.specLayout.setOnClickListener(focusListener);
		this.repsLayout.setOnClickListener(focusListener);
		this.setsLayout.setOnClickListener(focusListener);
	}

	private void bindAddAction() {
		this.setAddClick();
	}

	private void bindDeleteAction() {
		this.setDeleteClick();
	}

	private void initFromIntent() {
		Intent intent = getIntent();
		// A missing extra gives 0, so any value other than 2 takes the add path.
		this.startMode = intent.getIntExtra("start_add_workout_activity", 0);

		if (this.startMode == 2)
		{
			// Modify mode requires this extra; its order becomes the record id used by update and
			// delete.
			this.workoutItem = (CalorieConsumeFragment.WorkoutItem) intent.getSerializableExtra("modify_workout_item");
			this.recordId = workoutItem.getOrder();

			this.typeIndicator.setVisibility(View.GONE);
			this.nameIndicator.setVisibility(View.GONE);
			this.setTitle(R.string.modify_workout);
			this.addButton.setText(R.string.confirm_modify_workout);
			this.deleteButton.setVisibility(View.VISIBLE);

			// The item's getTypeId() is used as a workout info id. That WorkoutInfo supplies the
			// real type id for the type label and the unit for the input layout.
			int workoutTid = this.workoutItem.getTypeId();

			int workoutTypeId = FoodSearcher.getInstance().getWorkoutInfo(workoutTid, getBaseContext()).getTypeId();

			String workoutNameText = this.workoutItem.getName();
			String workoutTypeText = findTypeName(workoutTypeId);
			String workoutUnitText = getUnitName(workoutTid);

			this.typeText.setText(workoutTypeText);
			this.nameText.setText(workoutNameText);

			// The type and name rows are disabled so taps on them don't open the lists, which
			// never get adapters in this mode. focusListener also checks isEnabled.
			this.typeLayout.setEnabled(false);
			this.nameLayout.setEnabled(false);

			this.unit = workoutUnitText;
			// startMode is already 2 here, so applyUnitLayout also prefills the inputs from
			// workoutItem.
			applyUnitLayout(this.unit);
		}
		else
		{
			// Type rows display the "typename" key; the maps also hold "id", which the type click
			// handler reads.
			SimpleAdapter simpleAdapter = new SimpleAdapter(this, loadTypeItems(),
				R.layout.activity_workout_item, new String[] { "typename" },
				new int[] { R.id.workout_type_name });
			typeList.setAdapter(simpleAdapter);

			// default workout type
			this.typeId = 2;

			// The name list starts with the workouts of type 2, matching the typeId just set.
			SimpleAdapter nameAdapter = new SimpleAdapter(getBaseContext(),
					buildNameItems(this.typeId),
					R.layout.activity_workout_item, new String[] { "name" },
					new int[] { R.id.workout_type_name });
			nameList.setAdapter(nameAdapter);
		}
	}

	private void setupTypeToggle() {
		typeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only GONE and VISIBLE are flipped; an INVISIBLE list stays as it is.
                if (typeList.getVisibility() == View.GONE) {
                    typeList.setVisibility(View.VISIBLE);
                } else if (typeList.getVisibility() == View.VISIBLE) {
                    typeList.setVisibility(View.GONE);
                }

                // Opening the type list closes the name list, so only one dropdown shows at a
                // time; closing it leaves the other list alone.
                if (typeList.getVisibility() == View.VISIBLE) {
                    nameList.setVisibility(View.GONE);
                } 

            }
        });
	}

	private void setupNameToggle() {
		nameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nameList.getVisibility() == View.GONE) {
                    nameList.setVisibility(View.VISIBLE);
                } else if (nameList.getVisibility() == View.VISIBLE) {
                    nameList.setVisibility(View.GONE);
                }

                // Mirror of the type toggle: opening the name list hides the type list.
                if (nameList.getVisibility() == View.VISIBLE) {
                    typeList.setVisibility(View.GONE);
                } 
            }
        });
	}

	private void setupNameItemClick() {
		nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each row is a map built by buildNameItems; the casts and Integer unboxing rely
                // on the keys it writes.
                HashMap<String, Object> hashMap = (HashMap<String, Object>) nameList.getItemAtPosition(position);
                String workoutName = (String) hashMap.get("name");
                unit = (String) hashMap.get("unit");
                workoutId = (Integer) hashMap.get("id");
                caloriesRate = (Integer) hashMap.get("calories");
                nameText.setText(workoutName);

                nameList.setVisibility(View.GONE);

				// Switches the rows to the new unit; startMode is not 2 here, so nothing is
				// prefilled.
				applyUnitLayout(unit);
            }
        });
	}

	private void setupTypeItemClick() {
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) typeList.getItemAtPosition(position);
                typeId = (Integer) hashMap.get("id");
                String typeName = (String) hashMap.get("typename");
                typeText.setText(typeName);

                typeList.setVisibility(View.GONE);

                // The default first list item is selected
                String workoutName = getDefaultWorkout(typeId).getName();
                // The layout is chosen by comparing the first workout's name with "标准俯卧撑", not by
                // reading its unit. A match shows the reps and sets rows with unit "次/组*组"; any
                // other name shows the single minutes row.
                if (workoutName.equals("标准俯卧撑")) {
                	specLabel.setText("公斤");
                	specLayout.setVisibility(View.GONE);
                	repsLayout.setVisibility(View.VISIBLE);
					setsLayout.setVisibility(View.VISIBLE);
					unit = "次/组*组";
                } else {
                	specLayout.setVisibility(View.VISIBLE);
                	specLabel.setText("分钟");
                	repsLayout.setVisibility(View.GONE);
					setsLayout.setVisibility(View.GONE);
					unit = "分钟";
                }
                
                nameText.setText(workoutName);

                // reset the ids
				workoutId = typeId * 10000 + 1; // it's workid = typeid*10000+1
	            // Rebuilding the adapter reloads workoutNames for the new type, so the name list
	            // matches the chosen type.
	            SimpleAdapter nameAdapter = new SimpleAdapter(getBaseContext(),
	                    buildNameItems(typeId),
	                    R.layout.activity_workout_item, new String[] { "name" },
	                    new int[] { R.id.workout_type_name });
	            nameList.setAdapter(nameAdapter);
            }
        });
	}

	/**
     * Click Add Button: validates the input, then adds a new workout item or updates the edited one
     */
    private void setAddClick() {
    	// click the add button
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// if the user hasn't input the valid parameters, do nothing
				if (unit.equals("分钟")) {
					if (specInput.getText().toString().isEmpty()) {
						CommonUtils.showToast(AddWorkoutActivity.this, R.string.show_guige);
						return;
					}
				} else if (unit.equals("公斤*次/组*组")) {
					if (specInput.getText().toString().isEmpty()) {
						CommonUtils.showToast(AddWorkoutActivity.this, R.string.show_guige_kg);
						return;
					}
					else if (repsInput.getText().toString().isEmpty()) {
						CommonUtils.showToast(AddWorkoutActivity.this, R.string.show_cizu);
						return;
					}
					else if (setsInput.getText().toString().isEmpty()) {
						CommonUtils.showToast(AddWorkoutActivity.this, R.string.show_zu);
						return;
					}

					// Worked example: caloriesRate 330, reps 10 and sets 3 give 3.3 * 10 * 3 =
					// 99.0; the spec value does not enter the product. Integer.parseInt throws
					// NumberFormatException on text that is not an int, including values beyond
					// int range.
					totalCalories = caloriesRate / 100.0 *
							Integer.parseInt(repsInput.getText().toString()) *
							Integer.parseInt(setsInput.getText().toString());
				} else {
					if (repsInput.getText().toString().isEmpty()) {
						CommonUtils.showToast(AddWorkoutActivity.this, R.string.show_cizu);
						return;
					}
					else if (setsInput.getText().toString().isEmpty()) {
						CommonUtils.showToast(AddWorkoutActivity.this, R.string.show_zu);
						return;
					}

					totalCalories = caloriesRate / 100.0 *
							Integer.parseInt(repsInput.getText().toString()) *
							Integer.parseInt(setsInput.getText().toString());
				}

				// startMode 2 updates the record named by recordId; every other mode creates a new
				// record.
				if (startMode == 2) { // modify workout
					updateWorkout(getBaseContext());
				} else { // add workout
					addWorkout(getBaseContext());
				}
            }
        });
    }

    private void addWorkout(final Context context) {
		String spec = specInput.getText().toString();
		String reps = repsInput.getText().toString();
		String sets = setsInput.getText().toString();

		// The dose joins the raw text of all three fields, whether or not their rows are visible.
		// Spec 20, reps 10 and sets 3 give "20*10*3"; an empty spec gives "10*3"; empty reps and
		// sets give "20".
		String dose = spec + "*" + reps + "*" + sets;

		if (spec.equals("")) {
			dose = reps + "*" + sets;
		}

		if (reps.equals("") && sets.equals("")) {
			dose = spec;
		}

		// recordId is 0 here unless the activity was opened in modify mode.
		ExerciseItem exerciseItem = new ExerciseItem(recordId, workoutId, dose);
		ActivityHelper activityHelper = ActivityHelper.getInstance(context, null);
		// The workout is stamped with the user id from ActivityHelper and the start of today from
		// CommonUtils.
		Workout workout = new Workout(activityHelper.getUser(context).getId(), CommonUtils.getTodayStartMillis(), exerciseItem);
		// On failure the activity stays open so the input is kept; only success finishes it.
		WorkoutManager.getInstance().addWorkout(workout, context, new WorkoutCallback() {
			@Override
			public void onFailure(ApiError apiError) {
				Log.d("AddWorkoutActivity:", "FailureHandler: add workout fail");
				CommonUtils.showToast(context, R.string.add_workout_fail);
			}

			@Override
			public void onSuccess(ArrayList<Workout> workouts) {
				Log.d("AddWorkoutActivity:", "SuccessHandler: add workout success");
				CommonUtils.showToast(context, R.string.add_workout_success);
				AddWorkoutActivity.this.finish();
			}
		});
    }

    private void updateWorkout(final Context context) {
		String spec = specInput.getText().toString();
		String reps = repsInput.getText().toString();
		String sets = setsInput.getText().toString();

		// Same dose rules as addWorkout.
		String dose = spec + "*" + reps + "*" + sets;

		if (spec.equals("")) {
			dose = reps + "*" + sets;
		}

		if (reps.equals("") && sets.equals("")) {
			dose = spec;
		}

		// Only recordId and the dose are sent, so the workout id is not changed by an update.
		WorkoutManager.getInstance().updateWorkout(recordId, dose, context, new WorkoutCallback() {
			@Override
			public void onFailure(ApiError apiError) {
				Log.d("AddWorkoutActivity:", "update workout fail");
				CommonUtils.showToast(context, R.string.update_workout_fail);
			}

			@Override
			public void onSuccess(ArrayList<Workout> workouts) {
				Log.d("AddWorkoutActivity:", "update workout success");
				CommonUtils.showToast(context, R.string.update_workout_success);
				AddWorkoutActivity.this.finish();
			}
		});
    }

    private void setDeleteClick() {
		this.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Unlike add and update, the activity finishes after either outcome of the delete.
				WorkoutManager.getInstance().deleteWorkout(recordId, getBaseContext(), new WorkoutCallback() {
					@Override
					public void onFailure(ApiError apiError) {
						Log.d("TAG", "delete_workout_fail");
						CommonUtils.showToast(getBaseContext(), R.string.delete_workout_fail);
						AddWorkoutActivity.this.finish();
					}

					@Override
					public void onSuccess(ArrayList<Workout> workouts) {
						Log.d("TAG", "delete_workout_success");
						CommonUtils.showToast(getBaseContext(), R.string.delete_workout_success);
						AddWorkoutActivity.this.finish();
					}
				});
            }
        });
    }

	private String findTypeName(int wTypeId) {
		// Rebuilds the type list from FoodSearcher on each call and scans it linearly; returns
		// null when no type has the id.
		List<Map<String, Object>> typeItems = loadTypeItems();
		int len = typeItems.size();
		for (int i = 0; i < len; i++){
			// The stored Integer is unboxed for the comparison.
			if (wTypeId == (Integer) typeItems.get(i).get("id"))
				return (String)typeItems.get(i).get("typename");
		}
		return null;
	}

	private WorkoutInfo getDefaultWorkout(int id) {
		// Also replaces the workoutNames cache used by the name list.
		workoutNames = FoodSearcher.getInstance().getWorkoutsByType(id, getBaseContext());
		return workoutNames.get(0);
	}

	private String getUnitName(int id) {
		return FoodSearcher.getInstance().getWorkoutInfo(id, getBaseContext()).getUnit();
	}

	/**
	 * Any other unit string leaves the row visibility unchanged. In modify mode the inputs are
	 * prefilled. Minutes put getDuration() in spec. The weight unit puts getSets() in spec,
	 * getReps() in reps and getDuration() in sets. The reps unit puts getReps() in reps and
	 * getDuration() in sets.
	 */
	private void applyUnitLayout(String unitString) {
		// "分钟", "公斤*次/组*组", "次/组*组"
		if (unitString.equals("分钟")) {
			specLayout.setVisibility(View.VISIBLE);
			specLabel.setText("时间");
			repsLayout.setVisibility(View.GONE);
			setsLayout.setVisibility(View.GONE);
			if (startMode == 2)
				specInput.setText(Integer.toString(workoutItem.getDuration()));
		} else if (unitString.equals("公斤*次/组*组")){
			specLayout.setVisibility(View.VISIBLE);
			specLabel.setText("公斤");
			repsLayout.setVisibility(View.VISIBLE);
			setsLayout.setVisibility(View.VISIBLE);
			if (startMode == 2) {
				specInput.setText(Integer.toString(workoutItem.getSets()));
				repsInput.setText(Integer.toString(workoutItem.getReps()));
				setsInput.setText(Integer.toString(workoutItem.getDuration()));
			}
		} else if (unitString.equals("次/组*组")){
			specLayout.setVisibility(View.GONE);
			repsLayout.setVisibility(View.VISIBLE);
			setsLayout.setVisibility(View.VISIBLE);
			if (startMode == 2) {
				repsInput.setText(Integer.toString(workoutItem.getReps()));
				setsInput.setText(Integer.toString(workoutItem.getDuration()));
			}
		}
	}

    /**
     * Also refreshes the workoutTypes field; the returned list of maps is what the adapter
     * and findTypeName use. The keys "id" and "typename" are read by the type click handler and
     * findTypeName.
     */
    private List<Map<String, Object>> loadTypeItems() {
        List<Map<String, Object>> typeItems = new ArrayList<Map<String, Object>>();

		this.workoutTypes = FoodSearcher.getInstance().getWorkoutTypes(getBaseContext());

        Map<String, Object> map = null;
        for (WorkoutType elem : this.workoutTypes) {
            map = new HashMap<String, Object>();
            map.put("id", elem.getId());
            map.put("typename", elem.getName());
            typeItems.add(map);
        }

        return typeItems;
    }

    /**
     * Each map carries "id", "name", "type", "unit" and "calories". The name list displays "name",
     * and the name click handler reads "name", "unit", "id" and "calories", so renaming a key
     * breaks those casts. Also replaces the workoutNames cache.
     */
    private List<Map<String, Object>> buildNameItems(int typeId) {
		List<Map<String, Object>> nameItems = new ArrayList<Map<String, Object>>();

		workoutNames = FoodSearcher.getInstance().getWorkoutsByType(typeId, getBaseContext());

		Map<String, Object> map = null;
        for(WorkoutInfo wi: workoutNames) {
            map = new HashMap<String, Object>();
            map.put("id", wi.getId());
            map.put("name", wi.getName());
            map.put("type", wi.getTypeId());
            map.put("unit", wi.getUnit());
            map.put("calories", wi.getCalories());
            nameItems.add(map);
        }

        return nameItems;
	}
}
