package com.ixrevan.app.main

import io.github.jan.supabase.realtime.PostgresAction

/**
 * The action is ignored; every change triggers the same reload.
 */
private suspend fun reloadOnAction(action: PostgresAction, reload: () -> Unit) {
    reload()
}
