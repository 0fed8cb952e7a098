/*
 * Represents one lesson record for a uid and gid, with its times in milliseconds, an optional
 * supplement text and its photos. It is built either from stored column values or from server
 * JSON. The JSON constructor also resolves each photo's local cache path through the given
 * Context, and isConfirmed compares the confirm and record times.
 */
package com.taltalia.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lesson implements Serializable{
    private int id = 0;
    private int uid = 0;
    private int cid = 0;
    private int gid = 0;
    private Long recordTime = 0L;
    private Long startTime = 0L;
    private Long endTime = 0L;
    private Long confirmTime = 0L;
    private String supplement     = "";
    private ArrayList<LessonImage> photos;

    /**
     * Expects times already in milliseconds; LessonRepository scales stored seconds before calling
     * this.
     */
    Lesson(int id, int uid, int gid, int cid, Long recordTime, Long startTime, Long endTime, Long confirmTime,
           String supplement, ArrayList<LessonImage> photos) {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.cid = cid;
        this.recordTime = recordTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.confirmTime = confirmTime;
        this.supplement = supplement;
        this.photos = photos;
    }

    /**
     * Keys are optional and missing ones keep the zero or empty defaults; only supplement is also
     * checked for JSON null. A JSONException ends parsing at that key, keeping the fields read
     * before it.
     */
    Lesson(JSONObject jsonData, Context context) {
        try {
            if (jsonData.has("id")) {
                this.id = jsonData.getInt("id");
            }
            if (jsonData.has("uid")) {
                this.uid = jsonData.getInt("uid");
            }
            if (jsonData.has("cid")) {
                this.cid = jsonData.getInt("cid");
            }
            if (jsonData.has("gid")) {
                this.gid = jsonData.getInt("gid");
            }
            if (jsonData.has("record_time")) {
                this.recordTime = jsonData.getLong("record_time") * 1000L;
            }
            if (jsonData.has("start_time")) {
                this.startTime = jsonData.getLong("start_time") * 1000L;
            }
            if (jsonData.has("end_time")) {
                this.endTime = jsonData.getLong("end_time") * 1000L;
            }
            if (jsonData.has("confirm_time")) {
                // confirm_time is read as an int, and multiplying by 1000L widens it to long
                // first, so 3000000 seconds becomes 3000000000 ms without int overflow.
                this.confirmTime = jsonData.getInt("confirm_time") * 1000L;
            }
            if (jsonData.has("supplement") && !jsonData.isNull("supplement")) {
                this.supplement = jsonData.getString("supplement");
            }
            // The list is created before the photos key is checked, so a parsed lesson without
            // photos gets an empty list; it stays null only if parsing failed before this point.
            this.photos = new ArrayList<>();
            if (jsonData.has("photos")) {
                JSONArray jsonArray = jsonData.getJSONArray("photos");
                for (int i = 0; i < jsonArray.length(); i++) {
                    LessonImage photo = new LessonImage((JSONObject)jsonArray.get(i));
                    // Fills imagePath from the image cache for each photo with a non-empty URI
                    // before the photo is added.
                    photo.resolvePath(context);
                    this.photos.add(photo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return uid;
    }

    public int getCid() {
        return cid;
    }

    public boolean isConfirmed() {
        // Both conditions are needed: a confirmTime of 0 means unconfirmed even when recordTime is
        // also 0, and a confirmTime of 4000 with a recordTime of 5000 gives false because the
        // confirm time is earlier.
        return confirmTime >= recordTime && confirmTime > 0L;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getRecordTime() {
        return recordTime;
    }

    public Long getConfirmTime() {
        return confirmTime;
    }

    public int getGid() {
        return gid;
    }

    public String getSupplement() {
        return supplement;
    }

    public ArrayList<LessonImage> getPhotos() {
        return photos;
    }
}
