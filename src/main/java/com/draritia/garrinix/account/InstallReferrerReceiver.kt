/*
 * Handles the Play Store install-referrer broadcast and hands the referrer to InviteManager when
 * it mentions both utm_content and Invite. First, for the package com.draritia.garrinix.key, a
 * referrer that lacks utm_campaign gets a campaign parameter appended and is written back into the
 * intent.
 */
package com.draritia.garrinix.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draritia.garrinix.InviteManager

class InstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        var referrer = intent.getStringExtra("referrer")
        intent.getStringExtra("packageName")?.let {
            // A null referrer makes contains yield null, which is not equal to false, so nothing
            // is appended.
            if (it == "com.draritia.garrinix.key" && referrer?.contains("utm_campaign") == false) {
                referrer = "$referrer&utm_campaign=GarriNix Pro"
                intent.putExtra("referrer", referrer)
            }
        }
        if ("com.android.vending.INSTALL_REFERRER" == intent.action) {
            if (referrer?.contains("utm_content") == true &&
                referrer?.contains("Invite") == true) {  // 초대를 받아 설치 된 것
                // The !! cannot throw here, because both contains checks return true only for a
                // non-null referrer.
                InviteManager.getInstance().handleReferrer(referrer!!)
            }
        }
    }

    companion object
}
