/*
 * Decodes a wallet's coin balance; a missing balance_coins key yields zero.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WalletRow(
    @SerialName("balance_coins") val balanceCoins: Long = 0L,
)
