package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One wallet movement: credits are positive, debits negative. */
@Serializable
data class LedgerRow(
    val id: String,
    val type: String,
    @SerialName("amount_coins") val amountCoins: Long,
    @SerialName("created_at") val createdAt: String? = null,
)
