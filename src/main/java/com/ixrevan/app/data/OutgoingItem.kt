/*
 * Plain data holder without serialization annotations, whose opponent and matchId are nullable.
 */
package com.ixrevan.app.data

data class OutgoingItem(
    val id: String,
    val status: String,
    val stakeCoins: Long,
    val opponent: PersonRef?,
    val matchId: String?,
)
