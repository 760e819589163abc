/*
 * Unsubscribes the realtime channel, then removes it from the shared client, and returns any error
 * in the Result instead of throwing it.
 */
package com.ixrevan.app.main

import com.ixrevan.app.data.Supa
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope

internal class ChannelCleanup(private val channel: RealtimeChannel) {
    suspend fun unsubscribeAndRemove(scope: CoroutineScope): Result<Unit> =
        scope.runCatching {
            channel.unsubscribe()
            Supa.client.realtime.removeChannel(channel)
        }
}
