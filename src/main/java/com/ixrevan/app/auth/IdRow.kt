/*
 * A serializable row holding only an id string, visible only within this file.
 */
package com.ixrevan.app.auth

import kotlinx.serialization.Serializable

@Serializable
private data class IdRow(val id: String)
