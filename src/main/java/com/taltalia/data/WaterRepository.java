/*
 * Single shared entry point for water data: reads go to the local store in DayDataCenter, writes
 * and fetches go to the server through ApiClient. addWater caches the new record first and then
 * posts its amount. fetchWater asks for records from a start time, parses the "result.data" array,
 * saves it locally and then hands the list to the callback. Both requests turn HTTP failures into
 * ApiError codes with the same status mapping.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.taltalia.data.util.TimeUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterRepository {
    /**
     * Created eagerly when the class loads; the class keeps no other state.
     */
    private static WaterRepository instance = new WaterRepository();

    private WaterRepository() {}

    public static WaterRepository getInstance() {
        return instance;
    }

    /**
     * Each element becomes a WaterRecord; if an element is not an object the loop stops, and the
     * records parsed before it are still returned.
     */
    private ArrayList<WaterRecord> parseWaterRecords(JSONArray jsonWaterRecordArray) {
        ArrayList<WaterRecord> waterRecords = new ArrayList<WaterRecord>();
        try {
            for (int i = 0; i < jsonWaterRecordArray.length(); ++ i) {
                JSONObject jsonWaterRecord = jsonWaterRecordArray.getJSONObject(i);
                WaterRecord waterRecord = new WaterRecord(jsonWaterRecord);
                waterRecords.add(waterRecord);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return waterRecords;
    }

    /**
     * Reads only the local store for the user DayDataCenter reports as current; no request is
     * sent.
     */
    public ArrayList<WaterRecord> getDayWaters(Long startTime, Context context) {
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        return DayDataCenter.getInstance().loadWaterRecords(uid, startTime, context);
    }

    public ArrayList<WaterRecord> getWaterRecords(Long startTime, Long endTime, Context context) {
        int uid = DayDataCenter.getInstance().getCurrentUid(context);
        return DayDataCenter.getInstance().loadWaterRecordsInRange(uid, startTime, endTime, context);
    }

    /**
     * The record is cached locally before the request is sent, so the cache holds it even if the
     * upload fails. The callback gets a String through onSuccess, or an ApiError through onFailure.
     */
    public void addWater(int uid, int value, Context context, final CancelBookingCallback callback) {
        Log.d("DAY_WATER_MODULE", "add water for user");
        // The timestamp is taken on the device at call time, not from the server.
        WaterRecord record = new WaterRecord(uid, value, TimeUtil.currentTimestamp());
        ArrayList<WaterRecord> records = new ArrayList<WaterRecord>();
        records.add(record);
        DayDataCenter.getInstance().saveWaterRecords(records, context);

        String url = ApiClient.BASE_URL + "/waters/update";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // Only the amount is sent; uid and timestamp are not part of the request.
        params.put("value", value);
        ApiClient.getInstance(context).request(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess("Add Success");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {

                ApiError.ErrorCode errorCode;
                // 500, 401 and 400 each map to their own code; any other status, such as 404, is
                // reported as a network access failure.
                switch (statusCode) {
                    case 500:
                        errorCode = ApiError.ErrorCode.DAY_DATA_FAIL;
                        break;
                    case 401:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        errorCode = ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    default:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }

                callback.onFailure(ApiError.fromCode(errorCode));
            }
        });
    }

    public void fetchWater(final Long startTime, final Context context, final WaterCallback callback) {
        Log.d("DAY_WATER_MODULE", "get water for user");

        String url = ApiClient.BASE_URL + "/waters/get";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // start_time is sent exactly as passed, while records coming back are converted from
        // seconds to milliseconds by WaterRecord.
        params.put("start_time", startTime);

        ApiClient.getInstance(context).request(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                ApiError.ErrorCode errorCode;
                switch (statusCode) {
                    case 500:
                        errorCode = ApiError.ErrorCode.DAY_DATA_FAIL;
                        break;
                    case 401:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        errorCode = ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    default:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiError.fromCode(errorCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A body that is not JSON, or lacks the "result" object or its "data" array,
                    // throws and ends in DAY_DATA_FAIL.
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    if (result != null) {
                        JSONArray data = result.getJSONArray("data");
                        ArrayList<WaterRecord> records = parseWaterRecords(data);
                        // Saving comes before the callback so the local store is already updated
                        // when the caller is told.
                        DayDataCenter.getInstance().saveWaterRecords(records, context);
                        callback.onSuccess(records);
                    } else {
                        callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
                }
            }
        });
    }
}
