/*
 * Defines the player filter choices, each with a chip label and header text.
 */
package com.ixrevan.app.main

enum class FilterMode(val label: String, val header: String) {
    ALL("All", "All players"),
    TOP_RATED("Top Rated", "Top rated"),
    NEW("New Players", "New players"),
    MOST_WINS("Most Wins", "Most wins"),
}
