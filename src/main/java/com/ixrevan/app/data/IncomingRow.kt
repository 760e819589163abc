/*
 * Decodes a row keyed by id, with stake_coins defaulting to 0 and challenger to null when those
 * keys are absent.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncomingRow(
    val id: String,
    @SerialName("stake_coins") val stakeCoins: Long = 0,
    val challenger: PersonRef? = null,
)
