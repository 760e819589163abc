/*
 * One match record; both scores default to null, and endedAt is nullable.
 */
package com.ixrevan.app.data

data class PublicMatch(
    val won: Boolean,
    val opponentId: String,
    val opponentName: String,
    val endedAt: String?,
    val myScore: Int? = null,
    val oppScore: Int? = null,
)
