/*
 * Drives MainActivity under Robolectric against a RelayStub on loopback, whose address goes into
 * the dicereader.relay property before each activity starts. Helpers find views by walking the
 * decor view tree and keeping the shown ones, and they type into fields by index. until polls
 * while idling the main looper, since relay replies arrive on OkHttp threads and are posted to it.
 * Camera frames are fed as text bytes through the shadow camera's preview callback. Results and
 * closes are read from the stub's queues with timeouts.
 */
package com.fensafen.dicereader

import android.Manifest
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub with code 123456.
     */
    private val relay = RelayStub("123456").start()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun launch() {
        // Set before setup so that connect reads this stub's URL.
        System.setProperty("dicereader.relay", relay.url)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopRelay() = relay.stop()

    /**
     * Depth-first list of the view and all its descendants, the root included.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun shownText() = views().filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text }
    private fun fields() = views().filterIsInstance<EditText>().filter { it.isShown }
    /**
     * single fails if no shown button, or more than one, carries the label.
     */
    private fun button(label: String) = views().filterIsInstance<Button>().single { it.isShown && it.text == label }

    private fun until(condition: () -> Boolean) {
        // Up to 500 tries about 10 ms apart, so roughly five seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            // A condition that throws, such as an index past the end of fields(), counts as false.
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(10)
        }
        fail("Timed out; screen shows: ${shownText()}")
    }

    private fun type(field: Int, text: String) {
        fields()[field].setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pair() {
        type(0, relay.code)
        button("Connect").performClick()
        until { "Waiting for a roll" in shownText() }
    }

    private fun roll(label: String, vararg sides: Int) {
        relay.roll(label, *sides)
        // roll("Attack", 20, 6) waits for the label and for field hints [d20, d6].
        until { label in shownText() && fields().map { it.hint } == sides.map { "d$it" } }
    }

    private fun frames(vararg texts: String) = texts.forEach { shadowOf(activity.camera).invokePreviewCallback(it.toByteArray()) }

    /**
     * No results within 300 ms counts as none sent.
     */
    private fun noResults() = assertNull(relay.results.poll(300, MILLISECONDS))

    @Test
    fun startsOnPairingAndKeepsSixDigits() {
        assertTrue("Dice Reader" in shownText())
        assertEquals(0xFF6200EE.toInt(), activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary)).getColor(0, 0))
        // Expects non-digits and anything past the sixth digit to be dropped, leaving 123456.
        type(0, "12a3456789")
        assertEquals("123456", fields()[0].text.toString())
        type(0, "123")
        button("Connect").performClick()
        until { "Enter a 6-digit code" in shownText() }
    }

    @Test
    fun pairingShowsRelayErrorsThenWaits() {
        // A stub that was started and then stopped gives a URL with nothing listening, which takes
        // the failure path.
        System.setProperty("dicereader.relay", RelayStub().start().apply { stop() }.url)
        type(0, "123456")
        button("Connect").performClick()
        until { "Can't reach the relay" in shownText() && button("Connect").isEnabled }
        System.setProperty("dicereader.relay", relay.url)
        type(0, "654321")
        button("Connect").performClick()
        until { "Wrong code" in shownText() && button("Connect").isEnabled }
        // Gives a late close a chance to show before checking that the refusal was not reported as
        // a drop.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("closed the link" in shownText())
        pair()
    }

    @Test
    fun rollTakesTypedResultsAndWaitsAgain() {
        pair()
        roll("Attack", 20, 6)
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
        type(0, "17")
        type(1, "7")
        // 7 on a d6 must keep Submit disabled.
        assertFalse(button("Submit").isEnabled)
        type(1, "6")
        button("Submit").performClick()
        assertEquals(listOf(17, 6), relay.results.poll(5, SECONDS))
        until { "Waiting for a roll" in shownText() }
    }

    @Test
    fun cameraReadsDiceAndWaitsForOldNumbersToLeave() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        pair()
        roll("Attack", 20, 6)
        // 12 fits only the d20, so the d6 takes the 5 though it comes first.
        frames("5 12", "5 12", "5 12")
        assertEquals(listOf(12, 5), relay.results.poll(5, SECONDS))
        until { "Waiting for a roll" in shownText() }
        roll("Save", 20)
        // Expects the 5 and 12 left from the last roll not to be sent, however often they are
        // seen.
        frames("5 12", "5 12", "5 12", "5 12")
        noResults()
        // Empty frames clear them, and only then does scanning for the new roll show.
        frames("", "", "")
        until { "Scanning for Save" in shownText() }
        frames("9", "9", "9")
        assertEquals(listOf(9), relay.results.poll(5, SECONDS))
    }

    @Test
    fun readingNeedsALeadOfTwoOrThreeEqualReadings() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        pair()
        roll("Three to two", 6)
        // Three 4s against two 2s must not be enough to send.
        frames("4", "2", "4", "2", "4")
        noResults()
        roll("Three to one", 6)
        // Three 4s against one 2 must send 4.
        frames("4", "2", "4", "4")
        assertEquals(listOf(4), relay.results.poll(5, SECONDS))
        roll("Streak", 20, 20)
        // Two "9 7" then two "7 9" send nothing; one more "7 9" below must send [7, 9].
        frames("", "", "", "9 7", "9 7", "7 9", "7 9")
        noResults()
        frames("7 9")
        assertEquals(listOf(7, 9), relay.results.poll(5, SECONDS))
    }

    @Test
    fun disconnectRelayDropAndFinishReturnToPairing() {
        pair()
        button("Disconnect").performClick()
        until { button("Connect").isShown && fields()[0].text.isEmpty() }
        // The Disconnect button must close the socket with the reason Disconnected.
        assertEquals("Disconnected", relay.closed.poll(5, SECONDS))
        pair()
        // The stub's close reason must appear on the pairing screen.
        relay.drop("The table closed")
        until { "The table closed" in shownText() && button("Connect").isEnabled }
        pair()
        // Destroying the activity must close the socket the same way as the Disconnect button.
        controller.pause().stop().destroy()
        assertEquals("Disconnected", relay.closed.poll(5, SECONDS))
    }
}
