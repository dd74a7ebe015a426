/*
 * Drives the cook session through the bridge that MainActivity registers on its WebView, then
 * checks what BbqForegroundService does with notifications, speech, vibration and broadcasts.
 * Service start intents queued by the bridge are run by deliver() on one shared service instance,
 * and seconds() advances looper time to drive the ticks. The alarm cooldown is waited out with a
 * real sleep. Alarms are read from the NotificationManager shadow and confirmed by firing their
 * first action, after which deliver() runs whatever that started. Sessions are built as JSON by
 * session() and item().
 */
package com.lordevia.davesbbq

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.webkit.WebView

import java.time.Duration

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/** Speech, vibration and the cook session, from the page through the bridge to BbqForegroundService. */
@RunWith(RobolectricTestRunner::class)
class CookSessionTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Each test gets a fresh activity built from the launcher intent and taken through setup, so
     * the bridge and its TextToSpeech exist before the test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    /**
     * The bridge is read back from the WebView's registered interfaces, so the tests call the same
     * object the page would.
     */
    private val bridge = shadowOf(activity.findViewById<WebView>(R.id.webView))
        .getJavascriptInterface("AndroidBridge") as AndroidBridge
    /**
     * Null until deliver() first builds the service; it is kept so every later intent reaches that
     * same instance.
     */
    private var service: ServiceController<BbqForegroundService>? = null

    @Test
    fun speakTextSpeaksOnlyOnceSpeechIsReady() {
        // The last TextToSpeech instance is the one the bridge made at launch.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        bridge.speakText("Too early")
        // Text sent before onInit reports SUCCESS is dropped rather than queued, since only the
        // later line ends up in the spoken list.
        assertNull(shadowOf(tts).lastSpokenText)
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge.speakText("Flip the ribs")
        assertEquals(listOf("Flip the ribs"), shadowOf(tts).spokenTextList)
    }

    @Test
    fun vibrateDeviceLastsAtLeast100Ms() {
        // A 20 ms request is expected to come out as 100 ms on the default vibrator of
        // VibratorManager.
        bridge.vibrateDevice(20)
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        assertEquals(100L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun cookSessionRunsEachItemThroughItsPhases() {
        // One guest, no start delay and 5 seconds per phase: the drop comes at the first tick,
        // then flip, indirect, rest and serve each follow 5 seconds after the previous confirm.
        bridge.startCookSession(session(item("ann", searA = 5, searB = 5, indirect = 5, rest = 5)))
        deliver()
        // Starting the session must put the service in the foreground under the status
        // notification id.
        assertEquals(BbqForegroundService.NOTIFICATION_STATUS_ID,
            shadowOf(service!!.get()).lastForegroundNotificationId)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        seconds(1)
        assertAlarm("🔥 PLACE ON DIRECT ZONE!")
        assertEquals("Place Ann's Brisket on the direct grill now!", shadowOf(tts).lastSpokenText)
        // Confirming removes the alarm and makes the service broadcast a grill action naming the
        // guest and the drop.
        confirm()
        assertNull(notifications.getNotification(BbqForegroundService.NOTIFICATION_ALARM_ID))
        val confirmed = shadowOf(app).broadcastIntents.last()
        assertEquals("ann", confirmed.getStringExtra("guest_id"))
        assertEquals("drop", confirmed.getStringExtra("action_type"))

        for (next in listOf("🔥 TIME TO FLIP TO SIDE B!", "💨 MOVE TO INDIRECT ZONE!",
                "♨️ PULL TO REST!", "🎉 READY TO SERVE!")) {
            waitOutCooldown()
            // At 4 seconds after the confirm no alarm is up yet; the fifth second brings the next
            // phase's alarm.
            seconds(4)
            assertNull(notifications.getNotification(BbqForegroundService.NOTIFICATION_ALARM_ID))
            seconds(1)
            assertAlarm(next)
            confirm()
        }

        bridge.stopCookSession()
        deliver()
        // Stopping clears every notification, the status one included, and the service stops
        // itself.
        assertEquals(0, notifications.size())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun sessionRulesCooldownSkipsPauseAndMalformedUpdates() {
        // Both items drop on the first tick; the cooldown holds Bob's alarm back until it has passed.
        bridge.startCookSession(session(item("ann", searA = 4, searB = 4, indirect = 0, rest = 4),
            item("bob", searA = 60, searB = 4, indirect = 0, rest = 4)))
        deliver()
        seconds(1)
        assertEquals(1, alerts().size)
        assertEquals("ann", alerts()[0].getStringExtra("guest_id"))
        confirm()
        waitOutCooldown()
        // Once the real-time cooldown has passed, one more looper second is enough for Bob's
        // held-back drop alarm.
        seconds(1)
        assertEquals("bob", alerts().last().getStringExtra("guest_id"))
        confirm()

        // A malformed update keeps the items, and pausing freezes the clock.
        bridge.updateCookSession("{\"items\": [")
        bridge.pauseCookSession()
        deliver()
        seconds(30)
        // Elapsed stays at 2 through 30 paused seconds, because only the two ticks at 265 and 270
        // were counted.
        assertEquals(2, elapsed())
        bridge.resumeCookSession()
        deliver()
        waitOutCooldown()
        seconds(3)
        // Three ticks after resuming take elapsed from 2 to 5. Ann was confirmed at elapsed 1, so
        // with searA 4 her flip falls due at 5, which shows the malformed update left her item in
        // place.
        assertEquals(5, elapsed())
        assertAlarm("🔥 TIME TO FLIP TO SIDE B!")

        // With no indirect time, Side B goes straight to resting.
        confirm()
        waitOutCooldown()
        seconds(4)
        // With Ann's searB of 4, the next alarm comes 4 seconds after the flip is confirmed.
        assertAlarm("♨️ PULL TO REST!")
    }

    @Test
    fun triggerAlarmRaisesItsNotificationAndSpeech() {
        // An empty session is enough to start the service, so the alarm has somewhere to post.
        bridge.startCookSession(session())
        deliver()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        // The title goes to the notification title and the message to its text, while the third
        // argument is the one that is spoken.
        bridge.triggerAlarm("Check the pit", "Fire is low", "Add more charcoal")
        deliver()
        val alarm = assertAlarm("Check the pit")
        assertEquals("Fire is low", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Add more charcoal", shadowOf(tts).lastSpokenText)
    }

    /** Runs each service intent the app has started, as Android would, on one service instance. */
    private fun deliver() {
        // Start ids count up from 1 within each call. Queued intents are taken in turn until none
        // remain.
        var startId = 1
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The service is created only once and then reused, so session state carries across
            // calls.
            val controller = service ?: Robolectric.buildService(BbqForegroundService::class.java).create()
            service = controller
            controller.withIntent(intent).startCommand(0, startId++)
        }
    }

    /** The alarm cooldown reads the wall clock, which Robolectric's looper time leaves alone. */
    private fun waitOutCooldown() = Thread.sleep(3600)

    /**
     * The tests' elapsed counts match one tick per looper second advanced here.
     */
    private fun seconds(count: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(count))

    private fun assertAlarm(title: String): Notification {
        // If no alarm is showing, this fails on the null notification rather than on the title
        // assertion.
        val alarm = notifications.getNotification(BbqForegroundService.NOTIFICATION_ALARM_ID)
        assertEquals(title, alarm.extras.getString(Notification.EXTRA_TITLE))
        return alarm
    }

    /** Presses the alarm notification's action button. */
    private fun confirm() {
        // actions[0] is taken as the confirm button. Sending its PendingIntent queues a service
        // start, which deliver() then runs.
        notifications.getNotification(BbqForegroundService.NOTIFICATION_ALARM_ID).actions[0].actionIntent.send()
        deliver()
    }

    /**
     * Only grill actions whose is_alert extra is true are kept, so a missing extra counts as not
     * an alert.
     */
    private fun alerts() = shadowOf(app).broadcastIntents
        .filter { it.action == BbqForegroundService.BROADCAST_GRILL_ACTION && it.getBooleanExtra("is_alert", false) }

    /**
     * Reads the newest tick's elapsed seconds. A tick without the extra gives -1, and last throws
     * if no tick has been broadcast.
     */
    private fun elapsed() = shadowOf(app).broadcastIntents
        .last { it.action == BbqForegroundService.BROADCAST_TICK_SYNC }
        .getIntExtra(BbqForegroundService.EXTRA_TOTAL_ELAPSED, -1)

    /**
     * Every session built here starts with totalElapsedSec at 0.
     */
    private fun session(vararg items: JSONObject) =
        JSONObject().put("totalElapsedSec", 0).put("items", JSONArray(items.toList())).toString()

    /**
     * The guest name is the id with its first letter upper-cased, so "ann" is spoken as "Ann's
     * Brisket". Every item has a start delay of 0.
     */
    private fun item(guestId: String, searA: Int, searB: Int, indirect: Int, rest: Int) = JSONObject()
        .put("guestId", guestId).put("guestName", guestId.replaceFirstChar { it.uppercase() })
        .put("cutName", "Brisket").put("startDelaySec", 0).put("searSideA", searA).put("searSideB", searB)
        .put("indirectTime", indirect).put("restTime", rest)
}
