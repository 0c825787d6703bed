/*
 * Stand-in for Simple Facebook's Permission: the permissions MainActivity asks for. The sign-in
 * stand-in grants every permission configured.
 */
package com.sromku.simple.fb;

public enum Permission {
    USER_PHOTOS,
    EMAIL,
    PUBLISH_ACTION,
    USER_ABOUT_ME,
    USER_BIRTHDAY,
    USER_FRIENDS,
    USER_LIKES,
    USER_HOMETOWN,
    USER_LOCATION,
    USER_RELIGION_POLITICS
}
