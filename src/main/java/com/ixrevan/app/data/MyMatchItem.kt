/*
 * Plain match summary without serialization; won and endedAt may be null, but both scores are
 * required.
 */
package com.ixrevan.app.data

data class MyMatchItem(
    val id: String,
    val status: String,
    val opponentId: String,
    val opponentName: String,
    val endedAt: String?,
    val won: Boolean?,
    val myScore: Int,
    val oppScore: Int
)
