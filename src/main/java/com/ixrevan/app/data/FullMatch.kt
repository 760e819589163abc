/*
 * Holds one match record decoded with kotlinx.serialization, mapping the snake_case JSON keys to
 * Kotlin properties through @SerialName.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON decode to null, or to 0 for stakeCoins; id, status and both player
 * fields have no defaults, so decoding fails without them.
 */
@Serializable
data class FullMatch(
    val id: String,
    val status: String,
    @SerialName("player_a") val playerA: String,
    @SerialName("player_b") val playerB: String,
    @SerialName("winner_id") val winnerId: String? = null,
    @SerialName("forfeited_by") val forfeitedBy: String? = null,
    val rounds: Int? = null,
    @SerialName("score_a") val scoreA: Int? = null,
    @SerialName("score_b") val scoreB: Int? = null,
    @SerialName("current_round") val currentRound: Int? = null,
    @SerialName("stake_coins") val stakeCoins: Long = 0L,
)
