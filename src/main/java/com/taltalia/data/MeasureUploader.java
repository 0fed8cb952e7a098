/*
 * Keeps a user's scale measurements in DayDataCenter and syncs them with the server through one
 * shared instance. uploadRecord writes the new record to the unsaved table, then posts every
 * unsaved record of the user as one JSON array. When the server answers, it writes that same list
 * to the saved table and gives the callback a fresh merged read. deleteRecord changes the local
 * tables only after the server answers. Both reads join saved and unsaved rows and order them with
 * oldestFirst.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Body measurements. A new record goes first into the unsaved table; each upload sends every
 * unsaved record of the user, and those the server took move to the saved table. Reads give both,
 * oldest first, so the last element is the latest measurement.
 */
public class MeasureUploader {
    /**
     * Created on first use by getInstance; the class keeps no other state.
     */
    private static MeasureUploader instance;

    private MeasureUploader() {
    }

    /**
     * Synchronized, so two threads that call at once cannot each create their own instance.
     */
    public static synchronized MeasureUploader getInstance() {
        if (instance == null) {
            instance = new MeasureUploader();
        }
        return instance;
    }

    /**
     * Sorts the given list in place and returns that same list. Collections.sort is stable, so on
     * equal timestamps the saved rows, which callers add first, stay ahead of the unsaved ones.
     */
    private static ArrayList<MeasureRecord> oldestFirst(ArrayList<MeasureRecord> records) {
        Collections.sort(records, new Comparator<MeasureRecord>() {
            @Override
            public int compare(MeasureRecord a, MeasureRecord b) {
                // Long.compare is used instead of subtracting the timestamps, since casting a long
                // difference to int could overflow and flip the order.
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
        return records;
    }

    public ArrayList<MeasureRecord> getRecords(int uid, Context context) {
        // The list returned by the saved-table load is the one that gets extended and sorted.
        ArrayList<MeasureRecord> records = DayDataCenter.getInstance().loadSavedHealthRecords(uid, context);
        records.addAll(DayDataCenter.getInstance().loadAllUnsavedHealthRecords(uid, context));
        return oldestFirst(records);
    }

    /** The records with from <= timestamp < to (ms). */
    public ArrayList<MeasureRecord> getRecords(int uid, long from, long to, Context context) {
        DayDataCenter center = DayDataCenter.getInstance();
        // The same join as the method above, with both tables filtered to the range before they
        // are merged.
        ArrayList<MeasureRecord> records = center.loadSavedHealthRecordsInRange(uid, from, to, context);
        records.addAll(center.loadUnsavedHealthRecordsInRange(uid, from, to, context));
        return oldestFirst(records);
    }

    /** Keeps the record as unsaved, then uploads all unsaved records; a failure leaves them unsaved. */
    public void uploadRecord(final int uid, MeasureRecord record, final Context context,
                             final MeasureCallback callback) {
        // The record is stored before the unsaved list is loaded, so it is part of this upload.
        // Records left over from earlier failed uploads go along with it.
        DayDataCenter.getInstance().saveUnsavedHealthRecord(record, context);
        // The list is final and captured by the handler, so the rows marked saved are exactly the
        // rows that were sent.
        final ArrayList<MeasureRecord> unsaved = DayDataCenter.getInstance().loadAllUnsavedHealthRecords(uid, context);
        JSONArray records = new JSONArray();
        try {
            for (MeasureRecord r : unsaved) {
                // Milliseconds become seconds by integer division, so 1500 ms is sent as 1.
                // MeasureRecord(JSONObject) multiplies by 1000 when it reads the server form.
                records.put(new JSONObject().put("dev_mac", r.getDevMac())
                        .put("timestamp", r.getTimestamp() / 1000).put("items", r.getItems()));
            }
        } catch (JSONException e) {
            // Nothing is sent, and the new record stays in the unsaved table for a later upload.
            callback.onError(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("records", records.toString());
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/measures/upload", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        // The answer's body is not read: any successful answer marks the whole
                        // sent list as saved.
                        DayDataCenter.getInstance().saveHealthRecords(unsaved, context);
                        // The callback gets a fresh local read, not the server's answer.
                        callback.onSuccess(getRecords(uid, context));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }

    /** Deletes the record taken at timestamp (ms) on the server, then here. */
    public void deleteRecord(final int uid, final long timestamp, final Context context,
                             final MeasureCallback callback) {
        RequestParams params = new RequestParams();
        // The timestamp is sent in seconds, so 1500 ms becomes 1.
        params.put("timestamp", timestamp / 1000);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/measures/delete", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        // Both tables are cleared for this timestamp, because the record may sit
                        // in either one. An error answer leaves both tables untouched.
                        DayDataCenter.getInstance().deleteHealthRecord(uid, timestamp, context);
                        DayDataCenter.getInstance().deleteUnsavedHealthRecord(uid, timestamp, context);
                        callback.onSuccess(getRecords(uid, context));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }
}
