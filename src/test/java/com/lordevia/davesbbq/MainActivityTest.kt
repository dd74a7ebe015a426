/*
 * Launches MainActivity from the launcher intent under Robolectric and checks the page load, the
 * bridge calls that reach the window, toasts and version, and the path of service broadcasts into
 * page script. It also covers the update check, download and install. For network steps, serve()
 * starts a local HTTP server and points the site setting at it. awaitNetwork() then joins
 * MainActivity's named worker threads and runs what they posted to the main looper. tearDown stops
 * the server and clears FileProvider's static cache, so each test's new files folder is resolved
 * afresh.
 */
package com.lordevia.davesbbq

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView

import androidx.core.content.FileProvider

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** The screen, the bridge and the update, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        // The server is stopped with no delay, including in tests where the body has already
        // stopped it.
        server?.stop(0)
        // FileProvider keeps each authority's folders in a static map, while Robolectric gives every
        // test a new files folder.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun openTheAppLoadsTheSiteAndRegistersTheBridge() {
        val activity = launch().get()
        // No site setting is stored in this test, so the WebView loads the default address.
        assertEquals(MainActivity.DEFAULT_SITE_URL, shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(bridge(activity).isAndroidApp())
    }

    @Test
    fun keepScreenOnSetsAndClearsTheWindowFlag() {
        val activity = launch().get()
        // The callback MainActivity gives the bridge is what adds and clears FLAG_KEEP_SCREEN_ON
        // on the window.
        bridge(activity).setKeepScreenOn(true)
        assertTrue(keepsScreenOn(activity))
        bridge(activity).setKeepScreenOn(false)
        assertFalse(keepsScreenOn(activity))
    }

    @Test
    fun showToastShowsTheText() {
        bridge(launch().get()).showToast("Brisket is on")
        assertEquals("Brisket is on", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionComesFromTheManifest() {
        val bridge = bridge(launch().get())
        // These values match the manifest under test. The update tests serve 13 as newer than this
        // and 12 as equal to it.
        assertEquals(12, bridge.getAppVersionCode())
        assertEquals("3.5.3", bridge.getAppVersionName())
    }

    @Test
    fun serviceBroadcastsReachThePageQuoted() {
        val activity = launch().get()
        app.sendBroadcast(Intent(BbqForegroundService.BROADCAST_TICK_SYNC)
            .putExtra(BbqForegroundService.EXTRA_TOTAL_ELAPSED, 42))
        // The receiver runs on the main looper, so the looper must be idled before the evaluated
        // script is read back.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.onNativeTick && window.onNativeTick(42)",
            shadowOf(webView(activity)).lastEvaluatedJavascript)

        // A guest id holding a quote and a second statement must reach the page as one JSON string
        // literal with its quotes escaped.
        app.sendBroadcast(Intent(BbqForegroundService.BROADCAST_GRILL_ACTION)
            .putExtra("guest_id", "Ann\"); alert(\"x")
            .putExtra("action_type", "flip")
            .putExtra("is_alert", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.onNativeGrillAction && window.onNativeGrillAction(" +
            "\"Ann\\\"); alert(\\\"x\", \"flip\", true)",
            shadowOf(webView(activity)).lastEvaluatedJavascript)
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        // Any bytes will do here, since the test only checks that they are written to the update
        // file unchanged.
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
        // Version 13 is above the installed 12, so the offer appears.
        serve(13, apk)
        val activity = launch().get()
        bridge(activity).checkNativeUpdates()
        // The offer is posted back from a network thread, so the dialog exists only after this
        // wait.
        awaitNetwork()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update available: v3.6.0", shadowOf(dialog).title)
        assertEquals("Faster timers", shadowOf(dialog).message)
        // Pressing Update starts a second network thread for the download, which is why there is a
        // second wait.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitNetwork()

        // The download lands in files/updates/update.apk, inside the folder the FileProvider
        // shares.
        val file = File(File(activity.filesDir, MainActivity.UPDATE_DIR), MainActivity.UPDATE_FILE)
        assertArrayEquals(apk, file.readBytes())
        assertInstallerOpened(activity)
    }

    @Test
    fun sameOrOlderVersionOrNoSiteShowsNothing() {
        // versionCode 12 equals the installed one, so no dialog is shown.
        serve(12, ByteArray(0))
        val activity = launch().get()
        bridge(activity).checkNativeUpdates()
        awaitNetwork()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With the server stopped, the check cannot connect and still shows nothing.
        server?.stop(0)
        bridge(activity).checkNativeUpdates()
        awaitNetwork()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun openDownloadUrlDownloadsApksAndBrowsesTheRest() {
        val site = serve(13, byteArrayOf(1, 2, 3))
        val activity = launch().get()
        // The APK ending is matched in either case: app.APK here and missing.apk below are both
        // downloaded.
        bridge(activity).openDownloadUrl("${site}app.APK")
        awaitNetwork()
        assertInstallerOpened(activity)

        // A URL without an APK ending becomes a VIEW intent straight away, with no network thread
        // to wait for.
        bridge(activity).openDownloadUrl("https://example.com/recipes")
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://example.com/recipes", browse.dataString)

        // The missing file gets a 404, reading it throws, and the failure toast is posted.
        bridge(activity).openDownloadUrl("${site}missing.apk")
        awaitNetwork()
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closeTheAppShutsSpeechAndUnregistersReceivers() {
        val controller = launch()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        controller.destroy()
        // The TextToSpeech made at launch must be shut down by destroy, and no receiver for the
        // tick broadcast may remain.
        assertTrue(shadowOf(tts).isShutdown)
        assertTrue(shadowOf(app).registeredReceivers.none {
            it.intentFilter.hasAction(BbqForegroundService.BROADCAST_TICK_SYNC)
        })
    }

    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() runs create, start and resume, so onCreate has already registered the bridge and
        // the receiver.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)

    private fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("AndroidBridge") as AndroidBridge

    private fun keepsScreenOn(activity: MainActivity) =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Serves version.json and app.apk on this machine and points the site setting at it. */
    private fun serve(versionCode: Int, apk: ByteArray): String {
        // Port 0 lets the system pick a free port, which is then read back into the site address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val site = "http://127.0.0.1:${http.address.port}/"
        // downloadUrl points back at this server, so pressing Update fetches app.apk from it.
        val info = """{"versionCode":$versionCode,"versionName":"3.6.0",""" +
            """"releaseNotes":"Faster timers","downloadUrl":"${site}app.apk"}"""
        http.createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/version.json" -> info.toByteArray()
                "/app.apk", "/app.APK" -> apk
                else -> null
            }
            // A length of -1 means no response body, which is what the 404 sends.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        http.start()
        server = http
        // commit writes the setting before launch, so the activity reads this address when it
        // builds its URLs.
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.PREF_SITE_URL, site).commit()
        return site
    }

    /** Waits for MainActivity's network threads, then runs what they posted to the UI thread. */
    private fun awaitNetwork() {
        // Threads are found by name, and each join is capped at 10 seconds so a hung request
        // cannot hold the test indefinitely.
        Thread.getAllStackTraces().keys
            .filter { it.name == MainActivity.WORKER_THREAD_NAME }
            .forEach { it.join(10_000) }
        // Then the main looper runs the dialog, installer or toast that the threads posted with
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertInstallerOpened(activity: MainActivity) {
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(MainActivity.APK_MIME_TYPE, install.type)
        // A content scheme shows the APK was handed over through the FileProvider, together with
        // the read grant checked next.
        assertEquals("content", install.data?.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
