/*
 * Holds one purchased card record for a gid and uid. It is built either from explicit values or
 * from a server JSON object whose time fields arrive in seconds and are stored in milliseconds.
 * isUsableAt decides, by card type, whether the card can be used at a given millisecond time; the
 * other methods only return stored fields.
 */
package com.taltalia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPurchase {
    private int id;
    private int gid;
    private int uid;
    private long startTime;
    private long endTime;
    private int total;
    private int cost;
    private int learnt;
    private int remain;
    private int memberCardTypeId;
    private boolean isCanceled;
    private long timestamp;
    private long lastModify;
    private String name         = "";
    private int type;

    /**
     * Takes times already in milliseconds. learnt and cost are not parameters, so they stay 0
     * here; for types 1 to 4, isUsableAt then reduces to total > 0 alongside the cancel and expiry
     * checks.
     */
    CardPurchase(int id, int gid, int uid, long startTime, long endTime, int total, int remain,
                 int memberCardTypeId, boolean canceled, long timestamp, long lastModify, String name, int type) {
        this.id = id;
        this.gid = gid;
        this.uid = uid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.total = total;
        this.remain = remain;
        this.memberCardTypeId = memberCardTypeId;
        this.isCanceled = canceled;
        this.timestamp = timestamp;
        this.lastModify = lastModify;
        this.name = name;
        this.type = type;
    }

    /**
     * Every key is optional: an absent key, and for most keys a JSON null, leaves the field at its
     * default (0, false, or "" for name). A JSONException stops parsing at that key, keeping the
     * fields already read and leaving all later ones at their defaults.
     */
    CardPurchase(JSONObject jsonData) {
        try {
            if (jsonData.has("id") && !jsonData.isNull("id")) {
                this.id = jsonData.getInt("id");
            }
            if (jsonData.has("gid") && !jsonData.isNull("gid")) {
                this.gid = jsonData.getInt("gid");
            }
            if (jsonData.has("uid") && !jsonData.isNull("uid")) {
                this.uid = jsonData.getInt("uid");
            }
            if (jsonData.has("start_time") && !jsonData.isNull("start_time")) {
                // Seconds become milliseconds, so 90 becomes 90000; the 1000L keeps the
                // multiplication in long.
                this.startTime = jsonData.getLong("start_time") * 1000L;
            }
            if (jsonData.has("end_time") && !jsonData.isNull("end_time")) {
                this.endTime = jsonData.getLong("end_time") * 1000L;
            }
            if (jsonData.has("total") && !jsonData.isNull("total")) {
                this.total = jsonData.getInt("total");
            }
            if (jsonData.has("learnt") && !jsonData.isNull("learnt")) {
                this.learnt = jsonData.getInt("learnt");
            }
            if (jsonData.has("remain")) {
                this.remain = jsonData.getInt("remain");
            }
            if (jsonData.has("cost")) {
                this.cost = jsonData.getInt("cost");
            }
            if (jsonData.has("member_card_type_id") && !jsonData.isNull("member_card_type_id")) {
                this.memberCardTypeId = jsonData.getInt("member_card_type_id");
            }
            if (jsonData.has("type")) {
                this.type = jsonData.getInt("type");
            }
            if (jsonData.has("is_canceled") && !jsonData.isNull("is_canceled")) {
                // Any positive int marks the card canceled; 0 or a negative value leaves it
                // active.
                this.isCanceled = jsonData.getInt("is_canceled") > 0;
            }
            if (jsonData.has("timestamp") && !jsonData.isNull("timestamp")) {
                this.timestamp = jsonData.getLong("timestamp") * 1000L;
            }
            if (jsonData.has("last_modify") && !jsonData.isNull("last_modify")) {
                this.lastModify = jsonData.getLong("last_modify") * 1000L;
            }
            if (jsonData.has("name") && !jsonData.isNull("name")) {
                this.name = jsonData.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    // Types 0 and 5 only check expiry; types 1-4 also need remaining lessons
    public Boolean isUsableAt(Long ts) {
        // ts must be in milliseconds like endTime and must not be null, because comparing it
        // unboxes the Long. Expiry is strict: an endTime equal to ts is already unusable.
        switch (type) {
            case 0:
                return !isCanceled && endTime > ts;
            case 1:
                // Example: total 10 with learnt 10 gives false whatever the end time; with learnt
                // 9 it gives true if the card is not canceled and endTime > ts.
                return !isCanceled && endTime > ts && total > learnt;
            case 2:
                return !isCanceled && endTime > ts && total > learnt;
            case 3:
                return !isCanceled && endTime > ts && total > learnt;
            case 4:
                return !isCanceled && endTime > ts && total > learnt;
            case 5:
                return !isCanceled && endTime > ts;
            default: //其它，不可使用
                return false;
        }
    }

    public int getGid() {
        return gid;
    }

    public int getUid() {
        return uid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getTotal() {
        return total;
    }

    public int getCost() {
        return cost;
    }

    public int getMemberCardTypeId() {
        return memberCardTypeId;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getLastModify() {
        return lastModify;
    }

    public String getName() {
        return name;
    }

    public int getRemain() {
        return remain;
    }

    public int getType() {
        return type;
    }
}
