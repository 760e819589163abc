// Backend stand-in for the app's hosted backend (see the README): one small server on 127.0.0.1
// that answers /auth/v1, /rest/v1, /realtime/v1/websocket and /functions/v1 as supabase-kt calls
// them, by reading and writing the PostgreSQL database that schema.sql describes.
package stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.postgresql.util.PSQLException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types

val port = System.getenv("STUB_PORT")?.toInt() ?: 54321
val dbUrl = System.getenv("STUB_DB_URL") ?: "jdbc:postgresql://localhost:5432/supabase_stub?user=stub&password=stub"
val mailbox = System.getenv("STUB_MAILBOX") ?: "mailbox.txt"

/** A reply that ends a request early: its status and JSON body. */
class ApiError(val status: HttpStatusCode, val body: JsonObject) : Exception(body.toString())

fun main() {
    Realtime.listen()
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            route("/auth/v1") { authRoutes() }
            route("/rest/v1") { restRoutes() }
            post("/functions/v1/{name}") { answer(call) { functions(call.parameters["name"]!!, bodyObject(call.receiveText()), uidOf(call)) } }
            webSocket("/realtime/v1/websocket") { Realtime.session(this) }
            get("/pay/{ref}") {
                call.respondText(
                    "<html><body><h1>Payment not completed</h1><p>This is the billing stand-in: it takes no payment " +
                        "and adds no coins (reference ${call.parameters["ref"]?.filter { it.isLetterOrDigit() || it == '-' }}).</p></body></html>",
                    ContentType.Text.Html,
                )
            }
        }
    }.start(wait = true)
}

/** Runs a handler, sending its JSON (200, or 204 when null) or the error it raised. */
suspend fun answer(call: ApplicationCall, status: HttpStatusCode = HttpStatusCode.OK, block: suspend () -> String?) {
    try {
        val body = block()
        if (body == null) call.respondText("", status = HttpStatusCode.NoContent)
        else call.respondText(body, ContentType.Application.Json, status)
    } catch (e: ApiError) {
        call.respondText(e.body.toString(), ContentType.Application.Json, e.status)
    } catch (e: PSQLException) {
        val m = e.serverErrorMessage
        call.respondText(buildJsonObject {
            put("code", e.sqlState)
            put("message", m?.message ?: e.message)
            put("details", m?.detail)
            put("hint", m?.hint)
        }.toString(), ContentType.Application.Json, HttpStatusCode.BadRequest)
    }
}

fun bodyObject(text: String): JsonObject =
    if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject ?: JsonObject(emptyMap())

/** A member's text, or null when it is missing or JSON null. */
fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull

/** The caller's user id from a valid access token, or null for the anon key. */
fun uidOf(call: ApplicationCall): String? =
    call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let { Jwt.subject(it) }

/** Runs a block in one transaction as the given user (read by auth_uid() in the schema). */
fun <T> db(uid: String?, block: (Connection) -> T): T =
    DriverManager.getConnection("$dbUrl&stringtype=unspecified").use { c ->
        c.autoCommit = false
        try {
            c.query("select set_config('request.uid', ?, true)", listOf(uid ?: ""))
            block(c).also { c.commit() }
        } catch (e: Exception) {
            c.rollback()
            throw e
        }
    }

/** First column of the first row as text, or null. Values are bound as parameters of unspecified type. */
fun Connection.query(sql: String, params: List<Any?> = emptyList()): String? =
    prepareStatement(sql).use { st ->
        params.forEachIndexed { i, v -> if (v == null) st.setNull(i + 1, Types.OTHER) else st.setString(i + 1, v.toString()) }
        if (!st.execute()) return null
        st.resultSet.use { rs -> if (rs.next()) rs.getString(1) else null }
    }

/** A JSON value as a bound parameter: text for scalars, JSON text for objects and arrays. */
fun JsonElement.param(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> content
    else -> toString()
}

fun fail(status: HttpStatusCode, code: String, msg: String): Nothing =
    throw ApiError(status, buildJsonObject { put("error_code", code); put("msg", msg) })
