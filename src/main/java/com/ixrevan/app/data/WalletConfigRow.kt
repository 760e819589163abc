/*
 * Decodes two optional wallet flags from snake_case keys.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys leave a flag null, not false.
 */
@Serializable
internal data class WalletConfigRow(
    @SerialName("international_payments_enabled") val internationalPayments: Boolean? = null,
    @SerialName("auto_withdrawals_enabled") val autoWithdrawals: Boolean? = null,
)
