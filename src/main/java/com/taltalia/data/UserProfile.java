/*
 * Keeps one user's profile, filled field by field, copied from another profile, or read from
 * server JSON where only present, non-null keys overwrite the defaults. Gender is stored as an int
 * (1 for male, 0 otherwise) and the birthday in milliseconds. The image path is not read from
 * JSON; resolveImgPath fills it later from the image name through ImageStore. Change detection is
 * split in two: equalsBasicInfo checks every field except the image pair, equalsImage checks only
 * that pair, and isSameAs needs both.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.util.ImageStore;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Serializable{
    private int id = 0;
    private String phone = "";
    /**
     * Boxed so it can be null: the two-argument constructor and JSON without "is_verified" leave
     * it unset.
     */
    private Boolean verified;
    private Long birthday = 0L;
    private int gender = 0;
    private int height = 0;
    private String nickname = "";
    private int occupation = 0;
    private int target = 0;
    private String targetAddition = "";
    private String img = "";
    private String imgPath = "";
    private String idCard = "";


    /**
     * Only id and phone are set; verified stays null and the other fields keep their defaults.
     */
    public UserProfile(int id, String phone) {
        this.id = id;
        this.phone = phone;
    }

    public UserProfile(
            int id, String phone, Boolean verified, Long birthday, int gender, int height, String nickname,
            int occupation, int target, String targetAddition, String img, String imgPath, String idCard
    ) {
        this.id = id;
        this.phone = phone;
        this.verified = verified;
        this.birthday = birthday;
        this.gender = gender;
        this.height = height;
        this.nickname = nickname;
        this.occupation = occupation;
        this.target = target;
        this.targetAddition = targetAddition;
        this.img = img;
        this.imgPath = imgPath;
        this.idCard = idCard;
    }

    /**
     * Copies every field one by one; since the setters reassign fields, changing the copy through
     * them leaves the source untouched.
     */
    public UserProfile(UserProfile profile) {
        this.id = profile.id;
        this.phone = profile.phone;
        this.verified = profile.verified;
        this.birthday = profile.birthday;
        this.gender = profile.gender;
        this.height = profile.height;
        this.nickname = profile.nickname;
        this.occupation = profile.occupation;
        this.target = profile.target;
        this.targetAddition = profile.targetAddition;
        this.img = profile.img;
        this.imgPath = profile.imgPath;
        this.idCard = profile.idCard;
    }

    public UserProfile(JSONObject jsonProfile) {
        this.parseJson(jsonProfile);
    }

    private void parseJson(JSONObject jsonProfile) {
        try {
            if (jsonProfile.has("id")) {
                this.id = jsonProfile.getInt("id");
            }
            if (jsonProfile.has("phone") && !jsonProfile.isNull("phone")) {
                this.phone = jsonProfile.getString("phone");
            }
            if (jsonProfile.has("is_verified")) {
                this.verified = jsonProfile.getBoolean("is_verified");
            }
            if (jsonProfile.has("nickname") && !jsonProfile.isNull("nickname")) {
                this.nickname = jsonProfile.getString("nickname");
            }
            // The boolean maps to 1 for true and 0 for false; without the key gender stays 0, so
            // isMale returns false.
            if (jsonProfile.has("ismale")) {
                if (jsonProfile.getBoolean("ismale")) {
                    this.gender = 1;
                } else {
                    this.gender = 0;
                }
            }
            if (jsonProfile.has("height")) {
                this.height = jsonProfile.getInt("height");
            }
            if (jsonProfile.has("birthday")) {
                // Seconds from the server become milliseconds, the unit getAge passes to Calendar.
                this.birthday = jsonProfile.getLong("birthday") * 1000;
            }
            if (jsonProfile.has("occupation") && !jsonProfile.isNull("occupation")) {
                this.occupation = jsonProfile.getInt("occupation");
            }
            if (jsonProfile.has("target") && !jsonProfile.isNull("target")) {
                this.target = jsonProfile.getInt("target");
            }
            if (jsonProfile.has("target_Addition") && !jsonProfile.isNull("target_Addition")) {
                this.targetAddition = jsonProfile.getString("target_Addition");
            }
            if (jsonProfile.has("img") && !jsonProfile.isNull("img")) {
                this.img = jsonProfile.getString("img");
            }
            if (jsonProfile.has("id_card") && !jsonProfile.isNull("id_card")) {
                this.idCard = jsonProfile.getString("id_card");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIdCard() {
        return this.idCard;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    /**
     * With an empty img nothing changes, so imgPath keeps any earlier value, which is "" on a new
     * profile.
     */
    public void resolveImgPath(Context context) {
        if (!this.img.isEmpty()) {
            this.imgPath = ImageStore.getCachePath(context, this.img);
        }
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * True only when both the basic fields and the image name and path match; a profile whose path
     * has been resolved differs from an otherwise equal one whose path has not.
     */
    public boolean isSameAs(UserProfile profile) {
        return this.equalsBasicInfo(profile) && this.equalsImage(profile);
    }

    public int getId() {
        return this.id;
    }

    public boolean equalsBasicInfo(UserProfile profile) {
        // verified goes through Objects.equals because it may be null on either side; the other
        // object fields are compared with equals called on this profile's value.
        return this.id == profile.id &&
                this.phone.equals(profile.phone) &&
                Objects.equals(this.verified, profile.verified) &&
                this.birthday.equals(profile.birthday) &&
                this.gender == profile.gender &&
                this.height == profile.height &&
                this.nickname.equals(profile.nickname) &&
                this.occupation == profile.occupation &&
                this.target == profile.target &&
                this.targetAddition.equals(profile.targetAddition) &&
                this.idCard.equals(profile.idCard);
    }

    public String getPhone() {
        return this.phone;
    }

    public boolean equalsImage(UserProfile profile) {
        return this.img.equals(profile.img) &&
                this.imgPath.equals(profile.imgPath);
    }

    public int getOccupation() {
        return this.occupation;
    }

    public int getTarget() {
        return this.target;
    }

    public String getTargetAddition() {
        return this.targetAddition;
    }

    public String getImg() {
        return this.img;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    /**
     * Subtracts calendar years only, ignoring month and day: a birthday in December 1990 read in
     * January 2020 gives 30. Both years come from a Calendar in the device's default time zone.
     */
    public int getAge() {
        Calendar calendar = Calendar.getInstance();
        int yearNow = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(this.birthday);
        int birthYear = calendar.get(Calendar.YEAR);
        return (yearNow - birthYear);
    }

    public long getBirthday() {
        return this.birthday;
    }

    public int getGender() {
        return this.gender;
    }

    public boolean isMale() {
        return this.gender == 1;
    }

    public int getHeight() {
        return this.height;
    }

    public String getNickname() {
        // Falls back to "" if nickname was set to null through a constructor.
        return this.nickname != null ? this.nickname : "";
    }

    public Boolean getVerified() {
        return this.verified;
    }

    public void setVerified() {
        this.verified = true;
    }
}
