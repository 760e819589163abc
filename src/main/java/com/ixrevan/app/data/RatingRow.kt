/*
 * Serializable rating record in which every field except raterId has a default, so decoding fails
 * only if rater_id is missing.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys created_at and rater_id map to camelCase properties.
 */
@Serializable
data class RatingRow(
    val stars: Int = 0,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    // Who gave the rating.
    @SerialName("rater_id") val raterId: String,
    // Embedded rater row.
    val rater: RaterName? = null,
)
