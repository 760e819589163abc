package com.ixrevan.app.push

import com.google.firebase.messaging.FirebaseMessaging
import com.ixrevan.app.data.Supa
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
private data class PushToken(@SerialName("user_id") val userId: String, val token: String)

/** Keeps this device's Firebase Cloud Messaging token stored with the backend for the signed-in user. */
object PushRegistration {
    private var token: String? = null

    /** Stores the device token; without Firebase or a token, registration ends quietly. */
    suspend fun register() {
        val uid = Supa.client.auth.currentUserOrNull()?.id ?: return
        val t = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull() ?: return
        runCatching {
            Supa.client.from("push_tokens").upsert(PushToken(uid, t)) { onConflict = "token" }
            token = t
        }
    }

    /** Removes the stored token, before sign-out while the session still allows it. */
    suspend fun unregister() {
        val t = token ?: return
        Supa.client.from("push_tokens").delete { filter { eq("token", t) } }
        token = null
    }
}
