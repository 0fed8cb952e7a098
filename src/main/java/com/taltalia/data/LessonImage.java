/*
 * Holds one lesson photo's remote URI and its local cache path, keyed by the id of the lesson it
 * belongs to; resolvePath derives the path from the URI.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonImage implements Serializable{
    private int id;
    private String imageUri     = "";
    private String imagePath    = "";

    public LessonImage(int id, String imageUri, String imagePath) {
        this.id = id;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
    }

    /**
     * The JSON "lid" key becomes id, so id is the owning lesson's id, and LessonRepository stores
     * it as lid. imagePath stays empty until resolvePath runs.
     */
    LessonImage(JSONObject jsonData) {
        try {
            if (jsonData.has("lid")) {
                this.id = jsonData.getInt("lid");
            }
            if (jsonData.has("img") && !jsonData.isNull("img")) {
                this.imageUri = jsonData.getString("img");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    void resolvePath(Context context) {
        // An empty URI leaves imagePath as the empty string without asking ImageStore.
        if (!imageUri.isEmpty()) {
            this.imagePath = ImageStore.getCachePath(context, this.imageUri);
        }
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }
}
