/*
 * A plain data holder for one card: the string fields start null, while the three lists start
 * empty and are filled or replaced through the setters. The getters return the stored objects
 * themselves, so a list a caller changes is the one the card holds. Besides the data, the card
 * carries an OnCardDismissedListener slot that is set from outside and read back when the card is
 * liked or disliked.
 */
package com.zalmenix.swipeme.model;

import com.zalmenix.swipeme.utils.UserCommonConnectionData;
import com.zalmenix.swipeme.utils.UserMutualInterestData;

import java.util.ArrayList;

/**
 * A discover card: a person (type "person") or an advertisement (any other type, which uses name,
 * age, about, imageUrl, userId and the avd and advt fields). Also the person a profile screen
 * shows, through Utils.modal.
 */
public class CardModel {

    /**
     * All string fields stay null until their setter is called.
     */
    private String userId;
    private String type;
    private String name;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String age;
    private String about;
    private String nationality;
    private String city;
    private String country;
    private String hometown;
    private String religion;
    private String distance;
    /**
     * Starts as an empty list, so a card with no images set gives an empty list rather than null,
     * unless setImages was given null.
     */
    private ArrayList<String> images = new ArrayList<String>();
    /**
     * Like images, this list and common_connection start empty and are replaced whole by their
     * setters.
     */
    private ArrayList<UserMutualInterestData> mutual_interest = new ArrayList<UserMutualInterestData>();
    private ArrayList<UserCommonConnectionData> common_connection = new ArrayList<UserCommonConnectionData>();
    private String avdEmail;
    private String avdMobile;
    private String advt_website_url;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public String getReligion() {
        return religion;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        // Keeps the list given, so later changes the caller makes to that list show on this card.
        this.images = images;
    }

    public ArrayList<UserMutualInterestData> getMutual_interest() {
        return mutual_interest;
    }

    public void setMutual_interest(ArrayList<UserMutualInterestData> mutual_interest) {
        this.mutual_interest = mutual_interest;
    }

    public ArrayList<UserCommonConnectionData> getCommon_connection() {
        return common_connection;
    }

    public void setCommon_connection(ArrayList<UserCommonConnectionData> common_connection) {
        this.common_connection = common_connection;
    }

    public String getAvdEmail() {
        return avdEmail;
    }

    public void setAvdEmail(String avdEmail) {
        this.avdEmail = avdEmail;
    }

    public String getAvdMobile() {
        return avdMobile;
    }

    public void setAvdMobile(String avdMobile) {
        this.avdMobile = avdMobile;
    }

    public String getAdvt_website_url() {
        return advt_website_url;
    }

    public void setAdvt_website_url(String advt_website_url) {
        this.advt_website_url = advt_website_url;
    }


    /**
     * Starts null, so the card view must check before invoking it.
     */
    private OnCardDismissedListener mOnCardDismissedListener = null;

    /**
     * The interface Card dismissed listener: a swipe or button like/dislike of this card.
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
     * Null until a listener is set, or after setOnCardDismissedListener(null).
     */
    public OnCardDismissedListener getOnCardDismissedListener() {
        return mOnCardDismissedListener;
    }

    public void setOnCardDismissedListener(OnCardDismissedListener listener) {
        // Replaces any earlier listener; passing null removes it.
        this.mOnCardDismissedListener = listener;
    }
}
