/*
 * Serializable challenge record linking two user ids with a coin stake, read and written under
 * snake_case keys.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewChallenge(
    @SerialName("challenger_id") val challengerId: String,
    @SerialName("opponent_id") val opponentId: String,
    @SerialName("stake_coins") val stakeCoins: Long,
)
