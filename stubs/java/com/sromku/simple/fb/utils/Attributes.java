/*
 * Stand-in for Simple Facebook's Attributes: the factory of the picture attributes MainActivity
 * asks its profile picture with.
 */
package com.sromku.simple.fb.utils;

public class Attributes {
    Attributes() {
    }

    public static PictureAttributes createPictureAttributes() {
        return new PictureAttributes();
    }
}
