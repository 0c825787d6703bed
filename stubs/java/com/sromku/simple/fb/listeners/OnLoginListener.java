/*
 * Stand-in for Simple Facebook's OnLoginListener: the sign-in stand-in answers onLogin with the
 * local account's token, or onFail/onException when the account file cannot be read.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

import java.util.List;

public interface OnLoginListener {
    void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions);

    void onCancel();

    void onFail(String reason);

    void onException(Throwable throwable);
}
