/*
 * Wraps a single id string as a value that kotlinx.serialization can encode and decode.
 */
package com.ixrevan.app.data

import kotlinx.serialization.Serializable

@Serializable
data class IdOnly(val id: String)
