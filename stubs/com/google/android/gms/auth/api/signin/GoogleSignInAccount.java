// Stand-in for Google Sign-In (play-services-auth is not on the class path): the signed-in
// account, one of the Google accounts in Android's AccountManager.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public String getEmail() {
        return account.name;
    }
}
