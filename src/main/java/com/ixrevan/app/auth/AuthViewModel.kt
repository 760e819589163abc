package com.ixrevan.app.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixrevan.app.data.IdOnly
import com.ixrevan.app.data.Supa
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Authentication state machine. Sign in/up is email + password. Sign-up
 * requires a unique username + country and verifies the account with an
 * email OTP. Forgot-password is OTP + new password too. `inRecovery` is set
 * while a recovery flow runs, because verifying a recovery OTP signs the
 * user in mid-flow.
 */
class AuthViewModel : ViewModel() {

    var screen by mutableStateOf(AuthScreen.SIGN_IN); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null); private set
    var pendingEmail by mutableStateOf(""); private set
    var cooldown by mutableIntStateOf(0); private set

    /** Whether open international signup is enabled server-side. Fetched once. */
    var internationalEnabled by mutableStateOf(false); private set

    /** True while a recovery flow runs. */
    var inRecovery by mutableStateOf(false); private set

    private var cooldownJob: Job? = null
    internal var recoveryVerified = false

    init {
        // Falls back to off on any error.
        viewModelScope.launch {
            internationalEnabled = try {
                // Only the exact trimmed text "true" turns signup on. Any other reply leaves it
                // off.
                Supa.client.postgrest.rpc("get_signup_mode").data.trim() == "true"
            } catch (_: Exception) {
                false
            }
        }
    }

    fun go(next: AuthScreen) { error = null; notice = null; screen = next }

    private fun startCooldown() {
        // Cancelling the previous countdown keeps two loops from writing to cooldown at once.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            var s = 60
            // Counts 60, 59, … 1, one second each, then shows 0.
            while (s > 0) { cooldown = s; delay(1000); s-- }
            cooldown = 0
        }
    }

    /** Run an auth action with busy + user-facing error handling. */
    private fun run(block: suspend () -> Unit) {
        // Messages are cleared and busy is set before launching, so the UI reflects the new
        // attempt at once. An early return@run still reaches the finally block, which resets busy.
        error = null; notice = null; busy = true
        viewModelScope.launch {
            try { block() } catch (e: Exception) { error = friendly(e) } finally { busy = false }
        }
    }

    // --- Sign in ---

    fun signIn(email: String, password: String) = run {
        Supa.client.auth.signInWith(Email) {
            this.email = email.trim()
            this.password = password
        }
    }

    // --- Sign up ---

    fun signUp(username: String, country: String, email: String, password: String) = run {
        val name = username.trim()
        if (name.isEmpty()) { error = "Username is required."; return@run }
        if (country.isEmpty()) { error = "Please select your country."; return@run }

        // Uniqueness check before involving auth.
        val taken = Supa.client.from("profiles")
            .select(columns = Columns.list("id")) {
                filter { eq("username", name) }
                // Only whether a matching row exists matters, so one row is enough.
                limit(1)
            }
            .decodeList<IdOnly>()
        if (taken.isNotEmpty()) { error = "That username is already taken — try another."; return@run }

        Supa.client.auth.signUpWith(Email) {
            this.email = email.trim()
            this.password = password
            data = buildJsonObject {
                put("username", name)
                put("country", country)
            }
        }
        // A null session here means the account still needs email confirmation. With a session
        // present, the screen is left unchanged.
        if (Supa.client.auth.currentSessionOrNull() == null) {
            // No session yet: verify the emailed code to claim the account.
            pendingEmail = email.trim()
            screen = AuthScreen.VERIFY_SIGNUP
            startCooldown()
        }
        // Otherwise a session exists.
    }

    // --- OTP reset + verify ---

    fun verifySignup(code: String) = run {
        Supa.client.auth.verifyEmailOtp(
            type = OtpType.Email.SIGNUP,
            email = pendingEmail,
            token = code.trim(),
        )
    }

    fun resendSignup() = run {
        Supa.client.auth.resendEmail(OtpType.Email.SIGNUP, pendingEmail)
        notice = "New code sent."
        startCooldown()
    }

    fun sendResetCode(email: String) = run {
        val e = email.trim()
        if (e.isEmpty()) { error = "Enter your email."; return@run }
        Supa.client.auth.resetPasswordForEmail(e)
        pendingEmail = e
        // A fresh code request must be verified again, so any earlier verified state is dropped.
        recoveryVerified = false
        screen = AuthScreen.FORGOT_RESET
        notice = "If that email has an account, a 6-digit code is on its way."
        startCooldown()
    }

    fun resendResetCode() = run {
        Supa.client.auth.resetPasswordForEmail(pendingEmail)
        notice = "New code sent."
        startCooldown()
    }

    /** OTP + new password. Verifying the recovery OTP signs the user in, so
     *  this stays inRecovery until updateUser lands; a failure after verify
     *  can be retried without verifying again. */
    fun resetPassword(code: String, newPassword: String) = run {
        if (newPassword.length < 6) { error = "Password must be at least 6 characters."; return@run }
        inRecovery = true
        try {
            if (!recoveryVerified) {
                // A retried "Reset password" must not re-verify an already-spent code.
                Supa.client.auth.verifyEmailOtp(
                    type = OtpType.Email.RECOVERY,
                    email = pendingEmail,
                    token = code.trim(),
                )
            }
            // Set once verification has succeeded, so that if updateUser fails, a retry skips
            // straight to the password update instead of resubmitting a code that is already
            // spent.
            recoveryVerified = true
            Supa.client.auth.updateUser { password = newPassword }
            // Recovery state is cleared only after the new password is saved.
            inRecovery = false; recoveryVerified = false
        } catch (e: Exception) {
            // Once verification has passed, inRecovery and recoveryVerified stay true after a
            // failure, so the user can retry or cancel the signed-in recovery session.
            if (!recoveryVerified) inRecovery = false // verify failed: nothing was signed in
            // Rethrown so run() shows the message from friendly() and still clears busy.
            throw e
        }
    }

    /** Abandon a recovery flow: sign out the recovery session, clear the
     *  recovery state, and return to sign-in. */
    fun cancelRecovery() {
        viewModelScope.launch {
            // Sign-out is attempted only while a recovery flow may hold a session, and its failure
            // is ignored so cancelling always returns to sign-in.
            if (inRecovery) {
                try { Supa.client.auth.signOut() } catch (_: Exception) { }
            }
            inRecovery = false; recoveryVerified = false
            go(AuthScreen.SIGN_IN)
        }
    }

    /** Map raw server/network errors into user-facing copy. */
    internal fun friendly(e: Throwable): String {
        // Only the first trimmed line of the message is matched. A null or blank message gives the
        // generic text.
        val raw = e.message?.lineSequence()?.firstOrNull()?.trim().orEmpty()
        val m = raw.lowercase()
        // Order matters. "Invalid login credentials" hits the credential branch before the token
        // and otp checks can claim it.
        return when {
            raw.isEmpty() -> "Something went wrong. Try again."
            // Wrong username/password — checked first so a credential phrase
            // is never swallowed by a code/password branch below.
            "invalid login" in m -> "Incorrect email or password."
            "expired" in m || "otp" in m || ("token" in m && "invalid" in m) ->
                "That code is invalid or has expired."
            "rate limit" in m || "too many" in m || "security purposes" in m ->
                "Too many attempts — wait a bit and try again."
            "unable to resolve" in m || "failed to connect" in m ||
                "timeout" in m || "timed out" in m -> "No connection. Check your internet and try again."
            ("password" in m) && ("weak" in m || "characters" in m) ->
                "Password must be at least 6 characters."
            // Catch-all: show the server's first line, truncated.
            else -> raw.take(160)
        }
    }
}
