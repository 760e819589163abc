package com.ixrevan.app.main

import androidx.compose.runtime.DisposableEffectResult

// lets the screen stop the room when it leaves composition
internal class MatchRoomDisposable(private val vm: MatchRoomViewModel) : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or restarts with new keys.
     */
    override fun dispose() = vm.stop()
}
