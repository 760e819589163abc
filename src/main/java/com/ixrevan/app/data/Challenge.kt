package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A challenges row as a realtime change carries it. */
@Serializable
data class Challenge(
    val id: String,
    @SerialName("challenger_id") val challengerId: String,
    val status: String,
    val format: String? = null,
    @SerialName("match_id") val matchId: String? = null,
)
