/*
 * Converts the user-data wire records into the app's Promotion and ReferralConfig models by
 * copying their fields one to one; UserRepositoryImpl applies it to each successful response.
 */
package com.garrinix.user.data

import com.draritia.garrinix.ReferralConfig
import com.draritia.garrinix.Promotion

internal class UserMapper {
    fun transform(dtoPromotion: V1Promotion): Promotion {
        return Promotion(
            startedAt = dtoPromotion.startedAt,
            endedAt = dtoPromotion.endedAt
        )
    }

    fun transform(dtoConfig: V1ReferralConfig): ReferralConfig {
        return ReferralConfig(
            link = dtoConfig.link
        )
    }

}
