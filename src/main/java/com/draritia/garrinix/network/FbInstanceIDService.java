/*
 * Handles Firebase registration-token refreshes by reading the new token from FirebaseInstanceId
 * and passing it to the FcmTokenRegistrar singleton.
 */
package com.draritia.garrinix.network;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.draritia.garrinix.DebugLog;
import com.draritia.garrinix.FcmTokenRegistrar;

public class FbInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "FbInstanceIDService";

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Only a fixed message is logged; the token value itself is not written out.
        DebugLog.log(TAG, "Refreshed token");
        FcmTokenRegistrar.getInstance().updateToken(refreshedToken);
    }
}
