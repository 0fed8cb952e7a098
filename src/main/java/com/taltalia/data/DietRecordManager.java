package com.taltalia.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** The recent-foods history: one entry per food a user added, newest first. */
public class DietRecordManager {
    private static DietRecordManager instance;

    private DietRecordManager() {
    }

    public static synchronized DietRecordManager getInstance() {
        if (instance == null) {
            instance = new DietRecordManager();
        }
        return instance;
    }

    public ArrayList<DietRecord> loadRecords(int uid, Context context) {
        ArrayList<DietRecord> records = DayDataCenter.getInstance().loadFoodHistory(uid, context);
        Collections.sort(records, new Comparator<DietRecord>() {
            @Override
            public int compare(DietRecord a, DietRecord b) {
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        return records;
    }

    /** Adding a food already in the history only moves it to the top. */
    public void saveRecord(DietRecord record, Context context) {
        DayDataCenter.getInstance().saveFoodHistory(record, context);
    }
}
