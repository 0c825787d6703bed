package com.zalmenix.swipeme.utils;

/**
 * One album of the signed-in Facebook account: its name, photo count and cover image.
 */
public class FacebookAlbumData {
    private String name;
    /**
     * The count is a String, not a number; nothing here parses or checks it.
     */
    private String count;
    private String image;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
