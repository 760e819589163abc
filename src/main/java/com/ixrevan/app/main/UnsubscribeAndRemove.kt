/*
 * Unsubscribes the channel, then removes it from the shared client's realtime; an Exception from
 * unsubscribe skips removal and is swallowed.
 */
package com.ixrevan.app.main

import com.ixrevan.app.data.Supa

import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

internal suspend fun unsubscribeAndRemove(channel: RealtimeChannel) {
    try {
        channel.unsubscribe()
        Supa.client.realtime.removeChannel(channel)
    } catch (_: Exception) {
    }
}
