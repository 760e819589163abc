package com.ixrevan.app.main

// secondary screens: wallet, transaction history and match history
internal enum class SubScreen { WALLET, TX_HISTORY, MATCH_HISTORY }
