package com.ixrevan.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The one backend client. Its URL and anon key are settings: the system properties
 * `supabase.url` and `supabase.key`.
 */
object Supa {
    val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = System.getProperty("supabase.url") ?: "http://localhost:54321",
        supabaseKey = System.getProperty("supabase.key") ?: "anon",
    ) {
        install(Auth)
        install(Postgrest)
        install(Realtime)
        install(Functions)
    }
}

/** Calls an edge function with a JSON body and returns its JSON reply. */
object EdgeFunctions {
    suspend fun invoke(name: String, body: JsonObject): JsonObject =
        Json.parseToJsonElement(Supa.client.functions.invoke(name, body).bodyAsText()).jsonObject
}
