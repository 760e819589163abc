package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A player's record and rating from player_stats. */
@Serializable
data class StatsRow(
    @SerialName("avg_rating") val avgRating: Double? = null,
    @SerialName("rating_count") val ratingCount: Int? = null,
    val wins: Int? = null,
    val losses: Int? = null,
)
