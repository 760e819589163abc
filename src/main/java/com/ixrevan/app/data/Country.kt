package com.ixrevan.app.data

data class Country(val code: String, val name: String)

/** Countries offered at sign-up; Nigeria alone unless international sign-up is on. */
val COUNTRIES: List<Country> = listOf(
    Country("NG", "Nigeria"),
    Country("GH", "Ghana"),
    Country("KE", "Kenya"),
    Country("ZA", "South Africa"),
    Country("CM", "Cameroon"),
    Country("EG", "Egypt"),
    Country("GB", "United Kingdom"),
    Country("US", "United States"),
    Country("CA", "Canada"),
    Country("IN", "India"),
)
