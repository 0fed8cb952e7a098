package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import org.json.JSONObject;

/** A photo of a meal: its server URI and local cache path. */
public class DietPhoto {
    private String imageUri = "";
    private String imagePath = "";

    public DietPhoto(String imageUri, String imagePath) {
        this.imageUri = imageUri;
        this.imagePath = imagePath;
    }

    /** Server form: img. */
    DietPhoto(JSONObject json, Context context) {
        this.imageUri = json.optString("img", "");
        if (!imageUri.isEmpty()) {
            this.imagePath = ImageStore.getCachePath(context, imageUri);
        }
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }
}
