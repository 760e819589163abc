/*
 * Launches MainActivity signed out under Robolectric, with native graphics on a fixed 411×891dp
 * xxhdpi screen. Once the sign-in form has rendered, it writes the semantics tree as text and the
 * root as a PNG to target/, then checks that the sign-in fields and the recovery link are present.
 */
package com.ixrevan.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The app's start: MainActivity opens on the sign-in screen; its text and a picture go under target/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnSignIn() {
        // Clears any session left by an earlier test, because a stored session would skip the
        // sign-in screen.
        Backend.signOut()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for the sign-up link means the dump and the capture below only run after the
            // form is on screen.
            compose.waitForText("Need an account? Sign up")
            // The depth of 30 limits how far down the printed semantics tree goes.
            val text = compose.onRoot().printToString(maxDepth = 30)
            println(text)
            // The path is relative to the working directory, so writeText throws if target/ does
            // not exist yet.
            File("target/screen.txt").writeText(text)
            val bmp = compose.onRoot().captureToImage().asAndroidBitmap()
            FileOutputStream("target/screen.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            compose.onNodeWithText("Email").assertExists()
            compose.onNodeWithText("Password").assertExists()
            compose.onNodeWithText("Forgot password?").assertExists()
        }
    }
}
