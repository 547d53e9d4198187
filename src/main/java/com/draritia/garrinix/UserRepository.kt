package com.draritia.garrinix

import io.reactivex.Completable
import io.reactivex.Single

/**
 * The user server: invite link, referral of a new install, invite reward.
 */
interface UserRepository {
    fun getReferralConfig(userId: String): Single<ReferralConfig>

    fun getUserPromotion(userId: String): Single<Promotion?>

    fun sendReferral(userId: String, raw: String): Completable
}
