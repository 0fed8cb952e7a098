/*
 * Holds one notice of a gym, either built from stored values or parsed from the server's JSON with
 * "" or 0 for missing keys. Parsing turns the timestamp from seconds into milliseconds and maps
 * the picture URI to a local cache path through ImageStore.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import org.json.JSONObject;

/** A notice of a gym. The timestamp is held in milliseconds. */
public class GymNotice {
    private int id;
    private int gid;
    private String title = "";
    private String info = "";
    private Long timestamp = 0L;
    private String imageUri = "";
    private String imagePath = "";
    private String detail = "";

    public GymNotice(int id, int gid, String title, String info, Long timestamp, String imageUri,
                     String imagePath, String detail) {
        this.id = id;
        this.gid = gid;
        this.title = title;
        this.info = info;
        this.timestamp = timestamp;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.detail = detail;
    }

    /** Server form: id, gid, title, info, timestamp (seconds), img, detail. */
    GymNotice(JSONObject json, Context context) {
        this.id = json.optInt("id");
        this.gid = json.optInt("gid");
        this.title = json.optString("title", "");
        this.info = json.optString("info", "");
        // Missing timestamp gives 0; for example, 1500000000 s becomes 1500000000000 ms,
        // multiplied in long.
        this.timestamp = json.optLong("timestamp") * 1000L;
        this.imageUri = json.optString("img", "");
        this.detail = json.optString("detail", "");
        // Only a non-empty URI gets a cache path, so a notice without a picture keeps imagePath
        // "".
        if (!imageUri.isEmpty()) {
            this.imagePath = ImageStore.getCachePath(context, imageUri);
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getDetail() {
        return detail;
    }
}
