// Stand-in for Google Sign-In (play-services-auth is not on the class path). Sign-in is a Google
// service that is not rebuilt: its intent is Android's own account chooser over the Google
// accounts in the AccountManager.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
    }

    /**
     * The stand-in keeps no signed-in state: every sign-in asks the chooser again.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
