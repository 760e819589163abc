/*
 * Holds profile state; a default instance has loading true, zero counts and rating, and empty
 * match and review lists.
 */
package com.ixrevan.app.data

data class ProfileState(
    val loading: Boolean = true,
    val notFound: Boolean = false,
    val error: String? = null,
    val username: String = "",
    val country: String? = null,
    val wins: Int = 0,
    val losses: Int = 0,
    val avgRating: Double = 0.0,
    val ratingCount: Int = 0,
    val matches: List<PublicMatch> = emptyList(),
    val reviews: List<PublicReview> = emptyList(),
)
