// Stand-in for the QuickBlox SDK's QBUser: a chat-service account. The app uses the external id for
// its backend userId and the custom data for the profile photo URL.
package com.quickblox.users.model;

import java.io.Serializable;
import java.util.Date;

public class QBUser implements Serializable {

    private Integer id;
    private String login;
    private String password;
    private String oldPassword;
    private String fullName;
    private String email;
    private String externalId;
    private String facebookId;
    private String customData;
    private Date lastRequestAt;

    public QBUser() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public Date getLastRequestAt() {
        return lastRequestAt;
    }

    public void setLastRequestAt(Date lastRequestAt) {
        this.lastRequestAt = lastRequestAt;
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", login='" + login + "', fullName='" + fullName
                + "', externalId='" + externalId + "'}";
    }
}
