package com.taltalia.data;

import java.util.ArrayList;

/** The lessons of a fetch, or why it failed. */
public interface LessonCallback {
    void onSuccess(ArrayList<Lesson> lessons);

    void onFailure(ApiError error);
}
