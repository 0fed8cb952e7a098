/*
 * Holds one gym's details, either as stored values passed field by field or parsed from the
 * server's JSON, where a missing key falls back to "" or zero. Parsing turns the logo and picture
 * URIs into local cache paths through ImageStore and the times from seconds into milliseconds.
 * isSameAs tells whether two gyms agree on every field the store keeps, and the getters only read.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import java.util.Objects;

import org.json.JSONObject;

/**
 * A gym. Open and close times are held in milliseconds; lat and lon are whole numbers as the
 * server sends them. The short name is not cached locally, so a gym read from the store has none.
 */
public class GymInfo {
    private int gid;
    private String name = "";
    private String nameEn = "";
    private String shortName = "";
    /**
     * The URI is where the server serves the logo and the path is the local cache file for it; the
     * path stays "" when there is no URI.
     */
    private String logoUri = "";
    private String logoPath = "";
    private String imageUri = "";
    private String imagePath = "";
    private String videoUri = "";
    private String location = "";
    private String tel = "";
    private String info = "";
    /**
     * Boxed Long, so comparisons must go through Objects.equals as isSameAs does; == would compare
     * object references, not values.
     */
    private Long openTime = 0L;
    private Long closeTime = 0L;
    private int lat;
    private int lon;

    /**
     * Arguments are kept as given, null included; isSameAs compares the object fields with
     * Objects.equals, so nulls compare without throwing.
     */
    public GymInfo(int gid, String name, String nameEn, String logoUri, String logoPath, String imageUri,
                   String imagePath, String videoUri, String location, String tel, String info,
                   Long openTime, Long closeTime, int lat, int lon) {
        this.gid = gid;
        this.name = name;
        this.nameEn = nameEn;
        this.logoUri = logoUri;
        this.logoPath = logoPath;
        this.imageUri = imageUri;
        this.imagePath = imagePath;
        this.videoUri = videoUri;
        this.location = location;
        this.tel = tel;
        this.info = info;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Server form: id, name, name_en, short_name, logo, img, video, location, tel, info,
     * open_time and close_time (seconds), lat, lon.
     */
    GymInfo(JSONObject json, Context context) {
        this.gid = json.optInt("id");
        this.name = json.optString("name", "");
        this.nameEn = json.optString("name_en", "");
        this.shortName = json.optString("short_name", "");
        this.logoUri = json.optString("logo", "");
        this.imageUri = json.optString("img", "");
        this.videoUri = json.optString("video", "");
        this.location = json.optString("location", "");
        this.tel = json.optString("tel", "");
        this.info = json.optString("info", "");
        // optLong gives 0 for a missing key, so a gym with no hours gets 0; for example, open_time
        // 28800 becomes 28800000 ms, computed in long.
        this.openTime = json.optLong("open_time") * 1000L;
        this.closeTime = json.optLong("close_time") * 1000L;
        this.lat = json.optInt("lat");
        this.lon = json.optInt("lon");
        // The cache path is looked up only for a non-empty URI, so a gym with no logo keeps
        // logoPath "" instead of a path derived from an empty URI.
        if (!logoUri.isEmpty()) {
            this.logoPath = ImageStore.getCachePath(context, logoUri);
        }
        if (!imageUri.isEmpty()) {
            this.imagePath = ImageStore.getCachePath(context, imageUri);
        }
    }

    /** Compares the fields the local store keeps. */
    public boolean isSameAs(GymInfo gym) {
        // shortName is left out, so a parsed gym and one read back from the store can still count
        // as the same; a null gym throws NullPointerException at gym.gid.
        return gid == gym.gid && Objects.equals(name, gym.name) && Objects.equals(nameEn, gym.nameEn)
                && Objects.equals(logoUri, gym.logoUri) && Objects.equals(logoPath, gym.logoPath)
                && Objects.equals(imageUri, gym.imageUri) && Objects.equals(imagePath, gym.imagePath)
                && Objects.equals(videoUri, gym.videoUri) && Objects.equals(location, gym.location)
                && Objects.equals(tel, gym.tel) && Objects.equals(info, gym.info)
                && Objects.equals(openTime, gym.openTime) && Objects.equals(closeTime, gym.closeTime)
                && lat == gym.lat && lon == gym.lon;
    }

    public int getId() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public String getLocation() {
        return location;
    }

    public String getTel() {
        return tel;
    }

    public String getInfo() {
        return info;
    }

    /**
     * May be null when the field-by-field constructor was given null.
     */
    public Long getOpenTime() {
        return openTime;
    }

    public Long getCloseTime() {
        return closeTime;
    }

    public int getLat() {
        return lat;
    }

    public int getLon() {
        return lon;
    }
}
