/*
 * Holds one activity entry as four plain strings, with no serialization mapping.
 */
package com.ixrevan.app.data

data class ActivityItem(
    val kind: String,
    val label: String,
    val sub: String,
    val time: String,
)
