package com.taltalia.everyday.bitmap.callback;

import com.taltalia.data.UserProfile;

/** The profile after its new avatar was uploaded and decoded. */
public interface ProfileCallback {
    void onLoaded(UserProfile profile);
}
