/*
 * Runs SQL queries on the in-memory catalogue that FoodSportDbHelper.getDatabase opens, and turns
 * each row into a FoodItem, WorkoutInfo or WorkoutType. Most public methods hand their SQL to
 * queryFoods or queryWorkouts. Those read columns by position, so each SELECT must list the
 * columns in the order the constructors take them. When the catalogue cannot be opened the
 * database is null and every query returns an empty list, so the single-item lookups return null.
 */
package com.taltalia.data.catalog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltalia.data.db.FoodSportDbHelper;

import java.util.ArrayList;

/** Looks foods and sports up in the food-and-sport catalogue. */
public class FoodSearcher {
    private static FoodSearcher instance;

    private FoodSearcher() {
    }

    public static FoodSearcher getInstance() {
        if (instance == null) {
            instance = new FoodSearcher();
        }
        return instance;
    }

    /** Foods whose name holds the keyword, all of them for ""; never null. */
    public ArrayList<FoodItem> search(String keyword, Context context) {
        // The keyword is wrapped in % and bound as a parameter; a % or _ inside it still acts as a
        // LIKE wildcard. Results come grouped by type, then by id.
        return queryFoods("SELECT id, name, type, calories, unit FROM food WHERE name LIKE ? ORDER BY type, id",
                new String[]{"%" + keyword + "%"}, context);
    }

    /** The food with this id, or null. */
    public FoodItem getFood(int foodId, Context context) {
        ArrayList<FoodItem> foods = queryFoods("SELECT id, name, type, calories, unit FROM food WHERE id=?",
                new String[]{Integer.toString(foodId)}, context);
        // An empty list means there is no row with that id, or no open catalogue.
        return foods.isEmpty() ? null : foods.get(0);
    }

    /** The sport with this id, or null. */
    public WorkoutInfo getWorkoutInfo(int workoutId, Context context) {
        ArrayList<WorkoutInfo> workouts = queryWorkouts("WHERE id=?", Integer.toString(workoutId), context);
        return workouts.isEmpty() ? null : workouts.get(0);
    }

    public ArrayList<WorkoutInfo> getWorkoutsByType(int typeId, Context context) {
        // Sports of one kind, in id order; empty when the kind has none.
        return queryWorkouts("WHERE type_id=?", Integer.toString(typeId), context);
    }

    public ArrayList<WorkoutType> getWorkoutTypes(Context context) {
        ArrayList<WorkoutType> types = new ArrayList<>();
        SQLiteDatabase db = FoodSportDbHelper.getDatabase(context);
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT id, name FROM workout_type ORDER BY id", null);
            // Columns are read by position: 0 is id, 1 is name.
            while (cursor.moveToNext()) {
                types.add(new WorkoutType(cursor.getInt(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return types;
    }

    private ArrayList<FoodItem> queryFoods(String sql, String[] args, Context context) {
        ArrayList<FoodItem> foods = new ArrayList<>();
        SQLiteDatabase db = FoodSportDbHelper.getDatabase(context);
        if (db != null) {
            Cursor cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                foods.add(new FoodItem(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getString(4)));
            }
            cursor.close();
        }
        return foods;
    }

    private ArrayList<WorkoutInfo> queryWorkouts(String where, String arg, Context context) {
        ArrayList<WorkoutInfo> workouts = new ArrayList<>();
        SQLiteDatabase db = FoodSportDbHelper.getDatabase(context);
        if (db != null) {
            // Only the WHERE text is joined into the SQL; the value is bound through the single ?
            // it holds, so where must contain exactly one ?.
            Cursor cursor = db.rawQuery("SELECT id, type_id, name, unit, calories FROM workout " + where
                    + " ORDER BY id", new String[]{arg});
            while (cursor.moveToNext()) {
                workouts.add(new WorkoutInfo(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4)));
            }
            cursor.close();
        }
        return workouts;
    }
}
