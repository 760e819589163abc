/*
 * Joins each filter onto the pair's first string with a dot unless it is parenthesised, separated
 * by commas; ("a", ["x", "(y)"]) gives "a.x,a(y)".
 */
package com.ixrevan.app.main

import kotlin.Pair

private object MineFilterJoiner : (Pair<String, List<String>>) -> CharSequence {
    override fun invoke(pair: Pair<String, List<String>>): CharSequence =
        pair.second.joinToString(",") { filter ->
            val alreadyGrouped = filter.startsWith("(") && filter.endsWith(")")
            val separator = if (alreadyGrouped) "" else "."
            "${pair.first}$separator$filter"
        }
}
