/*
 * Pairs a heading string with its body text as a plain value class.
 */
package com.ixrevan.app.data

data class LegalSection(val heading: String, val body: String)
