/*
 * Holds the data for one moment card: ids, post time, friend name parts and profile picture, image
 * or video URL and moment type, all as strings, plus drawables for the card and its like and
 * dislike images. It also carries two optional callbacks, one for dismissal by like or dislike and
 * one for a click, which stay null until set. Every accessor just reads or assigns its field, with
 * no validation, so null or empty values pass through unchanged.
 */
package com.zalmenix.swipeme.model;

import android.graphics.drawable.Drawable;

/**
 * Example card view moment_item model
 */
public class MomentCardModel {
    private String momentId;
    private String PostTime;
    private String friendId;
    private String friend_name;
    private String friend_first_name;
    private String ImageUrl;
    /**
     * Package-private, unlike most fields, so classes in this package can read or write it without
     * the accessors.
     */
    String VideoUrl;
    private String friend_last_name;
    private String friend_profile_pic;
    /**
     * Package-private like VideoUrl. It is free text, and nothing here limits it to a fixed set of
     * values or links it to which URL is filled.
     */
    String moment_type;
    /**
     * Drawables are stored as given. The model never loads them from ImageUrl or keeps them in
     * step with it, so the code that builds the card must fill them.
     */
    private Drawable cardImageDrawable;
    private Drawable cardLikeImageDrawable;
    private Drawable cardDislikeImageDrawable;

    public String getVideoUrl() {
        return VideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        VideoUrl = videoUrl;
    }

    public String getMoment_type() {
        return moment_type;
    }

    public void setMoment_type(String moment_type) {
        this.moment_type = moment_type;
    }


    public String getMomentId() {
        return momentId;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }

    public String getPostTime() {
        return PostTime;
    }

    public void setPostTime(String postTime) {
        PostTime = postTime;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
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

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public Drawable getCardImageDrawable() {
        return cardImageDrawable;
    }

    public void setCardImageDrawable(Drawable cardImageDrawable) {
        this.cardImageDrawable = cardImageDrawable;
    }

    public Drawable getCardLikeImageDrawable() {
        return cardLikeImageDrawable;
    }

    public void setCardLikeImageDrawable(Drawable cardLikeImageDrawable) {
        this.cardLikeImageDrawable = cardLikeImageDrawable;
    }

    public Drawable getCardDislikeImageDrawable() {
        return cardDislikeImageDrawable;
    }

    public void setCardDislikeImageDrawable(Drawable cardDislikeImageDrawable) {
        this.cardDislikeImageDrawable = cardDislikeImageDrawable;
    }


    /**
     * Stays null until setOnCardDismissedListener is called, and the getter then returns null, so
     * code that fires onLike or onDislike must check for it first.
     */
    private OnCardDismissedListener mOnCardDismissedListener = null;

    /**
     * Also null by default. The click and dismissal listeners are independent, so a card may have
     * either, both or neither.
     */
    private OnClickListener mOnClickListener = null;

    /**
     * The interface Card moment_item dismissed listener.
     * Implementation optional.
     */
    public interface OnCardDismissedListener {

        /**
         * On like.
         */
        void onLike();

        /**
         * On dislike.
         */
        void onDislike();

    }

    /**
     * Single-method callback for a click on the card. Its one method has the same name as the
     * interface.
     */
    public interface OnClickListener {

        /**
         * On click.
         */
        void OnClickListener();


    }


    /**
     * Gets on card dismissed listener.
     *
     * @return the on card dismissed listener
     */
    public OnCardDismissedListener getOnCardDismissedListener() {
        return mOnCardDismissedListener;
    }

    /**
     * Sets on card dismissed listener.
     *
     * @param listener the listener
     */
    public void setOnCardDismissedListener(OnCardDismissedListener listener) {
        this.mOnCardDismissedListener = listener;
    }

    public OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    /**
     * Assigning null clears a previously set click listener. Only one listener is held, so a new
     * one replaces the old.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.mOnClickListener = listener;
    }


}
