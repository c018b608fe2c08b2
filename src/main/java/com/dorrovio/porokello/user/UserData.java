/*
 * Reads and removes the app's user account in the Android account store. getUser builds a UserItem
 * from the first account of the app's auth type: the account name becomes the email, and the
 * password, a phone value and a confirmed flag are read alongside it. isRegistered and isConfirmed
 * get their answers from that item, and removeUserData deletes the same first account.
 */
package com.dorrovio.porokello.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

/**
 * Reads the user from the first account of type "com.dorrovio.porokello.auth" in
 * AccountManager. Nothing is cached, so every getter queries the account store again.
 */
public class UserData {
    AccountManager m_am;

    public UserData(Context context) {
        m_am = AccountManager.get(context);
    }

    public UserItem getUserItem() {
        return getUser();
    }

    public boolean isRegistered() {
        return ( getUserItem() != null );
    }

    public boolean isConfirmed() {
        UserItem userItem = getUserItem();
        // With no account there is no user to confirm, so the answer is false.
        if (userItem != null) return userItem.m_confirmed;
        else return false;
    }

    public void removeUserData() {
        Account[] accounts = m_am.getAccountsByType("com.dorrovio.porokello.auth");
        if (accounts.length > 0) {
            // From API 22 the account is removed at once; older releases use the asynchronous
            // removeAccount with no callback, so the account may still be listed right after this
            // returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                m_am.removeAccountExplicitly(accounts[0]);
            else
                m_am.removeAccount(accounts[0], null, null);
        }
    }

    private UserItem getUser() {
        UserItem userItem = null;
        Account[] accounts = m_am.getAccountsByType("com.dorrovio.porokello.auth");
        if (accounts.length > 0) {
            userItem = new UserItem();
            userItem.m_email = accounts[0].name;
            userItem.m_password = m_am.getPassword(accounts[0]);
            userItem.m_phone = m_am.getUserData(accounts[0], "phone");
            // Only the exact string "Y" means confirmed; any other stored value gives false.
            userItem.m_confirmed = (m_am.getUserData(accounts[0], "confirmed").equals("Y") ? true : false);
        }
        return userItem;
    }
}
