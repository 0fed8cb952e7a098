/*
 * Android screen for picking a food and logging it to one meal of today's diet. On creation it
 * reads the meal type and current user, turns that user's saved diet records into a recent-food
 * list and shows it; if there are none, it runs an empty-keyword catalog search in the background
 * instead. Typing in the search box starts a background search whose results replace the list, and
 * clearing the box brings the recent list back. Tapping a row opens a dialog where the amount is
 * entered and the calorie total follows it. Confirming uploads a one-entry day record, and on
 * success stores a local diet record.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.DayRecord;
import com.taltalia.data.DietCallback;
import com.taltalia.data.DietFoodEntry;
import com.taltalia.data.DietRecord;
import com.taltalia.data.DietRecordManager;
import com.taltalia.data.DietUploader;
import com.taltalia.data.catalog.FoodItem;
import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.components.FoodDialog;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

/**
 * Holds the shared state between the list, the search box and the dialog; the dialog field is
 * reused by nested listeners.
 */
public class AddFoodActivity extends CommonActionBarActivity {
    /**
     * Replaced each time a row is tapped; the calorie watcher and the confirm button read this
     * field, so they always act on the most recently opened dialog.
     */
    private FoodDialog foodDialog;
    /**
     * Meal type taken from the launching intent and copied into every uploaded day record.
     */
    private int dietType;
    private int userId;

    /**
     * Saved records for the current user, kept only to build the recent-food list below.
     */
    private ArrayList<DietRecord> dietRecords;
    /**
     * Recent foods, in record order; shown at start and whenever the search box is emptied.
     */
    private ArrayList<FoodItem> foodItems;

    /**
     * Latest result set delivered by a finished search task.
     */
    private ArrayList<FoodItem> searchResults;

    private ListView foodListView;
    private EditText searchEditText;
    private FoodAdapter adapter;

    /**
     * Indexed by food type minus one, so type 1 maps to index 0 and type 21 to index 20; type 99
     * also uses index 20, the last entry.
     */
    public static int[] foodIcons = {
            R.drawable.image_selector_food_cereal,
            R.drawable.image_selector_food_starch,
            R.drawable.image_selector_food_dry_beans,
            R.drawable.image_selector_food_vegetables,
            R.drawable.image_selector_food_bacteria_and_algae,
            R.drawable.image_selector_food_fruit,
            R.drawable.image_selector_food_nut,
            R.drawable.image_selector_food_meat,
            R.drawable.image_selector_food_poultry,
            R.drawable.image_selector_food_milk,
            R.drawable.image_selector_food_egg,
            R.drawable.image_selector_food_aquatic_product,
            R.drawable.image_selector_food_baby,
            R.drawable.image_selector_food_snack,
            R.drawable.image_selector_food_fast_food,
            R.drawable.image_selector_food_drink,
            R.drawable.image_selector_food_alcohol_drink,
            R.drawable.image_selector_food_sweetmeat,
            R.drawable.image_selector_food_grease,
            R.drawable.image_selector_food_condiment,
            R.drawable.image_selector_food_other,
    };

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the view lookups.
     */
    private class ViewHolder{
        ImageView icon;
        TextView name;
        TextView calories;
        TextView unit;
    }


    /**
     * Shows whatever list was last passed to setItems; the list is held by reference, not copied,
     * and showFoods sets it before the list view is attached.
     */
    private class FoodAdapter extends BaseAdapter {

        private ArrayList<FoodItem> items;

        public void setItems(ArrayList<FoodItem> newItems) {
            items = newItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        /**
         * Recomputes the dialog's calorie total each time the amount text changes, using the
         * values of the food whose row opened the dialog.
         */
        private class CalorieTextWatcher implements TextWatcher{
            int caloriesPerUnit;
            String unitName;


            private void setCaloriesPerUnit(int newCaloriesPerUnit){
                caloriesPerUnit = newCaloriesPerUnit;
            }

            private void setUnitName(String newUnitName){
                unitName = newUnitName;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only digits are kept, so an input such as "12g" is read as 12.
                String content = s.toString().replaceAll("\\D+","");
                Log.d("[AddFoodActivity]:", "onTextChanged: text:"+s.toString());
                // An empty or digit-free amount shows a total of 0.0 instead of failing to parse.
                if(content.equals("")){
                    foodDialog.getCaloriesView().setText(String.format(getResources().getString(R.string.food_double_calories),0.0));
                }else{
                    double count = Double.parseDouble(content);
                    double totalCalories;
                    // The count is a double, so the division keeps fractions: 150 g of a
                    // 350-calorie food gives 150 * 350 / 100 = 525.0, while 3 of a food with a
                    // unit and 80 calories gives 240.0.
                    if(unitName ==null || unitName.isEmpty()){
                        // without a unit the calories are given per 100 g
                        totalCalories = count * caloriesPerUnit / 100;
                    }else{
                        totalCalories = count * caloriesPerUnit;
                    }
                    foodDialog.getCaloriesView().setText(String.format(getResources().getString(R.string.food_double_calories), totalCalories));
                }
            }
        }
        /**
         * A new watcher is built for every dialog, carrying that food's calories and unit.
         */
        private CalorieTextWatcher calorieWatcher;



        /**
         * Binds one row and attaches the click handler that opens the amount dialog for that row's
         * food.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("[AddFoodActivity]:", "get view: "+position);

            ViewHolder holder;

            if(items.size()>0){
                // Rows are inflated only when the list has no recycled view to reuse.
                if (convertView == null) {
                    convertView = View.inflate(getBaseContext(), R.layout.item_food_lv, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_food_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_food_name);
                    holder.calories = (TextView) convertView.findViewById(R.id.tv_food_value);
                    holder.unit = (TextView) convertView.findViewById(R.id.tv_food_unit_count);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Final so the click handler keeps the item bound to this call, even after the row
                // view is recycled for another position.
                final FoodItem item = items.get(position);

                // type 99 uses the last ("other") icon
                final int iconIndex;
                // Type 99 would give index 98 under the minus-one rule, so it is mapped directly
                // to the last icon.
                if(item.getType()== 99){
                    iconIndex = 20;
                }else {
                    iconIndex = item.getType() - 1;
                }

                holder.icon.setImageResource(foodIcons[iconIndex]);
                holder.name.setText(item.getName());
                holder.calories.setText(Integer.toString(item.getCalories()));


                String unit;
                // A food without a unit is labelled per 100g, matching the per-100 g arithmetic in
                // the calorie watcher.
                if(item.getUnit()==null || item.getUnit().isEmpty()){
                    unit = getString(R.string.default_calories_unit)+"/"+"100g";
                }else{
                    unit = getString(R.string.default_calories_unit)+"/"+item.getUnit();
                }
                holder.unit.setText(unit);


                // Set again on every bind because recycled rows would otherwise still open the
                // food they showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A fresh dialog per tap; assigning it to the field is what makes the
                        // watcher and buttons below reach it.
                        foodDialog = new FoodDialog(AddFoodActivity.this,
                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                        // On API level 21 and above the dialog is created explicitly before it is
                        // shown.
                        if(Build.VERSION.SDK_INT >= 21){
                            foodDialog.create();
                        }
                        foodDialog.show();
                        foodDialog.setDialogTitle(getResources().getString(R.string.add_diet));

                        foodDialog.setFoodIcon(foodIcons[iconIndex]);
                        foodDialog.setFoodName(item.getName());
                        foodDialog.setCaloriesText(String.format(getResources().getString(R.string.food_calories),Integer.toString(item.getCalories())));

                        // The default amount is 100 g without a unit or 1 with one; either way the
                        // total equals the food's listed calories (100 * c / 100 = c, and 1 * c =
                        // c), which is what the calories text already says.
                        if(item.getUnit() == null || item.getUnit().isEmpty()){
                            foodDialog.getCountInput().setText(Integer.toString(100));
                            foodDialog.getUnitView().setText(getResources().getString(R.string.ke));
                        }else{
                            foodDialog.getCountInput().setText(Integer.toString(1));
                            foodDialog.getUnitView().setText(item.getUnit());
                        }
                        // Added after the default amount is set, so filling in that default does
                        // not trigger a recalculation.
                        calorieWatcher=new CalorieTextWatcher();
                        calorieWatcher.setCaloriesPerUnit(item.getCalories());
                        calorieWatcher.setUnitName(item.getUnit());
                        foodDialog.getCountInput().addTextChangedListener(calorieWatcher);

                        foodDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                foodDialog.dismiss();
                            }
                        });

                        // Confirming with an empty amount only shows a toast and keeps the dialog
                        // open; otherwise the amount is parsed and handed to addFood.
                        foodDialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String countString = foodDialog.getCountInput().getText().toString();
                                if(countString.equals("")){
                                    CommonUtils.showToast(getBaseContext(),R.string.please_input_count);
                                }else{
                                    int count = Integer.parseInt(countString);
                                    addFood(item, foodDialog, count);
                                }
                            }
                        });
                    }
                });
            }
            else{
                convertView=null;
            }
            return convertView;
        }

    }


    /**
     * The order matters: the user id must be read before records are loaded, and the recent list
     * must exist before the list view and the fallback search use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_food);

        readIntentData();
        loadDietRecords();

        initViews();
        // Runs a catalog search only when the recent list turned out empty.
        startLoading();

    }

    private void initViews(){
        setActivityTitle();
        initSearchBox();
        initListView();

    }

    private void setActivityTitle() {
        setTitle(R.string.add_food);
    }

    private void initSearchBox(){

        searchEditText= (EditText) findViewById(R.id.et_content);


        bindSearchListeners();

    }


    /**
     * Falls back to meal type 1 when the intent carries no "type" extra.
     */
    private void readIntentData(){
        Intent intent = getIntent();
        dietType = intent.getIntExtra("type", 1);

        // The user id comes from the shared helper's current user, not from the intent.
        userId = ActivityHelper.getInstance(getBaseContext(), null).getUser(getBaseContext()).getId();
    }



    private void initListView(){
        foodListView = (ListView) findViewById(R.id.lv_food_detail);
        refreshFoodList();
    }


    private void startLoading(){
        loadInitialFoods();
    }


    /**
     * The first call creates the adapter and attaches it; later calls swap in the new list and
     * tell the list view to redraw.
     */
    private void showFoods(ArrayList<FoodItem> foods){

        if(adapter==null){
            adapter = new FoodAdapter();
            adapter.setItems(foods);
            foodListView.setAdapter(adapter);
        }else{
            adapter.setItems(foods);
            adapter.notifyDataSetChanged();
        }
    }




    /**
     * Searches the food catalog off the main thread with the first argument as keyword; an empty
     * keyword is used for the initial load.
     */
    class LoadFoodTask extends AsyncTask<String, Integer, ArrayList<FoodItem>> {
        private ArrayList<FoodItem> foods;
        @Override
        protected ArrayList<FoodItem> doInBackground(String... content) {
            String text=content[0];
            foods= FoodSearcher.getInstance().search(text, getBaseContext());
            return foods;
        }

        @Override
        protected void onPostExecute(ArrayList<FoodItem> foods) {
            super.onPostExecute(foods);
            // Delivered on the main thread, so it can update the list directly; a task cancelled
            // with cancel(true) does not reach this method.
            searchResults = foods;

            showFoods(searchResults);
        }

    }

    private void refreshFoodList(){
        showFoods(foodItems);
    }

    /**
     * Each saved record is converted into a displayable food item, keeping the records' order.
     */
    private void loadDietRecords(){
        foodItems = new ArrayList<>();

        dietRecords = DietRecordManager.getInstance().loadRecords(userId, getBaseContext());
        for(DietRecord record:dietRecords){
            foodItems.add(record.toFoodItem(getBaseContext()));
        }
    }

    /**
     * If the window has no decor view yet there is no token to hide the keyboard with, so nothing
     * is done.
     */
    private void hideKeyboard(){
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * The text watcher drives searching; the focus listener only manages the hint.
     */
    private void bindSearchListeners(){
        searchEditText.addTextChangedListener(new SearchTextWatcher());

        searchEditText.setOnFocusChangeListener(new HintFocusListener());
    }

    // hides the hint while the search box has focus and restores it afterwards
    private class HintFocusListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // The hint is stashed in the view's tag so it can be restored when focus leaves,
                // falling back to the current hint if nothing was stashed.
                String hintText = searchEditText.getHint().toString();
                searchEditText.setTag(hintText);
                searchEditText.setHint("");
            } else {
                Object savedHint = searchEditText.getTag();
                String hintText = savedHint != null ? savedHint.toString() : searchEditText.getHint().toString();
                searchEditText.setHint(hintText);
            }

        }
    }

    /**
     * Keeps the last started search so that a newer keystroke can cancel it before it overwrites
     * the list with older results.
     */
    private class SearchTextWatcher implements TextWatcher{

        private LoadFoodTask searchTask;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the box directly; the text is the same as the edited text passed in.
            CharSequence content = searchEditText.getText();
            String keywords = content.toString();
            if (!content.toString().isEmpty()) {
                // Only a task already running is cancelled; a task still pending or finished is
                // left alone.
                if(searchTask!=null &&searchTask.getStatus()== AsyncTask.Status.RUNNING){
                    searchTask.cancel(true);
                }
                searchTask = new LoadFoodTask();
                searchTask.execute(keywords);
            }else{
                // Clearing the box shows the recent-record list, not the result of the initial
                // empty search; a search still running is cancelled so it cannot replace it.
                if(searchTask!=null &&searchTask.getStatus()== AsyncTask.Status.RUNNING){
                    searchTask.cancel(true);
                }
                showFoods(foodItems);
            }
        }
    }


    private void loadInitialFoods() {
        loadFoodsIfEmpty();
    }

    /**
     * The empty-keyword search fills the list only when the user has no recent foods.
     */
    private void loadFoodsIfEmpty() {
        if (foodItems.size() == 0) {
            new LoadFoodTask().execute("");
        }
    }

    /**
     * Sends a single food entry, with the chosen amount, as a day record stamped with the start of
     * today and this screen's meal type.
     */
    private void addFood(final FoodItem food, final FoodDialog foodDialog, int count){
        ArrayList<DietFoodEntry> foodEntries = new ArrayList<>();
        foodEntries.add(new DietFoodEntry(food.getId(),count));
        DayRecord recordItem = new DayRecord(userId,dietType,CommonUtils.getTodayStartMillis(),foodEntries);

        DietUploader uploader =  DietUploader.getInstance();
        uploader.upload(recordItem, getBaseContext(), new DietCallback() {
            @Override
            public void onSuccess(DayRecord record, int resultCount) {
                CommonUtils.showToast(getBaseContext(), R.string.success_add_diet);

                // On success the food is also saved locally with the current time, so it shows up
                // among recent foods the next time this screen loads its records; the list on
                // screen is not refreshed now.
                DietRecordManager.getInstance().saveRecord(new DietRecord(userId, CommonUtils.getCurrentTimeMillis(), food.getId()),getBaseContext());
                hideKeyboard();
                foodDialog.dismiss();
            }

            @Override
            public void onFailure(ApiError error) {
                // Both outcomes hide the keyboard and close the dialog that was confirmed, so a
                // failed upload has to be retried from the list.
                CommonUtils.showToast(getApplicationContext(), R.string.fail_add_diet);
                hideKeyboard();
                foodDialog.dismiss();
            }
        });
    }
}
