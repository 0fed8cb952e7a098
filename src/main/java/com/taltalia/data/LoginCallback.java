package com.taltalia.data;

/** The outcome of an account request: the user's profile, or why it failed. */
public interface LoginCallback {
    void onSuccess(UserProfile profile);

    void onError(ApiError error);
}
