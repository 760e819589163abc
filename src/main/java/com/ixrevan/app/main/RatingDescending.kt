/*
 * Orders PlayerStat by rating, highest first, by passing o2 before o1 to compareValues.
 */
package com.ixrevan.app.main

import com.ixrevan.app.data.PlayerStat

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class RatingDescending : Comparator<PlayerStat> {
    override fun compare(o1: PlayerStat, o2: PlayerStat): Int = compareValues(o2.rating, o1.rating)
}
