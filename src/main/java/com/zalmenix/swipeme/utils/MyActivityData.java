/*
 * Holds one liked-moment entry as plain Strings, filled by setters and read back unchanged;
 * nothing is parsed or checked, and every field is null until set.
 */
package com.zalmenix.swipeme.utils;

/**
 * Someone who liked one of my moments (ActivityFragment).
 */
public class MyActivityData {
    private String userImage;
    private String momentImage;
    /**
     * Kept as text exactly as set; any formatting for display happens outside this class.
     */
    private String time;
    private String name;
    private String friend_user_id;

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getMomentImage() {
        return momentImage;
    }

    public void setMomentImage(String momentImage) {
        this.momentImage = momentImage;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFriend_user_id() {
        return friend_user_id;
    }

    public void setFriend_user_id(String friend_user_id) {
        this.friend_user_id = friend_user_id;
    }
}
