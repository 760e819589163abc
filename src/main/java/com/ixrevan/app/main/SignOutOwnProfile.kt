package com.ixrevan.app.main

import com.ixrevan.app.data.Supa
import com.ixrevan.app.push.PushRegistration
import io.github.jan.supabase.auth.auth

// drop the push registration first, then sign out
internal suspend fun signOutOwnProfile() {
    // If unregister throws, signOut still runs before the exception propagates.
    try {
        PushRegistration.unregister()
    } finally {
        Supa.client.auth.signOut()
    }
}
