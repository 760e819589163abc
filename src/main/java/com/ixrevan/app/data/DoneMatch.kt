package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A finished match as profiles list it. */
@Serializable
data class DoneMatch(
    val id: String,
    @SerialName("winner_id") val winnerId: String? = null,
    @SerialName("player_a") val playerA: String,
    @SerialName("player_b") val playerB: String,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("score_a") val scoreA: Int? = null,
    @SerialName("score_b") val scoreB: Int? = null,
)
