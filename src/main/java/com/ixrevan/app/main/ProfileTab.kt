package com.ixrevan.app.main

// tabs of a player's profile
internal enum class ProfileTab { ALL, MATCHES, REVIEWS }
