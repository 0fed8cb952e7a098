package com.taltalia.data;

import org.json.JSONObject;

/** A published app version: its file name, download address and version ("x.y.z"). */
public class UpdateInfo {
    private String name = "";
    private String url = "";
    private String version = "";

    /** Server form: name, url, version. */
    UpdateInfo(JSONObject json) {
        this.name = json.optString("name", "");
        this.url = json.optString("url", "");
        this.version = json.optString("version", "");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
