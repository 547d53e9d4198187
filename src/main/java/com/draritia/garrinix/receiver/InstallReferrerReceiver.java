/*
 * Reads the referrer from an install broadcast, adds a campaign tag for one package, and stores
 * invite referrers through SyncManager.
 */
package com.draritia.garrinix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draritia.garrinix.SyncManager;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        String packageName = intent.getStringExtra("packageName");

        // Applies only when the package extra is the key package and the referrer has no
        // utm_campaign yet. For example, "a=1" becomes "a=1&utm_campaign=GarriNix Pro" and is
        // written back onto the intent.
        if(packageName != null && packageName.equals("com.draritia.garrinix.key") && referrer != null && !referrer.contains("utm_campaign")){
            referrer += "&utm_campaign=GarriNix Pro";
            intent.putExtra("referrer", referrer);
        }

        // Checks the possibly tagged referrer. It is saved only for the Play Store
        // install-referrer action, and only when it contains both "utm_content" and "Invite".
        if("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null && referrer.contains("utm_content") && referrer.contains("Invite")){
            SyncManager.getInstance().saveInviteReferrer(referrer);
        }
    }
}
