/*
 * Decodes a challenge reference whose id and opponent_id are both required.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields have no defaults, so input missing either key fails to decode.
 */
@Serializable
data class ChallengeRef(
    val id: String,
    @SerialName("opponent_id") val opponentId: String,
)
