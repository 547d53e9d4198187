package com.draritia.garrinix

import java.util.Date

/**
 * The user's promotion period from the user server: the invite reward.
 */
data class Promotion(val startedAt: Date, val endedAt: Date)
