/*
 * Serializable match reference: an id plus an optional challenge id, which defaults to null when
 * absent.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchRef(
    val id: String,
    @SerialName("challenge_id") val challengeId: String? = null
)
