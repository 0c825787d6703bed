/*
 * Stand-in for Simple Facebook's Profile (with Properties and its Builder): the sign-in
 * stand-in's account, holding only the properties asked for (others are null). Birthday is
 * MM/dd/yyyy; hometown and location are id/name pairs, the location's name "City, Country".
 */
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.Attributes;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Profile {
    private String id;
    private String name;
    private String firstName;
    private String lastName;
    private String email;
    private String birthday;
    private String gender;
    private String bio;
    private String religion;
    private IdName hometown;
    private IdName location;

    private Profile() {
    }

    /** Builds the profile from the account JSON, keeping only the properties asked for. */
    public static Profile create(JSONObject account, Properties properties) {
        Profile p = new Profile();
        p.id = text(account, properties, Properties.ID);
        p.name = text(account, properties, Properties.NAME);
        p.firstName = text(account, properties, Properties.FIRST_NAME);
        p.lastName = text(account, properties, Properties.LAST_NAME);
        p.email = text(account, properties, Properties.EMAIL);
        p.birthday = text(account, properties, Properties.BIRTHDAY);
        p.gender = text(account, properties, Properties.GENDER);
        p.bio = text(account, properties, Properties.BIO);
        p.religion = text(account, properties, Properties.RELIGION);
        if (properties.has(Properties.HOMETOWN))
            p.hometown = IdName.create(account.optJSONObject(Properties.HOMETOWN));
        if (properties.has(Properties.LOCATION))
            p.location = IdName.create(account.optJSONObject(Properties.LOCATION));
        return p;
    }

    private static String text(JSONObject account, Properties properties, String key) {
        return properties.has(key) && account.has(key) && !account.isNull(key) ? account.optString(key) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getBio() {
        return bio;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public IdName getHometown() {
        return hometown;
    }

    public IdName getLocation() {
        return location;
    }

    public String getReligion() {
        return religion;
    }

    public static class Properties {
        public static final String ID = "id";
        public static final String EMAIL = "email";
        public static final String NAME = "name";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String BIRTHDAY = "birthday";
        public static final String RELIGION = "religion";
        public static final String LOCATION = "location";
        public static final String BIO = "bio";
        public static final String GENDER = "gender";
        public static final String HOMETOWN = "hometown";
        /**
         * PICTURE can be asked for, but create never fills a picture and this stub has no
         * getPicture, whereas the library's Profile gives the picture URL.
         */
        public static final String PICTURE = "picture";

        private final Map<String, Attributes> properties;

        private Properties(Map<String, Attributes> properties) {
            this.properties = properties;
        }

        boolean has(String property) {
            return properties.containsKey(property);
        }

        public static class Builder {
            private final Map<String, Attributes> properties = new LinkedHashMap<String, Attributes>();

            public Builder() {
            }

            public Builder add(String property) {
                properties.put(property, null);
                return this;
            }

            public Builder add(String property, Attributes attributes) {
                properties.put(property, attributes);
                return this;
            }

            public Properties build() {
                return new Properties(new LinkedHashMap<String, Attributes>(properties));
            }
        }
    }
}
