package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * A meal's record (user, meal type tid, day start): its foods and photos. Each change is made on
 * the server first and then in DayDataCenter's diet tables; the callbacks get the meal as stored.
 * The server's form of a meal is DayRecord's: uid, tid, timestamp (s), foods [{fid, count}], photos [{img}].
 */
public class DietUploader {
    private static DietUploader instance;

    private DietUploader() {
    }

    public static synchronized DietUploader getInstance() {
        if (instance == null) {
            instance = new DietUploader();
        }
        return instance;
    }

    /** The stored meal, or null when none is stored. */
    public DayRecord getDayRecord(int uid, int tid, Long dayStart, Context context) {
        return DayDataCenter.getInstance().loadDietRecord(uid, tid, dayStart, context);
    }

    private static RequestParams mealParams(int tid, Long dayStart) {
        RequestParams params = new RequestParams();
        params.put("tid", tid);
        params.put("timestamp", dayStart / 1000);
        return params;
    }

    /** Sends a meal change; on success the change is applied locally and the meal read back. */
    private void send(String path, RequestParams params, final Context context, final LocalChange change,
                      final PhotoDeleteCallback callback) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + path, params, new ApiClient.ResultHandler() {
            @Override
            public void onResult(JSONObject result) throws JSONException {
                DayRecord server = new DayRecord(result.getJSONObject("data"), context);
                change.apply(server);
                DayRecord stored = getDayRecord(server.getUid(), server.getTid(), server.getTimestamp(), context);
                ArrayList<DayRecord> records = new ArrayList<>();
                records.add(stored != null ? stored : server);
                callback.onSuccess(records);
            }

            @Override
            public void onError(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    private interface LocalChange {
        void apply(DayRecord server);
    }

    /** Adds the record's foods to the meal; a food already there adds up its count. */
    public void upload(DayRecord record, Context context, DietCallback callback) {
        RequestParams params = mealParams(record.getTid(), record.getTimestamp());
        JSONArray foods = new JSONArray();
        try {
            for (DietFoodEntry entry : record.getFoods()) {
                foods.put(new JSONObject().put("fid", entry.getFid()).put("count", entry.getCount()));
            }
        } catch (JSONException e) {
            callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT));
            return;
        }
        params.put("foods", foods.toString());
        sendDiet("/diets/add", params, context, callback);
    }

    /** Sets the count of the record's one food. */
    public void updateDiet(DayRecord record, Context context, DietCallback callback) {
        RequestParams params = mealParams(record.getTid(), record.getTimestamp());
        params.put("fid", record.getFoods().get(0).getFid());
        params.put("count", record.getFoods().get(0).getCount());
        sendDiet("/diets/update", params, context, callback);
    }

    private void sendDiet(String path, RequestParams params, final Context context, final DietCallback callback) {
        send(path, params, context, new LocalChange() {
            @Override
            public void apply(DayRecord server) {
                DayDataCenter.getInstance().saveDietRecord(server, context);
            }
        }, new PhotoDeleteCallback() {
            @Override
            public void onSuccess(ArrayList<DayRecord> records) {
                callback.onSuccess(records.get(0), records.get(0).getFoods().size());
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    public void deleteFoodItem(final Long dayStart, int uid, final int tid, final int fid, final Context context,
                               PhotoDeleteCallback callback) {
        RequestParams params = mealParams(tid, dayStart);
        params.put("fid", fid);
        send("/diets/deleteItem", params, context, new LocalChange() {
            @Override
            public void apply(DayRecord server) {
                DayDataCenter.getInstance().deleteDietItem(dayStart, tid, fid, context);
            }
        }, callback);
    }

    /** Uploads a JPEG as the meal's photo; the file stays its local copy. */
    public void uploadPhoto(final int uid, final int tid, final Long dayStart, final File jpeg, final Context context,
                            PhotoDeleteCallback callback) {
        RequestParams params = mealParams(tid, dayStart);
        try {
            params.put("photo", jpeg, "image/jpeg");
        } catch (FileNotFoundException e) {
            callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT));
            return;
        }
        send("/diets/uploadPhoto", params, context, new LocalChange() {
            @Override
            public void apply(DayRecord server) {
                ArrayList<DietPhoto> photos = server.getPhotos();
                String uri = photos.get(photos.size() - 1).getImageUri();
                DayDataCenter.getInstance().saveDietPhoto(new DietPhoto(uri, jpeg.getPath()), uid, dayStart, tid,
                        context);
            }
        }, callback);
    }

    /** Deletes a photo of the current user's meal. */
    public void deletePhoto(final long timestamp, final int tid, final String imageUri, final Context context,
                            PhotoDeleteCallback callback) {
        RequestParams params = mealParams(tid, timestamp);
        params.put("img", imageUri);
        send("/diets/deletePhoto", params, context, new LocalChange() {
            @Override
            public void apply(DayRecord server) {
                DayDataCenter.getInstance().deleteDietPhoto(timestamp, tid, imageUri, context);
            }
        }, callback);
    }
}
