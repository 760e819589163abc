package com.ixrevan.app.main

// tabs of a player's profile
private enum class ProfileTab { ALL, MATCHES, REVIEWS }
