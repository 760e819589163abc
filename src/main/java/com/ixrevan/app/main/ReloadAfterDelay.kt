/*
 * Waits 400 ms, then calls fetchMine and fetchPlayers on the model.
 */
package com.ixrevan.app.main

import kotlinx.coroutines.delay

private suspend fun reloadAfterDelay(model: FindOpponentViewModel) {
    delay(400)
    model.fetchMine()
    model.fetchPlayers()
}
