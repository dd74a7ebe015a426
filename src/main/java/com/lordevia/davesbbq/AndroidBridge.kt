/*
 * Lets JavaScript in a WebView reach native Android features through @JavascriptInterface methods:
 * speech, vibration, keep-screen-on, toasts, version lookup and app updates. Cook-session and
 * alarm calls become intents with an action and string extras, sent to BbqForegroundService, so
 * the service holds the session state rather than this class. Text-to-speech starts asynchronously
 * in init, and speakText does nothing until onInit reports success. WebView runs interface methods
 * on a background thread, so anything touching views or the activity's UI is posted with
 * runOnUiThread. The owner must call destroy to release the speech engine.
 */
package com.lordevia.davesbbq

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.util.Locale

/**
 * What keep-screen-on actually does is left to the onKeepScreenOnChange callback; this class only
 * forwards the flag on the UI thread.
 */
class AndroidBridge(
    private val activity: MainActivity,
    private val onKeepScreenOnChange: (Boolean) -> Unit
) : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    /**
     * Set only when onInit reports SUCCESS; on failure it stays false for the bridge's lifetime,
     * so speech is silently skipped.
     */
    private var ttsReady = false

    init {
        tts = TextToSpeech(activity, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
            ttsReady = true
        }
    }

    @JavascriptInterface
    fun isAndroidApp(): Boolean = true

    @JavascriptInterface
    fun setKeepScreenOn(enabled: Boolean) {
        activity.runOnUiThread {
            onKeepScreenOnChange(enabled)
        }
    }

    @JavascriptInterface
    fun speakText(text: String) {
        // Skips calls made before the engine is ready or after destroy has cleared tts.
        if (!ttsReady || tts == null) return
        activity.runOnUiThread {
            // QUEUE_FLUSH cuts off any utterance in progress, and the utterance id is made from
            // the current time in milliseconds.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "bbq_alert_${System.currentTimeMillis()}")
        }
    }

    @JavascriptInterface
    fun vibrateDevice(durationMs: Long) {
        activity.runOnUiThread {
            // Android 12 (S) and later get the vibrator through VibratorManager; older versions
            // use the deprecated VIBRATOR_SERVICE.
            val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vManager = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // Short durations are raised to a 100 ms floor, so 20 becomes 100 while 500 stays 500.
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs.coerceAtLeast(100L), VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    @JavascriptInterface
    fun startCookSession(sessionJson: String) {
        val intent = Intent(activity, BbqForegroundService::class.java).apply {
            action = BbqForegroundService.ACTION_START_SESSION
            putExtra(BbqForegroundService.EXTRA_SESSION_JSON, sessionJson)
        }
        // Starting with startForegroundService means the platform expects the service to call
        // startForeground soon after it receives this intent.
        activity.startForegroundService(intent)
    }

    @JavascriptInterface
    fun updateCookSession(sessionJson: String) {
        val intent = Intent(activity, BbqForegroundService::class.java).apply {
            action = BbqForegroundService.ACTION_UPDATE_SESSION
            putExtra(BbqForegroundService.EXTRA_SESSION_JSON, sessionJson)
        }
        // Update, pause, resume, stop and alarm use plain startService; each is told apart only by
        // its action string.
        activity.startService(intent)
    }

    @JavascriptInterface
    fun pauseCookSession() {
        val intent = Intent(activity, BbqForegroundService::class.java).apply {
            action = BbqForegroundService.ACTION_PAUSE
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun resumeCookSession() {
        val intent = Intent(activity, BbqForegroundService::class.java).apply {
            action = BbqForegroundService.ACTION_RESUME
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun stopCookSession() {
        val intent = Intent(activity, BbqForegroundService::class.java).apply {
            action = BbqForegroundService.ACTION_STOP
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun triggerAlarm(title: String, message: String, speechText: String) {
        val intent = Intent(activity, BbqForegroundService::class.java).apply {
            action = BbqForegroundService.ACTION_ALARM_DIRECT
            putExtra(BbqForegroundService.EXTRA_TITLE, title)
            putExtra(BbqForegroundService.EXTRA_MESSAGE, message)
            putExtra(BbqForegroundService.EXTRA_SPEECH, speechText)
        }
        activity.startService(intent)
    }

    @JavascriptInterface
    fun showToast(message: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun getAppVersionCode(): Int {
        return try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            // Any failure in the package lookup returns this fixed code instead of throwing into
            // JavaScript.
            12
        }
    }

    @JavascriptInterface
    fun getAppVersionName(): String {
        return try {
            // A null versionName and a failed lookup both give the same fixed string.
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "3.5.3"
        } catch (e: Exception) {
            "3.5.3"
        }
    }

    @JavascriptInterface
    fun showUpgradeNotification(versionName: String, releaseNotes: String, downloadUrl: String) {
        activity.runOnUiThread {
            activity.showUpgradeNotification(versionName, releaseNotes, downloadUrl)
        }
    }

    @JavascriptInterface
    fun downloadAndInstallUpdate(apkUrl: String) {
        activity.runOnUiThread {
            activity.startUpdateDownload(apkUrl)
        }
    }

    @JavascriptInterface
    fun openDownloadUrl(url: String) {
        activity.runOnUiThread {
            // URLs ending in ".apk" or containing "download.php", in any letter case, go to the
            // in-app downloader; for example ".../app.APK" matches. Any other URL is opened with
            // ACTION_VIEW.
            if (url.endsWith(".apk", ignoreCase = true) || url.contains("download.php", ignoreCase = true)) {
                activity.startUpdateDownload(url)
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // Any exception from startActivity, such as no app handling the URL, is
                    // swallowed, so the call simply has no effect.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }

    @JavascriptInterface
    fun checkNativeUpdates() {
        // Unlike the other activity calls, this one is not posted to the UI thread and runs on the
        // calling thread.
        activity.checkForUpdatesNatively()
    }

    /**
     * Stops any current speech before shutting the engine down; clearing tts makes later speakText
     * calls return early.
     */
    fun destroy() {
        tts?.stop()
        tts?.shutdown()
        tts = null
    }
}
