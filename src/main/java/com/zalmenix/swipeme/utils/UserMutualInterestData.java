package com.zalmenix.swipeme.utils;

/**
 * An interest (Facebook like) shared with the person shown.
 */
public class UserMutualInterestData {
    private String id;
    /**
     * interest is null until set.
     */
    private String interest;

    public void setId(String id) {
        this.id = id;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }
}
