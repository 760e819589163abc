/*
 * Draws the signed-out screens: AuthFlow wraps whichever screen AuthViewModel.screen names in one
 * shared frame, and each screen keeps its own typed input in rememberSaveable state. Input goes to
 * the view model only through its action methods (signIn, signUp, verifySignup, sendResetCode,
 * resetPassword and the resend calls). Screens change only through go or cancelRecovery. The
 * screens read the model's busy, error, notice, cooldown and pendingEmail values to set button
 * labels, decide which controls are enabled and choose which messages appear. Screen-switching is
 * left to the model, so a field's saved text lasts only while its screen stays in composition.
 */
package com.ixrevan.app.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.ixrevan.app.data.COUNTRIES
import com.ixrevan.app.data.PRIVACY_POLICY
import com.ixrevan.app.data.TERMS_OF_USE
import com.ixrevan.app.ui.CountryField
import com.ixrevan.app.ui.LabeledField
import com.ixrevan.app.ui.LinkText
import com.ixrevan.app.ui.PrimaryButton
import com.ixrevan.app.ui.accent
import com.ixrevan.app.ui.danger
import com.ixrevan.app.ui.textPrimary
import com.ixrevan.app.ui.textSecondary

/**
 * Shared by both 6-digit code fields. The wide letter spacing spreads the digits apart.
 */
private val CodeStyle = TextStyle(color = textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 10.sp)

// Shared frame for the signed-out flow: brand on top, the form centred below it
// in a scrollable column of limited width.
@Composable
private fun AuthFrame(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(start = 28.dp, top = 48.dp, end = 28.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "PlayWin Snooker", color = accent, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the form all the height left under the brand text, so the Box can
        // centre it. The inner column scrolls when imePadding shrinks that space while the
        // keyboard is open.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) { content() }
        }
    }
}

/**
 * Its bottom padding is the only gap between a screen's title and its first element.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text, color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 28.dp),
    )
}

/**
 * Both lines can show at once, error first. When both are null nothing is drawn, and the parent's
 * spacing skips the slot.
 */
@Composable
private fun Messages(error: String?, notice: String?) {
    if (error != null) Text(error, color = danger, fontSize = 14.sp)
    if (notice != null) Text(notice, color = textSecondary, fontSize = 14.sp)
}

/**
 * SIGN_IN and SIGN_UP share one branch and therefore one SignInUp call. Toggling between them
 * keeps that composable, so its saved fields, such as email and password, carry over between the
 * two modes.
 */
@Composable
fun AuthFlow(vm: AuthViewModel) {
    AuthFrame {
        when (vm.screen) {
            AuthScreen.SIGN_IN, AuthScreen.SIGN_UP -> SignInUp(vm)
            AuthScreen.VERIFY_SIGNUP -> VerifySignup(vm)
            AuthScreen.FORGOT_EMAIL -> ForgotEmail(vm)
            AuthScreen.FORGOT_RESET -> ForgotReset(vm)
        }
    }
}

// MARK: - Sign in / Sign up

@Composable
private fun SignInUp(model: AuthViewModel) {
    val isSignUp = model.screen == AuthScreen.SIGN_UP
    var username by rememberSaveable { mutableStateOf("") }
    var country by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var agreed by rememberSaveable { mutableStateOf(false) }
    var legalTab by rememberSaveable { mutableStateOf(0) } // 0 none, 1 Privacy, 2 Terms
    // Unless international sign-up is enabled, only Nigeria is offered.
    val intl = model.internationalEnabled
    // Keyed on intl, so the filter runs again only when the flag changes. Without international
    // sign-up the list holds just the entries whose code is "NG".
    val countryOptions = remember(intl) { if (intl) COUNTRIES else COUNTRIES.filter { it.code == "NG" } }
    // Keep the selection valid when the option set changes; with a single option,
    // select it automatically.
    LaunchedEffect(countryOptions) {
        // Worked cases: with intl off and country "" the single NG option is picked. If the flag
        // turns off while another code is selected, the selection snaps to NG. With the full list
        // and country "", the selection stays empty.
        if (countryOptions.none { it.code == country }) {
            country = if (countryOptions.size == 1) countryOptions[0].code else ""
        }
    }

    Heading(if (isSignUp) "Create account" else "Sign in")

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Username and country are only shown and filled in sign-up mode. They still keep their
        // saved values while the user is in sign-in mode.
        if (isSignUp) {
            LabeledField("Username", username, { username = it })
            CountryField(country, countryOptions) { country = it }
        }
        LabeledField("Email", email, { email = it }, keyboardType = KeyboardType.Email)
        LabeledField("Password", password, { password = it }, isSecure = true)

        if (!isSignUp) {
            // The recovery entry point exists only in sign-in mode.
            LinkText("Forgot password?", { model.go(AuthScreen.FORGOT_EMAIL) }, Modifier.align(Alignment.End))
        }

        if (isSignUp) {
            Column {
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = agreed, onCheckedChange = { agreed = it },
                        colors = CheckboxDefaults.colors(checkedColor = accent, uncheckedColor = textSecondary),
                    )
                    // FlowRow lets the sentence and its two links wrap onto extra lines on narrow
                    // widths, with the top padding lining the text up with the checkbox.
                    FlowRow(modifier = Modifier.padding(top = 12.dp)) {
                        Text("I am 18 or older and agree to the ", color = textSecondary, fontSize = 14.sp)
                        Text("Privacy Policy", color = accent, fontSize = 14.sp, textDecoration = TextDecoration.Underline, modifier = Modifier.clickable { legalTab = 1 })
                        Text(" and ", color = textSecondary, fontSize = 14.sp)
                        Text("Terms of Use", color = accent, fontSize = 14.sp, textDecoration = TextDecoration.Underline, modifier = Modifier.clickable { legalTab = 2 })
                    }
                }
                // The dialog stays open while legalTab is 1 or 2. Dismissing it resets the tab to
                // 0, and because legalTab is saveable an open dialog survives recreation.
                if (legalTab != 0) LegalDialog(legalTab) { legalTab = 0 }
            }
        }

        Messages(model.error, model.notice)

        // No field validation happens here; the raw strings go to the model. In sign-up mode the
        // button stays disabled until the age and terms box is ticked. While busy, the button is
        // disabled in both modes and its label changes to "Please wait...".
        PrimaryButton(
            if (model.busy) "Please wait..." else if (isSignUp) "Sign up" else "Sign in",
            enabled = !model.busy && (!isSignUp || agreed),
            onClick = { if (isSignUp) model.signUp(username, country, email, password) else model.signIn(email, password) },
            modifier = Modifier.padding(top = 4.dp),
        )
    }

    // Toggles between the two modes through the model, so the heading, fields and button text all
    // follow from the new screen value.
    LinkText(
        if (isSignUp) "Already have an account? Sign in" else "Need an account? Sign up",
        { model.go(if (isSignUp) AuthScreen.SIGN_IN else AuthScreen.SIGN_UP) },
        Modifier.fillMaxWidth().padding(top = 16.dp),
    )
}

// MARK: - Verify sign-up (6 digits)

@Composable
private fun VerifySignup(model: AuthViewModel) {
    var code by rememberSaveable { mutableStateOf("") }
    Heading("Check your email")
    Text(
        "We sent a 6-digit code to ${model.pendingEmail}. Enter it to finish creating your account.",
        color = textSecondary, fontSize = 15.sp, modifier = Modifier.padding(bottom = 24.dp),
    )

    // Submit automatically the moment a full code is entered; the Verify button
    // remains as a manual fallback.
    LaunchedEffect(code) {
        // The effect restarts on every change to code. Pasting "12-34-56" becomes "123456" after
        // filtering and submits at once. If the model is busy at that moment, or a failed attempt
        // leaves the same code, nothing reruns until the code changes, so the button is the retry
        // path.
        if (code.length == 6 && !model.busy) model.verifySignup(code)
    }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        LabeledField(
            "6-digit code", code,
            { code = it.filter(Char::isDigit).take(6) },
            keyboardType = KeyboardType.NumberPassword, textStyle = CodeStyle,
        )
        Messages(model.error, model.notice)
        PrimaryButton(
            if (model.busy) "Please wait..." else "Verify", enabled = !model.busy && code.length == 6,
            onClick = { model.verifySignup(code) },
        )
    }

    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // Going back drops this screen from composition, so the typed code is lost.
        LinkText("Back", { model.go(AuthScreen.SIGN_UP) })
        // The countdown shows in the label, and resending is allowed only once cooldown reaches 0
        // and no request is in flight.
        LinkText(
            if (model.cooldown > 0) "Resend code (${model.cooldown}s)" else "Resend code",
            { model.resendSignup() }, enabled = model.cooldown == 0 && !model.busy,
        )
    }
}

// MARK: - Forgot password - email step

@Composable
private fun ForgotEmail(model: AuthViewModel) {
    // This state is separate from the sign-in screen's email field, so the user types the address
    // again here.
    var email by rememberSaveable { mutableStateOf("") }
    Heading("Forgot password")
    Text(
        "Enter your account email and we'll send you a 6-digit code.",
        color = textSecondary, fontSize = 15.sp, modifier = Modifier.padding(bottom = 24.dp),
    )

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        LabeledField("Email", email, { email = it }, keyboardType = KeyboardType.Email)
        Messages(model.error, model.notice)
        // isNotBlank rejects whitespace-only input. Any further checks on the address are left to
        // sendResetCode.
        PrimaryButton(
            if (model.busy) "Please wait..." else "Send code", enabled = !model.busy && email.isNotBlank(),
            onClick = { model.sendResetCode(email) },
        )
    }

    LinkText("Back to sign in", { model.go(AuthScreen.SIGN_IN) }, Modifier.fillMaxWidth().padding(top = 16.dp))
}

// MARK: - Forgot password - reset step (code + new password)

@Composable
private fun ForgotReset(model: AuthViewModel) {
    // The code and new password are screen-local and are passed together in a single resetPassword
    // call.
    var code by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    Heading("Reset password")
    Text(
        "Enter the 6-digit code sent to ${model.pendingEmail} and choose a new password.",
        color = textSecondary, fontSize = 15.sp, modifier = Modifier.padding(bottom = 24.dp),
    )

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        LabeledField(
            "6-digit code", code,
            { code = it.filter(Char::isDigit).take(6) },
            keyboardType = KeyboardType.NumberPassword, textStyle = CodeStyle,
        )
        LabeledField("New password", newPassword, { newPassword = it }, isSecure = true)
        Messages(model.error, model.notice)
        // Example: code "123456" with new password "abc12" (5 characters) stays disabled. Adding
        // one more character enables the button.
        PrimaryButton(
            if (model.busy) "Please wait..." else "Reset password",
            enabled = !model.busy && code.length == 6 && newPassword.length >= 6,
            onClick = { model.resetPassword(code, newPassword) },
        )
    }

    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        // Unlike ForgotEmail's back link, this one leaves through cancelRecovery instead of
        // go(SIGN_IN).
        LinkText("Back to sign in", { model.cancelRecovery() })
        LinkText(
            if (model.cooldown > 0) "Resend code (${model.cooldown}s)" else "Resend code",
            { model.resendResetCode() }, enabled = model.cooldown == 0 && !model.busy,
        )
    }
}

/**
 * A tab value of 1 shows the privacy policy, and any other value shows the terms. With
 * usePlatformDefaultWidth off and fillMaxSize, the dialog covers the whole screen.
 */
@Composable
private fun LegalDialog(tab: Int, onDismiss: () -> Unit) {
    val title = if (tab == 1) "Privacy Policy" else "Terms of Use"
    val doc = if (tab == 1) PRIVACY_POLICY else TERMS_OF_USE
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF050A07)) {
            Column(Modifier.systemBarsPadding().padding(horizontal = 20.dp)) {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    LinkText("Close", onDismiss)
                }
                // weight(1f) gives the list the height under the title row, so the list itself
                // scrolls while Close stays in place.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    item { LegalHeader() }
                    // Items are created by index over doc, with one heading-and-body block per
                    // section, placed between the header and footer items.
                    items(doc.size) { i ->
                        val s = doc[i]
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(s.heading, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(s.body, color = textSecondary, fontSize = 14.sp, lineHeight = 21.sp)
                        }
                    }
                    item { LegalFooter() }
                }
            }
        }
    }
}

/**
 * Emits its two texts straight into the caller's layout with no container of its own, so the
 * caller sets their spacing.
 */
@Composable
private fun Section(title: String, body: String) {
    Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Text(body, color = textSecondary, fontSize = 13.sp)
}
