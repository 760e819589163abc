/*
 * Checks where MainActivity lands when it gets a tapped notification's extras. Before each test,
 * player a is signed in. Each test builds an intent with a type and, if given, a match id, and
 * starts the activity with it through Robolectric; one test instead passes the intent later as a
 * new intent. The test then waits for screen text that shows the destination. The match cases get
 * a match id for players a and b from Backend.match before they build the intent.
 */
package com.ixrevan.app.push

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.ixrevan.app.Backend
import com.ixrevan.app.MainActivity
import com.ixrevan.app.TwoPlayerTest
import com.ixrevan.app.waitForText
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** Tapped notifications: the push data of a launch or new intent lands where MainShell says. */
class PushTest : TwoPlayerTest() {
    @Before
    fun signedIn() = Backend.signIn(a)

    /**
     * The match id extra is added only when one is given, so the tests that leave it out cover
     * intents that lack match_id entirely rather than intents holding null.
     */
    private fun push(type: String, matchId: String? = null) =
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("type", type).apply { matchId?.let { putExtra("match_id", it) } }

    /**
     * setup() drives the activity through create, start and resume, so the intent is handled as
     * the launch intent.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Requiring a click action as well as the text keeps the match to the tab itself, not to other
     * text with the same words.
     */
    private fun selected(tab: String) = compose.onNode(hasText(tab) and hasClickAction()).assertIsSelected()

    @Test
    fun theChannelExistsFromStart() {
        launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java)
        assertNotNull(manager!!.getNotificationChannel(Notifications.CHANNEL_ID))
        compose.waitForText("Find Opponent")
    }

    @Test
    fun aReceivedChallengeOpensTheChallengesTab() {
        launch(push("challenge_received"))
        compose.waitForText("INCOMING")
        selected("Challenges")
    }

    @Test
    fun anAcceptedChallengeWithAMatchOpensTheMatchRoom() {
        val m = Backend.match(a, b)
        launch(push("challenge_accepted", m))
        compose.waitForText("Stake: 2,000 coins")
    }

    @Test
    fun anAcceptedChallengeWithoutAMatchOpensTheChallengesTab() {
        launch(push("challenge_accepted"))
        compose.waitForText("INCOMING")
    }

    @Test
    fun aWaitingMatchInANewIntentOpensTheMatchRoom() {
        val m = Backend.match(a, b)
        val app = launch(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        compose.waitForText("Find Opponent")
        // The activity is already showing the home screen, so this push arrives by the new-intent
        // path rather than at launch.
        app.newIntent(push("match_waiting", m))
        compose.waitForText("Stake: 2,000 coins")
    }

    @Test
    fun anUnknownTypeChangesNothing() {
        launch(push("promotion"))
        compose.waitForText("Find Opponent")
        // Waiting for idle after the home screen appears lets any late navigation from the push
        // settle, so a delayed switch would still be caught by the checks below.
        compose.waitForIdle()
        selected("Live")
        compose.onNode(hasText("INCOMING")).assertDoesNotExist()
    }
}
