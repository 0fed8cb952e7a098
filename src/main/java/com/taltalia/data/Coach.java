/*
 * Holds one coach, built either from ten values given in the same order as the coaches table's
 * columns or from a server object. The class is Serializable and has only read accessors, so a
 * built coach does not change.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A coach of a gym: photo and head image, each as server URI and local cache path.
 */
public class Coach implements Serializable {
    /**
     * Fields start as empty strings so the server constructor never leaves a null; the ten-value
     * constructor stores its arguments as given, nulls included.
     */
    private int id;
    private int gid;
    private String name = "";
    private String title = "";
    private String info = "";
    private String imageUri = "";
    private String imagePath = "";
    private String headUri = "";
    private String headPath = "";
    private String phone = "";

    public Coach(int id, int gid, String name, String title, String info, String imageUri, String imagePath,
                 String headUri, String headPath, String phone) {
        this.id = id;
        this.gid = gid;
        this.name = name;
        this.title = title;
        this.info = info;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.headUri = headUri;
        this.headPath = headPath;
        this.phone = phone;
    }

    /**
     * Server form: id, gid, name, title, info, img, head, phone. Absent keys keep their defaults;
     * the local paths follow from the image URIs.
     */
    Coach(JSONObject json, Context context) {
        // A missing id or gid reads as 0.
        this.id = json.optInt("id");
        this.gid = json.optInt("gid");
        this.name = json.optString("name", "");
        this.title = json.optString("title", "");
        this.info = json.optString("info", "");
        // The server sends only URIs; the local paths are never read from JSON but worked out on
        // this device below.
        this.imageUri = json.optString("img", "");
        this.headUri = json.optString("head", "");
        this.phone = json.optString("phone", "");
        // A path is derived only for a non-empty URI; with no image the path stays "" rather than
        // a cache path made from an empty string.
        if (!imageUri.isEmpty()) {
            this.imagePath = ImageStore.getCachePath(context, imageUri);
        }
        if (!headUri.isEmpty()) {
            this.headPath = ImageStore.getCachePath(context, headUri);
        }
    }

    public int getId() {
        return id;
    }

    public int getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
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

    public String getHeadUri() {
        return headUri;
    }

    public String getHeadPath() {
        return headPath;
    }

    public String getPhone() {
        return phone;
    }
}
