// Stand-in for the QuickBlox SDK's QBUsers: the account calls, answered from the in-process store
// (LocalStore) on the main looper.
package com.quickblox.users;

import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {

    /** Registers a new account (new int id); a taken or empty login is an error. */
    public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
        LocalStore.answer(callback, () -> LocalStore.signUp(user));
    }

    /** Login and password must match an account; it becomes the session's user, active now. */
    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        LocalStore.answer(callback, () -> LocalStore.signIn(user));
    }

    /** Changes the account with the user's id; a wrong old password is an error. */
    public static void updateUser(QBUser user, QBEntityCallback<QBUser> callback) {
        LocalStore.answer(callback, () -> LocalStore.updateUser(user));
    }

    /** The account whose external id is the given one; an error when there is none. */
    public static void getUserByExternalId(String externalId, QBEntityCallback<QBUser> callback) {
        LocalStore.answer(callback, () -> LocalStore.userByExternalId(externalId));
    }

    /** The accounts with these ids that exist, in the order of the ids. */
    public static void getUsersByIDs(Collection<Integer> ids, QBEntityCallback<ArrayList<QBUser>> callback) {
        LocalStore.answer(callback, () -> LocalStore.usersByIds(ids));
    }

    /** Removes the account whose external id is the given one; an error when there is none. */
    public static void deleteByExternalId(String externalId, QBEntityCallback<Void> callback) {
        LocalStore.answer(callback, () -> {
            LocalStore.deleteByExternalId(externalId);
            return null;
        });
    }
}
