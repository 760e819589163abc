/*
 * Decodes a config row with one optional field mapped from min_stake_coins.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If min_stake_coins is absent, decoding sets minStakeCoins to null.
 */
@Serializable
data class AppConfigRow(
    @SerialName("min_stake_coins") val minStakeCoins: Long? = null,
)
