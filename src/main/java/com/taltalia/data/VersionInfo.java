package com.taltalia.data;

/** A food-and-sport catalogue version on the server and where to download it. */
public class VersionInfo {
    private int version;
    private String url;

    VersionInfo(int version, String url) {
        this.version = version;
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
