package com.taltalia.data;

import org.json.JSONObject;

/** One item of the sports shop: its icon, name, price and the page that sells it. */
public class Goods {
    private int id;
    private String name;
    private String icon;
    private int price;
    private String url;

    /** Missing keys keep their defaults; a null icon becomes "". */
    public Goods(JSONObject jsonGoods) {
        this.id = jsonGoods.optInt("id");
        this.name = jsonGoods.optString("name");
        this.icon = jsonGoods.isNull("icon") ? "" : jsonGoods.optString("icon");
        this.price = jsonGoods.optInt("price");
        this.url = jsonGoods.optString("url");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getPrice() {
        return price;
    }

    public String getUrl() {
        return url;
    }
}
