package com.ixrevan.app.data

// Turns a two-letter country code into its flag emoji via regional indicator symbols.
fun countryFlag(code: String?): String {
    // Null or any length other than two returns an empty string.
    if (code == null || code.length != 2) return ""
    // For example, 'A' (65) + 127397 = 0x1F1E6, the regional indicator A.
    return code.uppercase().map { Character.toChars(127397 + it.code).concatToString() }.joinToString("")
}
