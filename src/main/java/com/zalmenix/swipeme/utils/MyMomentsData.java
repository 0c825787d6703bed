/*
 * Holds one moment as Strings set one by one; no field is parsed or validated, and each stays null
 * until its setter runs.
 */
package com.zalmenix.swipeme.utils;

/**
 * One of my moments. total_likes is kept as the String the server sent, so it can be shown as is.
 */
public class MyMomentsData {
    private String image;
    private String momentId;
    private String postTime;
    private String total_likes;
    private String videoUrl;
    /**
     * A String with no checked set of values; whatever is set is returned unchanged.
     */
    private String moment_type;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public String getTotal_likes() {
        return total_likes;
    }

    public void setTotal_likes(String total_likes) {
        this.total_likes = total_likes;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getMoment_type() {
        return moment_type;
    }

    public void setMoment_type(String moment_type) {
        this.moment_type = moment_type;
    }
}
