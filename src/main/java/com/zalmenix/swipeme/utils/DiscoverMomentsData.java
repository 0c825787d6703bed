/*
 * Holds one moment as plain strings. Each field is set and read through a matching getter and
 * setter that store and return the value as given, with no checks or conversion. A null stays
 * null, and ids and the post time are kept as text.
 */
package com.zalmenix.swipeme.utils;

/**
 * A new moment of a match, as the chat list loads it; MomentDetailActivity turns each into a
 * MomentCardModel.
 */
public class DiscoverMomentsData {
    /**
     * Ids are strings here, so comparing two of them needs equals rather than ==.
     */
    private String momentId;
    private String friendId;
    /**
     * The post time is stored exactly as received; nothing here parses it or orders moments by it.
     */
    private String postTime;
    private String imageUrl;
    /**
     * friend_name is held apart from the first and last name fields; nothing here derives one from
     * the others.
     */
    private String friend_name;
    private String friend_first_name;
    private String friend_last_name;
    private String friend_profile_pic;
    private String moment_type;
    /**
     * videoUrl and imageUrl are independent fields, and this class does not choose between them.
     */
    private String videoUrl;

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public void setFriend_name(String friend_name) {
        this.friend_name = friend_name;
    }

    public String getFriend_first_name() {
        return friend_first_name;
    }

    public void setFriend_first_name(String friend_first_name) {
        this.friend_first_name = friend_first_name;
    }

    public String getFriend_last_name() {
        return friend_last_name;
    }

    public void setFriend_last_name(String friend_last_name) {
        this.friend_last_name = friend_last_name;
    }

    public String getFriend_profile_pic() {
        return friend_profile_pic;
    }

    public void setFriend_profile_pic(String friend_profile_pic) {
        this.friend_profile_pic = friend_profile_pic;
    }

    public String getMoment_type() {
        return moment_type;
    }

    public void setMoment_type(String moment_type) {
        this.moment_type = moment_type;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
