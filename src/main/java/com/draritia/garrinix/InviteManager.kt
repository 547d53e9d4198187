package com.draritia.garrinix

import android.app.Activity
import android.content.Intent
import com.draritia.garrinix.PrefKeys.PermissionChecker
import com.garrinix.user.data.UserRepositoryImpl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Invites through the user server: the user's invite link to share, the referrer this install
 * came with, and the invite reward (a promotion period), kept in the preferences, that extends
 * the trial. The user is the Google account.
 */
class InviteManager private constructor() {

    interface InviteListener {
        fun onSuccess()

        fun onError(message: String)
    }

    private fun userRepository(): UserRepository =
        UserRepositoryImpl(Schedulers.io(), App.getInstance().context)

    /**
     * Sends a referrer kept from the install, then fetches the reward.
     */
    fun sync() {
        val userId = PermissionChecker.getGoogleAccount() ?: return
        val referrer = PrefReader.getString("INVITE_REFERRER", null)
        if (referrer != null) {
            userRepository().sendReferral(userId, referrer)
                .subscribe({ PrefKeys.edit2().remove("INVITE_REFERRER").apply() }, { Logger2.error(it) })
        }
        refresh(userId, null)
    }

    /**
     * Keeps the install's referrer until it has been sent for the user.
     */
    fun handleReferrer(referrer: String) {
        PrefKeys.edit2().putString("INVITE_REFERRER", referrer).apply()
        sync()
    }

    /**
     * Fetches the reward of the user (the Google account when userId is null) and keeps it. Without
     * a promotion, or when the lookup fails, the kept reward stays as it is.
     */
    fun refresh(userId: String?, listener: InviteListener?) {
        val id = userId ?: PermissionChecker.getGoogleAccount() ?: return
        userRepository().getUserPromotion(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ promotion ->
                if (promotion != null) {
                    PrefKeys.edit2()
                        .putLong("INVITE_REWARD_STARTED_AT", promotion.startedAt.time)
                        .putLong("INVITE_REWARD_ENDED_AT", promotion.endedAt.time)
                        .apply()
                }
                listener?.onSuccess()
            }, {
                Logger2.error(it)
                listener?.onError(App.getInstance().context.getString(R.string.invite_failed))
            })
    }

    /**
     * Offers the user's invite link to share.
     */
    fun start(activity: Activity, listener: InviteListener) {
        val userId = PermissionChecker.getGoogleAccount()
        if (userId == null) {
            listener.onError(activity.getString(R.string.invite_needs_account))
            return
        }
        userRepository().getReferralConfig(userId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ config ->
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text, config.link))
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.invite)))
                listener.onSuccess()
            }, {
                Logger2.error(it)
                listener.onError(activity.getString(R.string.invite_failed))
            })
    }

    fun invite(activity: Activity) {
        start(activity, object : InviteListener {
            override fun onSuccess() {
            }

            override fun onError(message: String) {
                App.getInstance().showToast(message)
            }
        })
    }

    /**
     * True while the reward period lasts.
     */
    fun isInviteActive(): Boolean {
        val now = System.currentTimeMillis()
        return PrefReader.getLong("INVITE_REWARD_STARTED_AT", Long.MAX_VALUE) <= now && now < rewardEnd()
    }

    fun hasReward(): Boolean {
        return rewardMillis() > 0
    }

    /**
     * What is left of the reward, 0 once it has ended.
     */
    fun rewardMillis(): Long {
        return maxOf(0L, rewardEnd() - System.currentTimeMillis())
    }

    private fun rewardEnd(): Long {
        return PrefReader.getLong("INVITE_REWARD_ENDED_AT", 0L)
    }

    companion object {
        private val instance = InviteManager()

        @JvmStatic
        fun getInstance(): InviteManager = instance
    }
}
