/*
 * Serializable row in which id and status are required, a missing stake_coins decodes as 0 and a
 * missing opponent as null.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutgoingRow(
    val id: String,
    val status: String,
    @SerialName("stake_coins") val stakeCoins: Long = 0L,
    val opponent: PersonRef? = null,
)
