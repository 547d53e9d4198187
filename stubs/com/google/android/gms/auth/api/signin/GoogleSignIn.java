// Stand-in for Google Sign-In (play-services-auth is not on the class path): the chooser's result
// (KEY_ACCOUNT_NAME / KEY_ACCOUNT_TYPE of Android's account chooser) becomes the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    /**
     * Ignores the activity and the options, unlike Google Sign-In, whose client is built from
     * them; here every client returned behaves the same.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        return Tasks.forResult(new GoogleSignInAccount(new Account(name, type == null ? GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE : type)));
    }
}
