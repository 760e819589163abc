/*
 * Immutable snapshot of one live match, holding side A and side B fields as parallel pairs.
 */
package com.ixrevan.app.data

data class LiveMatch(
    val id: String,
    val playerA: String,
    val playerB: String,
    val nameA: String,
    val nameB: String,
    val ratingA: Double,
    val ratingB: Double,
    val countA: Int,
    val countB: Int,
    val scoreA: Int,
    val scoreB: Int
)
