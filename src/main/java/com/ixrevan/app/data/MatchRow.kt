/*
 * Serializable match record with two player ids; the SerialName annotations map snake_case keys to
 * camelCase fields.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both scores default to null, so rows without score keys still decode.
 */
@Serializable
data class MatchRow(
    val id: String,
    @SerialName("player_a") val playerA: String,
    @SerialName("player_b") val playerB: String,
    @SerialName("score_a") val scoreA: Int? = null,
    @SerialName("score_b") val scoreB: Int? = null
)
