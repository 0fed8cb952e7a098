package com.taltalia.data;

import java.util.ArrayList;

/** Answer of a step upload: the user's step records as the server keeps them. */
public interface OnRankUserErrorListener {
    void onSelfRanksLoaded(ArrayList<SelfRank> selfRanks);

    void onError(ApiError error);
}
