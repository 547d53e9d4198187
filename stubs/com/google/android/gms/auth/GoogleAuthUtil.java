// Stand-in for Google Play services auth's GoogleAuthUtil (play-services-auth is not on the class
// path). Sign-in is a Google service that is not rebuilt: this hands out OAuth tokens for the
// Google accounts in Android's AccountManager. A token is minted once per account, kept in the
// AccountManager and served until it is cleared; the stand-in server takes any token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /** The auth-token type under which the stand-in keeps each account's token. */
    private static final String TOKEN_TYPE = "oauth2";

    private GoogleAuthUtil() {
    }

    /**
     * scope ("oauth2:" and the scopes) is accepted as given: the stand-in grants every scope.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || !isOnDevice(context, account)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Unknown scope: " + scope);
        }
        AccountManager manager = AccountManager.get(context);
        synchronized (GoogleAuthUtil.class) {
            String token = manager.peekAuthToken(account, TOKEN_TYPE);
            if (token == null) {
                token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                manager.setAuthToken(account, TOKEN_TYPE, token);
            }
            return token;
        }
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, accountName == null ? null : new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope);
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }

    private static boolean isOnDevice(Context context, Account account) {
        for (Account candidate : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (candidate.name.equals(account.name)) {
                return true;
            }
        }
        return false;
    }
}
