/*
 * Decodes one match row, mapping snake_case keys onto Kotlin properties through
 * kotlinx.serialization.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Winner, scores and end time default to null, so rows without a result still decode.
 */
@Serializable
data class MyMatchRow(
    val id: String,
    val status: String,
    @SerialName("player_a") val playerA: String,
    @SerialName("player_b") val playerB: String,
    @SerialName("winner_id") val winnerId: String? = null,
    @SerialName("score_a") val scoreA: Int? = null,
    @SerialName("score_b") val scoreB: Int? = null,
    @SerialName("ended_at") val endedAt: String? = null
)
