package com.ixrevan.app.main

import com.ixrevan.app.data.Supa
import com.ixrevan.app.push.PushRegistration
import io.github.jan.supabase.auth.auth

// drop the push registration first, then sign out
internal suspend fun signOutOwnProfile() {
    // If unregister throws, the exception propagates and signOut never runs.
    PushRegistration.unregister()
    Supa.client.auth.signOut()
}
