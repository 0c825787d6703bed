/*
 * Stand-in for Simple Facebook's PictureAttributes: keeps the size and type asked for the
 * profile picture (the sign-in stand-in hands out no picture of its own).
 */
package com.sromku.simple.fb.utils;

public class PictureAttributes extends Attributes {
    private int height;
    private int width;
    private PictureType type;

    PictureAttributes() {
    }

    public void setHeight(int pixels) {
        height = pixels;
    }

    public void setWidth(int pixels) {
        width = pixels;
    }

    public void setType(PictureType type) {
        this.type = type;
    }

    public enum PictureType {
        LARGE
    }
}
