/*
 * Decodes a profile record: absent keys become null, and JSON key created_at fills createdAt.
 */
package com.ixrevan.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileRow(
    val username: String? = null,
    val country: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
