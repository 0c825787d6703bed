/*
 * Holds a shared friend's name, id and picture list, each null until its setter runs.
 */
package com.zalmenix.swipeme.utils;

import java.util.ArrayList;

/**
 * A friend in common with the person shown, with that friend's pictures.
 */
public class UserCommonConnectionData {
    private String common_friend_name;
    private String common_friend_userId;
    /**
     * The list is stored by reference, so the getter returns the very list passed in and changes
     * made through either side show in both.
     */
    private ArrayList<String> common_friend_images;

    public String getCommon_friend_name() {
        return common_friend_name;
    }

    public void setCommon_friend_name(String common_friend_name) {
        this.common_friend_name = common_friend_name;
    }

    public void setCommon_friend_userId(String common_friend_userId) {
        this.common_friend_userId = common_friend_userId;
    }

    public ArrayList<String> getCommon_friend_images() {
        return common_friend_images;
    }

    public void setCommon_friend_images(ArrayList<String> common_friend_images) {
        this.common_friend_images = common_friend_images;
    }
}
