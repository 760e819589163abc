/*
 * Drives MainActivity's signed-out flows through the Compose test rule under Robolectric: sign-in,
 * sign-up with an emailed code, password recovery, the legal texts and a restored session. Each
 * test starts signed out through the @Before hook, launches the activity itself, and waits for
 * visible text before each step, so actions follow the order in which the screens appear. Inputs
 * are reached by their index through field(n), and typed codes are read back from the backend with
 * Backend.code, using either the signup or the recovery purpose. Config flags changed in a test
 * are put back in finally blocks, so later tests see the default.
 */
package com.ixrevan.app.auth

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ixrevan.app.Backend
import com.ixrevan.app.MainActivity
import com.ixrevan.app.data.Supa
import com.ixrevan.app.field
import com.ixrevan.app.launchAs
import com.ixrevan.app.waitForText
import io.github.jan.supabase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The signed-out jobs, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario starts instead of launching
     * one, so every test calls launch or launchAs itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before each test, so no session from an earlier test carries the app past the sign-in
     * screen.
     */
    @Before
    fun signedOut() = Backend.signOut()

    /**
     * Each caller closes the scenario through use, which tears the activity down at the end of the
     * test.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * The Find Opponent label serves as the sign that the signed-in main shell has loaded.
     */
    private fun inMainShell() = compose.waitForText("Find Opponent")

    @Test
    fun signInRefusesAWrongPasswordThenOpensTheMainShell() {
        val p = Backend.newPlayer()
        launch().use {
            compose.waitForText("Need an account? Sign up")
            compose.field(0).performTextInput(p.email)
            compose.field(1).performTextInput("wrong-password")
            // Clicks the clickable node rather than the heading with the same text; see
            // onAllSignInButtons.
            compose.onAllSignInButtons().performClick()
            compose.waitForText("Incorrect email or password.")
            // Replacement overwrites the wrong password; performTextInput would append to it
            // instead.
            compose.field(1).performTextReplacement(p.password)
            compose.onAllSignInButtons().performClick()
            inMainShell()
        }
    }

    @Test
    fun signUpRefusesBadNamesThenVerifiesTheMailedCode() {
        val taken = Backend.newPlayer()
        launch().use {
            compose.waitForText("Need an account? Sign up")
            compose.onNodeWithText("Need an account? Sign up").performClick()
            compose.waitForText("Create account")
            // International sign-up is off, so Nigeria is picked on its own.
            compose.waitForText("Nigeria", substring = true)
            // onNode needs exactly one match, so the form must have a single toggleable control,
            // which is ticked before the first submit.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Sign up").performClick()
            // An empty username is refused before any other field is checked.
            compose.waitForText("Username is required.")

            // Uses the name of an already registered player to trigger the taken-username error.
            compose.field(0).performTextInput(taken.name)
            compose.onNodeWithText("Sign up").performClick()
            compose.waitForText("That username is already taken — try another.")

            // nanoTime keeps the email unique from run to run, so sign-up never collides with an
            // account left by an earlier run.
            val email = "new${System.nanoTime()}@example.com"
            // The modulo keeps the username short: a nanoTime of 1234567890123 gives n67890123.
            // Replacement also clears the taken name typed earlier.
            compose.field(0).performTextReplacement("n${System.nanoTime() % 100000000}")
            compose.field(1).performTextInput(email)
            compose.field(2).performTextInput("secret123")
            compose.onNodeWithText("Sign up").performClick()
            compose.waitForText("Check your email")
            // The resend countdown starts at 60 seconds once the code screen opens.
            compose.waitForText("Resend code (60s)")

            // A wrong code is sent as soon as six digits are in.
            val first = Backend.code(email, "signup")
            // Picks whichever of the two fixed codes differs from the real one, so this attempt is
            // always wrong; field(0) is now the code input.
            compose.field(0).performTextInput(if (first == "000000") "111111" else "000000")
            compose.waitForText("That code is invalid or has expired.")

            // After the countdown a new code can be sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            compose.waitForText("Resend code")
            compose.onNodeWithText("Resend code").performClick()
            compose.waitForText("New code sent.")
            // The code is read again after the resend, and the test expects the latest one to be
            // accepted.
            val second = Backend.code(email, "signup")
            // Replacing the six wrong digits with the new code completes verification and leads
            // into the main shell.
            compose.field(0).performTextReplacement(second)
            inMainShell()
        }
    }

    @Test
    fun internationalSignUpOffersEveryCountry() {
        // The flag is changed in the database before launch, so the sign-up form offers more than
        // one country from the start.
        Backend.sql("update app_config set international_signup_enabled = true")
        try {
            launch().use {
                compose.waitForText("Need an account? Sign up")
                compose.onNodeWithText("Need an account? Sign up").performClick()
                compose.waitForText("Nigeria", substring = true)
                // With the flag on, the country entry opens a picker, and finding a second country
                // there shows the wider list.
                compose.onNodeWithText("Nigeria", substring = true).performClick()
                compose.waitForText("Ghana", substring = true)
            }
        } finally {
            Backend.sql("update app_config set international_signup_enabled = false")
        }
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        val p = Backend.newPlayer()
        launch().use {
            compose.waitForText("Forgot password?")
            compose.onNodeWithText("Forgot password?").performClick()
            compose.waitForText("Send code")
            compose.field(0).performTextInput(p.email)
            compose.onNodeWithText("Send code").performClick()
            compose.waitForText("Reset password")
            // The code for this step is fetched with the recovery purpose, not the signup one.
            compose.field(0).performTextInput(Backend.code(p.email, "recovery"))
            // A five-letter password keeps the reset button disabled. Appending "-but-long" below
            // gives "short-but-long", the password used for the sign-in at the end.
            compose.field(1).performTextInput("short")
            // Uses the clickable node because the screen title has the same text.
            compose.onAllResetButtons().assertIsNotEnabled()
            compose.field(1).performTextInput("-but-long")
            compose.onAllResetButtons().performClick()
            inMainShell()
        }
        // Signing in again outside the UI with the new password confirms that the reset reached
        // the backend.
        Backend.signOut()
        Backend.signIn(p.copy(password = "short-but-long"))
        assertNotEquals(null, Supa.client.auth.currentUserOrNull())
    }

    @Test
    fun backToSignInAbandonsTheRecovery() {
        val p = Backend.newPlayer()
        launch().use {
            compose.waitForText("Forgot password?")
            compose.onNodeWithText("Forgot password?").performClick()
            compose.field(0).performTextInput(p.email)
            compose.onNodeWithText("Send code").performClick()
            compose.waitForText("Reset password")
            // Leaving the reset screen must return to sign-in without a session from the recovery
            // code.
            compose.onNodeWithText("Back to sign in").performClick()
            compose.waitForText("Need an account? Sign up")
            assertNull(Supa.client.auth.currentSessionOrNull())
        }
    }

    @Test
    fun legalTextsOpenFromTheSignUpForm() {
        launch().use {
            compose.waitForText("Need an account? Sign up")
            compose.onNodeWithText("Need an account? Sign up").performClick()
            compose.onNodeWithText("Privacy Policy").performClick()
            compose.waitForText("1. Introduction")
            // Close dismisses the first legal text before the second link is clicked.
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Terms of Use").performClick()
            compose.waitForText("1. Acceptance of These Terms")
        }
    }

    @Test
    fun aStoredSessionGoesStraightToTheMainShell() {
        val p = Backend.newPlayer()
        // Starts the activity already signed in as p, so no form is expected.
        launchAs(p).use {
            inMainShell()
            // The restored session must belong to the player just created.
            assertEquals(p.id, Supa.client.auth.currentUserOrNull()?.id)
            compose.onNodeWithText("Need an account? Sign up").assertDoesNotExist()
        }
    }
}

/** The "Sign in" button (the heading has the same text). */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllSignInButtons() =
    onAllNodes(androidx.compose.ui.test.hasText("Sign in") and androidx.compose.ui.test.hasClickAction())[0]

/**
 * Like the sign-in helper, takes the first clickable node reading "Reset password", because the
 * screen title shares that text; an action fails if no node matches.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllResetButtons() =
    onAllNodes(androidx.compose.ui.test.hasText("Reset password") and androidx.compose.ui.test.hasClickAction())[0]
