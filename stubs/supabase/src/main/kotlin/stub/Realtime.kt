// Backend stand-in (see Main.kt and the README): realtime changes and the edge functions.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.postgresql.PGConnection
import java.sql.DriverManager
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The Phoenix channel protocol (vsn 2.0.0: frames are `[join_ref, ref, topic, event, payload]`)
 * with postgres_changes fed by the database triggers' NOTIFY on the channel "changes".
 * A join holds the access token sent with it (and in later `access_token` messages); private rows
 * go only to the user of a valid token who may read them.
 */
object Realtime {
    private class Join(
        val socket: DefaultWebSocketSession, val topic: String, val joinRef: String?, val changes: List<JsonObject>,
        @Volatile var token: String?,
    )

    private val joins = CopyOnWriteArrayList<Join>()
    private val ids = AtomicInteger(1)

    private fun frame(joinRef: String?, ref: String?, topic: String, event: String, payload: JsonObject) =
        Frame.Text(buildJsonArray { add(JsonPrimitive(joinRef)); add(JsonPrimitive(ref)); add(JsonPrimitive(topic)); add(JsonPrimitive(event)); add(payload) }.toString())

    private fun ok(response: JsonElement = JsonObject(emptyMap())) = buildJsonObject { put("status", "ok"); put("response", response) }

    suspend fun session(socket: DefaultWebSocketSession) {
        try {
            for (f in socket.incoming) {
                if (f !is Frame.Text) continue
                val m = Json.parseToJsonElement(f.readText()).jsonArray
                val joinRef = m[0].jsonPrimitive.contentOrNull
                val ref = m[1].jsonPrimitive.contentOrNull
                val topic = m[2].jsonPrimitive.content
                val payload = m[4].jsonObject
                when (m[3].jsonPrimitive.content) {
                    "phx_join" -> {
                        val wanted = payload["config"]?.jsonObject?.get("postgres_changes")?.jsonArray.orEmpty()
                        val changes = wanted.map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(ids.getAndIncrement()))) }
                        joins.removeIf { it.socket == socket && it.topic == topic }
                        joins += Join(socket, topic, joinRef, changes, payload.str("access_token"))
                        socket.outgoing.send(frame(joinRef, ref, topic, "phx_reply", ok(buildJsonObject { put("postgres_changes", JsonArray(changes)) })))
                    }
                    "phx_leave" -> {
                        joins.removeIf { it.socket == socket && it.topic == topic }
                        socket.outgoing.send(frame(joinRef, ref, topic, "phx_reply", ok()))
                    }
                    "access_token" -> joins.filter { it.socket == socket && it.topic == topic }.forEach { it.token = payload.str("access_token") }
                    else -> socket.outgoing.send(frame(joinRef, ref, topic, "phx_reply", ok()))
                }
            }
        } finally {
            joins.removeIf { it.socket == socket }
        }
    }

    /** The users who may read a row: a challenge's two players, a wallet's owner; null for public rows. */
    private fun readers(table: String, row: JsonObject): Set<String>? = when (table) {
        "challenges" -> listOf("challenger_id", "opponent_id")
        "wallets" -> listOf("user_id")
        else -> null
    }?.mapNotNull { row.str(it) }?.toSet()

    /** Sends one row change to every join whose postgres_changes match its table and event and whose user may read it. */
    private fun dispatch(change: JsonObject) {
        val table = change["table"]!!.jsonPrimitive.content
        val type = change["type"]!!.jsonPrimitive.content
        val record = change["record"]?.takeIf { it !is JsonNull }?.jsonObject
        val row = record ?: change["old_record"]!!.jsonObject
        // Who may read a row comes from a fixed list of columns per table here, while Supabase
        // Realtime checks the table's row level security policies as the joined user.
        val readers = readers(table, row)
        for (j in joins) {
            if (readers != null && j.token?.let(Jwt::subject) !in readers) continue
            // Only schema, event and table are compared, and any filter in the join's
            // postgres_changes config is ignored, while Supabase Realtime applies that filter.
            val matched = j.changes.filter { c ->
                val event = c.str("event")
                c.str("schema") == "public" && (event == "*" || event == type) &&
                    (c.str("table") ?: table) == table
            }
            if (matched.isEmpty()) continue
            val payload = buildJsonObject {
                putJsonArray("ids") { matched.forEach { add(it["id"]!!) } }
                putJsonObject("data") {
                    put("type", type); put("schema", "public"); put("table", table)
                    put("commit_timestamp", Instant.now().toString())
                    put("record", record ?: JsonObject(emptyMap()))
                    put("old_record", change["old_record"] ?: JsonNull)
                    // Every column is reported with the type text, while Supabase reports each
                    // column's own Postgres type.
                    putJsonArray("columns") { row.keys.forEach { add(buildJsonObject { put("name", it); put("type", "text") }) } }
                    put("errors", JsonNull)
                }
            }
            j.socket.outgoing.trySend(frame(null, null, j.topic, "postgres_changes", payload))
        }
    }

    /** Listens for the triggers' notifications on a connection of its own. */
    fun listen() {
        thread(isDaemon = true, name = "listen") {
            DriverManager.getConnection(dbUrl).use { c ->
                c.createStatement().use { it.execute("listen changes") }
                val pg = c.unwrap(PGConnection::class.java)
                while (true) {
                    pg.getNotifications(500)?.forEach { n ->
                        runCatching { dispatch(Json.parseToJsonElement(n.parameter).jsonObject) }
                    }
                }
            }
        }
    }
}

/** The edge functions: payment start (never paid), bank account lookup and withdrawal processing. */
fun functions(name: String, body: JsonObject, uid: String?): String {
    if (uid == null) throw ApiError(HttpStatusCode.Unauthorized, buildJsonObject { put("error", "Sign in first.") })
    fun err(msg: String) = buildJsonObject { put("error", msg) }.toString()
    return when (name) {
        "initialize-topup" -> {
            val amount = body.str("amount")?.toDoubleOrNull()
            val currency = body.str("currency").orEmpty()
            val international = db(uid) { it.query("select international_payments_enabled from app_config") } == "t"
            when {
                amount == null || amount <= 0 -> err("Enter a valid amount.")
                currency != "NGN" && !international -> err("Only NGN payments are open.")
                currency !in setOf("NGN", "USD", "GBP", "EUR", "GHS", "KES", "ZAR") -> err("Unsupported currency $currency.")
                else -> buildJsonObject {
                    put("authorization_url", "http://localhost:$port/pay/${java.util.UUID.randomUUID()}")
                }.toString()
            }
        }
        "resolve-bank-account" -> {
            val number = body.str("account_number").orEmpty()
            if (!number.matches(Regex("\\d{10}"))) return err("Enter a valid 10-digit account number.")
            val found = db(uid) {
                it.query(
                    "select coalesce(json_agg(json_build_object('account_name', account_name, 'bank_code', bank_code, 'bank_name', bank_name) order by bank_name), '[]')::text from bank_accounts where account_number = ?",
                    listOf(number),
                )
            }!!.let { Json.parseToJsonElement(it).jsonArray }
            if (found.isEmpty()) return err("No bank account matches that number.")
            JsonObject(found[0].jsonObject + ("matches" to found)).toString()
        }
        "process-withdrawal" -> try {
            db(uid) { it.query("select process_withdrawal(?)", listOf(body.str("withdrawal_id"))) }
            "{}"
        } catch (e: org.postgresql.util.PSQLException) {
            err(e.serverErrorMessage?.message ?: "Couldn't process the withdrawal.")
        }
        else -> throw ApiError(HttpStatusCode.NotFound, buildJsonObject { put("error", "Function not found") })
    }
}
