/*
 * Loads the shop's goods and reports clicks on them, through one shared instance that sends
 * requests via ApiClient. fetchGoods turns each element of the answer's "data" array into a Goods
 * object, keeps the server's order and hands the whole list to the listener. reportClick sends the
 * gym id and the goods id and only logs what happens.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The sports shop: its goods, and the report of a click on one of them. */
public class ShopManager {
    private static ShopManager instance;

    private ShopManager() {
    }

    public static synchronized ShopManager getInstance() {
        if (instance == null) {
            instance = new ShopManager();
        }
        return instance;
    }

    public void fetchGoods(Context context, final OnGoodsListListener listener) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/goods/get", new RequestParams(),
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        // getJSONArray throws when "data" is missing or is not an array. The
                        // handler declares JSONException, so the exception leaves through onResult
                        // and the listener gets no list on this path.
                        JSONArray data = result.getJSONArray("data");
                        ArrayList<Goods> goods = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            // getJSONObject throws on any element that is not an object, so a
                            // single bad element aborts the whole list.
                            goods.add(new Goods(data.getJSONObject(i)));
                        }
                        listener.onGoodsLoaded(goods);
                    }

                    @Override
                    public void onError(ApiError error) {
                        listener.onError(error);
                    }
                });
    }

    /** Fire and forget: the outcome is only logged. */
    public void reportClick(int gymId, int goodsId, Context context) {
        RequestParams params = new RequestParams();
        // The gym is sent as "gid" and the goods as "id".
        params.put("gid", gymId);
        params.put("id", goodsId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/goods/click", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        // goodsId is captured by the handler, so the log names the goods this
                        // report was sent for.
                        Log.d("DAY_SHOP_MODULE", "click reported: " + goodsId);
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.d("DAY_SHOP_MODULE", "click report failed: " + error.getErrorMessage());
                    }
                });
    }
}
