/*
 * Decodes an id with an optional username; a missing username becomes null.
 */
package com.ixrevan.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NameRow(val id: String, val username: String? = null)
