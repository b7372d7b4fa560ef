/*
 * Serializable user profile holding identity, login, display and medal-count fields. Most String
 * getters turn a null field into an empty string, and getPosition into a fixed display text, so
 * callers can use them without null checks; getLargeAvatar returns its field as is and may yield
 * null. setAvator also derives largeAvatar from the avatar name. The bitmap is transient, so it is
 * lost on serialization and must be set again afterwards.
 */
package com.mirovio.holo.holo.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

public class User implements Serializable {
    /**
     * A fixed version id keeps serialized users readable as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String unique;
    private String id;
    private String mobile;
    private String password;
    private String openPWD;

    private String openId;

    private int gender;
    private int accountType;
    private String nickName;
    private String avatar;// 头像
    private String largeAvatar;// 大头像
    private String position;// 定位
    private String description;// 个人描述
    /**
     * Not written by Java serialization, so it is null after deserialization.
     */
    private transient Bitmap bitmap;// 头像
    private int Score;
    private int GoldNumber;
    private int SilverNumber;
    private int BronzeNumber;

    private User user;

    public User() {
    }

    /**
     * Keeps the given user only as a nested reference; every other field keeps its default, so the
     * profile is not copied.
     */
    public User(User user) {
        this.user = user;
    }

    public int getAccountType() {
        return accountType;
    }

    /**
     * Returns an empty string rather than null when no avatar was set or setAvator cleared it.
     */
    public String getAvator() {
        if (avatar == null) {
            return "";
        }
        return avatar;
    }

    public Bitmap getBitmap() {//用户头像
        return bitmap;
    }

    public int getBronzeNumber() {
        return BronzeNumber;
    }

    public String getDescription() {
        if (description == null) {
            return "";
        }
        return description;
    }

    public int getGender() {
        return gender;
    }

    public int getGoldNumber() {
        return GoldNumber;
    }

    public String getId() {
        if (id == null) {
            return "";
        }
        return id;
    }

    public String getLargeAvatar() {
        return largeAvatar;
    }

    public String getMobile() {
        if (mobile == null) {
            return "";
        }
        return mobile;
    }

    public String getNickName() {
        if (nickName == null) {
            return "";
        } else {
            return nickName;
        }
    }

    public String getOpenId() {
        if (openId == null) {
            return "";
        } else {
            return openId;
        }
    }

    public String getOpenPWD() {
        if (openPWD == null) {
            return "";
        } else {
            return openPWD;
        }
    }

    public String getPassword() {
        if (password == null) {
            return "";
        }
        return password;
    }

    /**
     * A null position yields a fixed display text instead of an empty string.
     */
    public String getPosition() {
        if (position == null) {
            return "未知";
        }
        return position;
    }

    public int getScore() {
        return Score;
    }

    public int getSilverNumber() {
        return SilverNumber;
    }

    public String getUnique() {
        if (unique == null) {
            return "";
        }
        return unique;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setAvator(String avator) {
        // A null or empty value clears avatar to null but leaves largeAvatar as it was.
        if (avator == null || avator.isEmpty()) {
            this.avatar = null;
        } else {
            this.avatar = avator;//头像
            // The large name is everything before the first dot plus _large.png, e.g. abc.jpg
            // becomes abc_large.png; a value with no dot makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            largeAvatar = avatar.substring(0, avatar.indexOf(".")) + "_large.png";
            setLargeAvatar(largeAvatar);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBronzeNumber(int bronzeNumber) {
        BronzeNumber = bronzeNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setGoldNumber(int goldNumber) {
        GoldNumber = goldNumber;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLargeAvatar(String largeAvator) {
        this.largeAvatar = largeAvator;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setOpenPWD(String openPWD) {
        this.openPWD = openPWD;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setScore(int score) {
        Score = score;
    }

    public void setSilverNumber(int silverNumber) {
        SilverNumber = silverNumber;
    }

    public void setUnique(String unique) {
        this.unique = unique;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so nulls show as null rather than the empty strings the getters
        // return, and the nested user is printed through its own toString.
        return "User{" +
                "unique='" + unique + '\'' +
                ", id='" + id + '\'' +
                ", mobile='" + mobile + '\'' +
                ", password='" + password + '\'' +
                ", openPWD='" + openPWD + '\'' +
                ", openId='" + openId + '\'' +
                ", gender=" + gender +
                ", accountType=" + accountType +
                ", nickName='" + nickName + '\'' +
                ", avator='" + avatar + '\'' +
                ", largeAvator='" + largeAvatar + '\'' +
                ", position='" + position + '\'' +
                ", description='" + description + '\'' +
                ", bitmap=" + bitmap +
                ", Score=" + Score +
                ", GoldNumber=" + GoldNumber +
                ", SilverNumber=" + SilverNumber +
                ", BronzeNumber=" + BronzeNumber +
                ", user=" + user +
                '}';
    }
}
