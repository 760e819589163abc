// Backend stand-in (see Main.kt and the README): sign-up, codes by mail file, sessions.
package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Access tokens: HS256 JWTs signed with a key made at start, carrying the user id and expiry. */
object Jwt {
    /**
     * The key is random at each start, so access tokens from an earlier run of the stub fail to
     * verify, while Supabase signs with the project's fixed JWT secret.
     */
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String): String =
        b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data.toByteArray()))

    fun issue(uid: String, email: String, seconds: Long): String {
        val now = Instant.now().epochSecond
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64.encodeToString(buildJsonObject {
            put("sub", uid); put("email", email); put("role", "authenticated"); put("aud", "authenticated")
            put("iat", now); put("exp", now + seconds)
        }.toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    /** The user id of a valid, unexpired token, else null. */
    fun subject(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        if (claims["exp"]!!.jsonPrimitive.long < Instant.now().epochSecond) return null
        return claims["sub"]?.jsonPrimitive?.contentOrNull
    }
}

private fun JsonObject.email() = str("email")?.trim()?.lowercase().orEmpty()

private fun checkPassword(password: String) {
    if (password.length < 6) fail(HttpStatusCode.UnprocessableEntity, "weak_password", "Password should be at least 6 characters.")
}

private fun signedIn(call: ApplicationCall) =
    uidOf(call) ?: fail(HttpStatusCode.Unauthorized, "no_authorization", "This endpoint requires a valid Bearer token")

private const val USER_JSON = """json_build_object('id', u.id, 'aud', 'authenticated', 'role', 'authenticated',
    'email', u.email, 'email_confirmed_at', u.email_confirmed_at, 'confirmed_at', u.email_confirmed_at,
    'created_at', u.created_at, 'user_metadata', u.user_metadata, 'app_metadata', json_build_object('provider', 'email'))::text"""

private fun userJson(uid: String): String = db(uid) { it.query("select $USER_JSON from auth.users u where u.id = ?", listOf(uid)) }
    ?: fail(HttpStatusCode.Forbidden, "user_not_found", "User from sub claim in JWT does not exist")

/** A new session for the user: access token, rotating refresh token and the user. */
private fun session(uid: String): String {
    val refresh = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    val email = db(uid) { c ->
        c.query("insert into auth.refresh_tokens (token, user_id) values (?, ?)", listOf(refresh, uid))
        c.query("select email from auth.users where id = ?", listOf(uid))!!
    }
    return buildJsonObject {
        put("access_token", Jwt.issue(uid, email, 3600)); put("refresh_token", refresh)
        put("expires_in", 3600); put("token_type", "bearer")
        put("user", Json.parseToJsonElement(userJson(uid)))
    }.toString()
}

/** Makes a random 6-digit code for the email and writes the mail to the mailbox file. */
private fun sendCode(email: String, type: String) {
    val code = "%06d".format(SecureRandom().nextInt(1_000_000))
    db(null) { it.query("insert into auth.codes (email, type, code) values (?, ?, ?)", listOf(email, type, code)) }
    // The code is appended as a line to the mailbox file instead of being mailed, while Supabase
    // Auth sends it to the address by email.
    synchronized(Jwt) { File(mailbox).appendText("${Instant.now()} to=$email type=$type code=$code\n") }
}

private fun userId(email: String): String? = db(null) { it.query("select id from auth.users where email = ?", listOf(email)) }

fun Route.authRoutes() {
    post("/signup") {
        answer(call) {
            val b = bodyObject(call.receiveText())
            val email = b.email()
            val password = b.str("password").orEmpty()
            if (!email.contains('@')) fail(HttpStatusCode.BadRequest, "validation_failed", "Unable to validate email address: invalid format")
            checkPassword(password)
            if (userId(email) != null) fail(HttpStatusCode.UnprocessableEntity, "user_already_exists", "User already registered")
            val uid = db(null) {
                it.query(
                    "insert into auth.users (email, password, user_metadata) values (?, crypt(?, gen_salt('bf')), ?::jsonb) returning id",
                    listOf(email, password, (b["data"] ?: JsonObject(emptyMap())).toString()),
                )!!
            }
            sendCode(email, "signup")
            userJson(uid)
        }
    }
    post("/verify") {
        answer(call) {
            val b = bodyObject(call.receiveText())
            val email = b.email()
            val type = b.str("type").orEmpty()
            val uid = db(null) { c ->
                val newest = c.query(
                    "select code from auth.codes where email = ? and type = ? and created_at > now() - interval '1 hour' order by created_at desc limit 1",
                    listOf(email, type),
                )
                if (newest == null || newest != b.str("token")) fail(HttpStatusCode.Forbidden, "otp_expired", "Token has expired or is invalid")
                c.query("delete from auth.codes where email = ? and type = ?", listOf(email, type))
                c.query("update auth.users set email_confirmed_at = coalesce(email_confirmed_at, now()) where email = ? returning id", listOf(email))!!
            }
            session(uid)
        }
    }
    post("/resend") {
        answer(call) {
            val b = bodyObject(call.receiveText())
            val email = b.email()
            if (userId(email) != null) sendCode(email, b.str("type") ?: "signup")
            "{}"
        }
    }
    post("/recover") {
        answer(call) {
            val email = bodyObject(call.receiveText()).email()
            if (userId(email) != null) sendCode(email, "recovery")
            "{}"
        }
    }
    post("/token") {
        answer(call) {
            val b = bodyObject(call.receiveText())
            when (call.request.queryParameters["grant_type"]) {
                "password" -> {
                    val email = b.email()
                    val row = db(null) {
                        it.query(
                            "select id || ' ' || (email_confirmed_at is not null) from auth.users where email = ? and password = crypt(?, password)",
                            listOf(email, b.str("password").orEmpty()),
                        )
                    } ?: fail(HttpStatusCode.BadRequest, "Invalid login credentials", "Invalid login credentials")
                    if (row.endsWith("false")) fail(HttpStatusCode.BadRequest, "email_not_confirmed", "Email not confirmed")
                    session(row.substringBefore(' '))
                }
                "refresh_token" -> {
                    val uid = db(null) {
                        it.query("delete from auth.refresh_tokens where token = ? returning user_id", listOf(b.str("refresh_token")))
                    } ?: fail(HttpStatusCode.BadRequest, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    session(uid)
                }
                else -> fail(HttpStatusCode.BadRequest, "unsupported_grant_type", "Unsupported grant type")
            }
        }
    }
    get("/user") {
        answer(call) { userJson(signedIn(call)) }
    }
    put("/user") {
        answer(call) {
            val uid = signedIn(call)
            val password = bodyObject(call.receiveText()).str("password")
            if (password != null) {
                checkPassword(password)
                db(uid) { it.query("update auth.users set password = crypt(?, gen_salt('bf')) where id = ?", listOf(password, uid)) }
            }
            userJson(uid)
        }
    }
    post("/logout") {
        answer(call) {
            uidOf(call)?.let { uid -> db(uid) { it.query("delete from auth.refresh_tokens where user_id = ?", listOf(uid)) } }
            null
        }
    }
}
