/*
 * Subscribes the realtime channel; any Exception thrown is silently discarded.
 */
package com.ixrevan.app.main

import io.github.jan.supabase.realtime.RealtimeChannel

private suspend fun subscribeChannel(channel: RealtimeChannel) {
    try {
        channel.subscribe()
    } catch (_: Exception) {
    }
}
