package com.taltalia.data;

import java.util.ArrayList;

/** Answer of a ranking request: the ranked members, first place first. */
public interface OnRankUsersListener {
    void onRankUsersLoaded(ArrayList<RankUser> rankUsers);

    void onError(ApiError error);
}
