package com.taltalia.data;

import java.util.ArrayList;

/** Answer of the shop's goods request. */
public interface OnGoodsListListener {
    void onGoodsLoaded(ArrayList<Goods> goods);

    void onError(ApiError error);
}
