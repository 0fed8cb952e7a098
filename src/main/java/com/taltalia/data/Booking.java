/*
 * Builds a booking record from server JSON in one of two shapes: a flat booking object, or a
 * wrapper whose "book" object holds the booking and whose optional "record" object is handed to
 * Lesson together with the Context. Both constructors read only the keys that are present and turn
 * second timestamps into milliseconds. On a JSONException they print the stack trace and keep
 * whatever fields were already set, so a partly read object is still returned.
 */
package com.taltalia.data;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Booking implements Serializable {

    private int id;
    /**
     * Starts at -1 rather than 0, so a booking parsed without a "uid" key can be told apart from
     * one with uid 0.
     */
    private int uid = -1;

    /**
     * Both times hold epoch milliseconds and stay 0 when the JSON lacks them.
     */
    private Long startTime  = 0L;
    private Long endTime    = 0L;

    private int cid;
    private int lid;
    private String name = "";
    private int target;
    private int bookType;
    private Lesson lesson;

    public Booking(JSONObject jsonBooking) {
        try {
            if (jsonBooking.has("id")) {
                this.id = jsonBooking.getInt("id");
            }
            if (jsonBooking.has("uid")) {
                this.uid = jsonBooking.getInt("uid");
            }
            if (jsonBooking.has("cid")) {
                this.cid = jsonBooking.getInt("cid");
            }
            if (jsonBooking.has("booktype")) {
                this.bookType = jsonBooking.getInt("booktype");
            }
            if (jsonBooking.has("start_time")) {
                // The server sends seconds; multiplying by 1000 gives milliseconds, e.g. 60
                // becomes 60000.
                this.startTime = jsonBooking.getLong("start_time") * 1000;
            }
            if (jsonBooking.has("end_time")) {
                this.endTime = jsonBooking.getLong("end_time") * 1000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    Booking(JSONObject jsonBooking, Context context) {
        try {
            // A missing or non-object "book" throws here, so every field keeps its default and
            // lesson stays null.
            JSONObject jsonBook = jsonBooking.getJSONObject("book");
            if (jsonBook.has("id")) {
                this.id = jsonBook.getInt("id");
            }
            if (jsonBook.has("uid")) {
                this.uid = jsonBook.getInt("uid");
            }
            if (jsonBook.has("cid")) {
                this.cid = jsonBook.getInt("cid");
            }
            if (jsonBook.has("booktype")) {
                this.bookType = jsonBook.getInt("booktype");
            }
            if (jsonBook.has("start_time")) {
                this.startTime = jsonBook.getLong("start_time") * 1000;
            }
            if (jsonBook.has("end_time")) {
                this.endTime = jsonBook.getLong("end_time") * 1000;
            }
            if (jsonBook.has("lid")) {
                this.lid = jsonBook.getInt("lid");
            }
            // An explicit JSON null is skipped so name keeps "" instead of taking the null value.
            if (jsonBook.has("name") && !jsonBook.isNull("name")) {
                this.name = jsonBook.getString("name");
            }
            if (jsonBook.has("target")) {
                this.target = jsonBook.getInt("target");
            }
            // "record" sits beside "book" in the wrapper, not inside it; without it lesson stays
            // null.
            if (jsonBooking.has("record")) {
                JSONObject jsonRecord = jsonBooking.getJSONObject("record");
                this.lesson = new Lesson(jsonRecord, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return this.id;
    }

    public int getUid() {
        return this.uid;
    }

    public Long getStartTime() {
        return this.startTime;
    }

    public Long getEndTime() {
        return this.endTime;
    }

}
