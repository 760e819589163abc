package com.ixrevan.app.main

// secondary screens: wallet, transaction history and match history
private enum class SubScreen { WALLET, TX_HISTORY, MATCH_HISTORY }
