package com.draritia.garrinix

/**
 * The user's invite link from the user server.
 */
data class ReferralConfig(val link: String)
