/*
 * Serializable holder for a rater's username, which may be null or absent.
 */
package com.ixrevan.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RaterName(val username: String? = null)
