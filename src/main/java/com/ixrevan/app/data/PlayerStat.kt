/*
 * Holds one player's stats decoded from snake_case JSON keys; every field except the ID may be
 * absent, and the getters below supply defaults.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerStat(
    @SerialName("player_id") val playerId: String,
    val username: String? = null,
    @SerialName("avg_rating") val avgRating: Double? = null,
    @SerialName("rating_count") val ratingCount: Int? = null,
    val wins: Int? = null,
    val losses: Int? = null,
    @SerialName("is_online") val isOnline: Boolean? = null,
    @SerialName("in_active_match") val inActiveMatch: Boolean? = null,
    val country: String? = null
) {
    /**
     * Falls back to "Player" when the username is missing or null.
     */
    val name: String get() = username ?: "Player"
    /**
     * Missing counts and ratings read as zero, so an unrated player shows 0 ratings and 0.0
     * rating.
     */
    val ratings: Int get() = ratingCount ?: 0
    val winCount: Int get() = wins ?: 0
    val rating: Double get() = avgRating ?: 0.0
}
