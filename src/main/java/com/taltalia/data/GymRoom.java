/*
 * Holds one room of a gym, either from stored values or parsed from the server's JSON with "" or 0
 * for missing keys. When the JSON has a picture URI, parsing maps it to a local cache path through
 * ImageStore.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import org.json.JSONObject;

/** A room of a gym, with its picture. */
public class GymRoom {
    private int id;
    private int gid;
    private String name = "";
    private String info = "";
    private String imageUri = "";
    private String imagePath = "";

    /**
     * Values are kept as given, cache path included, with no lookup through ImageStore.
     */
    public GymRoom(int id, int gid, String name, String info, String imageUri, String imagePath) {
        this.id = id;
        this.gid = gid;
        this.name = name;
        this.info = info;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
    }

    /** Server form: id, gid, name, info, img. */
    GymRoom(JSONObject json, Context context) {
        this.id = json.optInt("id");
        this.gid = json.optInt("gid");
        this.name = json.optString("name", "");
        this.info = json.optString("info", "");
        this.imageUri = json.optString("img", "");
        // Only a non-empty URI gets a cache path, so a room without a picture keeps imagePath "".
        if (!imageUri.isEmpty()) {
            this.imagePath = ImageStore.getCachePath(context, imageUri);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }
}
