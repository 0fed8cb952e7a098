package com.taltalia.data;

import org.json.JSONObject;

/**
 * One member in a gym ranking: place, avatar, nickname and count (steps today, or sign-ins this
 * week in the sign-in ranking).
 */
public class RankUser {
    private int userId;
    private int order;
    private String img;
    private String nickname;
    private int steps;

    /** Missing keys keep their defaults; a null avatar becomes "". */
    public RankUser(JSONObject jsonUser) {
        this.userId = jsonUser.optInt("uid");
        this.order = jsonUser.optInt("order");
        this.img = jsonUser.isNull("img") ? "" : jsonUser.optString("img");
        this.nickname = jsonUser.optString("nickname");
        this.steps = jsonUser.optInt("count");
    }

    public int getUserId() {
        return userId;
    }

    public int getOrder() {
        return order;
    }

    public String getImg() {
        return img;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSteps() {
        return steps;
    }
}
