package com.ixrevan.app.data

import kotlinx.serialization.Serializable

/** Reference to a person by id, with an optional username. */
@Serializable
data class PersonRef(
    val id: String,
    val username: String? = null,
)
