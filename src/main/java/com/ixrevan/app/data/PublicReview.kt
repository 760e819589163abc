/*
 * One rating record with a star count; comment and createdAt may be null.
 */
package com.ixrevan.app.data

data class PublicReview(
    val raterId: String,
    val raterName: String,
    val stars: Int,
    val comment: String?,
    val createdAt: String?,
)
