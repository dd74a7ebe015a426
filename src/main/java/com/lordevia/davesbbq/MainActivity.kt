package com.lordevia.davesbbq

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.URL

import org.json.JSONObject

/**
 * The app's one screen: a WebView showing the site's page, which plans the cook and drives the
 * phone through AndroidBridge. Progress from BbqForegroundService comes back by broadcast and is
 * handed to the page by script.
 */
class MainActivity : Activity() {

    companion object {
        // The site is a setting, so a run can point the page and the update check at this machine.
        const val PREFS_NAME = "davesbbq_settings"
        const val PREF_SITE_URL = "site_url"
        const val DEFAULT_SITE_URL = "https://www.lordevia.com/davesbbq/"

        // Version info the update check reads, relative to the site address.
        const val VERSION_INFO_PATH = "version.json"

        // Under files/, the folder that xml/file_paths shares through the FileProvider.
        const val UPDATE_DIR = "updates"
        const val UPDATE_FILE = "update.apk"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"

        // Network work runs on threads of this name, off the UI thread.
        const val WORKER_THREAD_NAME = "davesbbq-network"
    }

    private lateinit var webView: WebView
    private lateinit var bridge: AndroidBridge

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BbqForegroundService.BROADCAST_TICK_SYNC -> {
                    val elapsed = intent.getIntExtra(BbqForegroundService.EXTRA_TOTAL_ELAPSED, 0)
                    callPage("onNativeTick", elapsed.toString())
                }
                BbqForegroundService.BROADCAST_GRILL_ACTION -> {
                    // Strings are quoted as JSON so that a name cannot break out of the script.
                    val guestId = JSONObject.quote(intent.getStringExtra("guest_id") ?: "")
                    val actionType = JSONObject.quote(intent.getStringExtra("action_type") ?: "")
                    val isAlert = intent.getBooleanExtra("is_alert", false)
                    callPage("onNativeGrillAction", "$guestId, $actionType, $isAlert")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        bridge = AndroidBridge(this) { on ->
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        webView.addJavascriptInterface(bridge, "AndroidBridge")

        val filter = IntentFilter().apply {
            addAction(BbqForegroundService.BROADCAST_TICK_SYNC)
            addAction(BbqForegroundService.BROADCAST_GRILL_ACTION)
        }
        registerReceiver(serviceReceiver, filter)

        webView.loadUrl(siteUrl())
    }

    override fun onDestroy() {
        unregisterReceiver(serviceReceiver)
        bridge.destroy()
        super.onDestroy()
    }

    private fun siteUrl(): String =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_SITE_URL, DEFAULT_SITE_URL)
            ?: DEFAULT_SITE_URL

    // The page may not have loaded its handlers yet, so a missing one is skipped.
    private fun callPage(function: String, args: String) {
        webView.evaluateJavascript("window.$function && window.$function($args)", null)
    }

    /**
     * Called from the page's thread. A version.json whose versionCode is above the installed one
     * offers the upgrade; an equal or older one, or a site that cannot be reached, shows nothing.
     */
    fun checkForUpdatesNatively() {
        val infoUrl = URL(URL(siteUrl()), VERSION_INFO_PATH)
        Thread({
            try {
                val info = JSONObject(String(infoUrl.readBytes()))
                if (info.optInt("versionCode", 0) > bridge.getAppVersionCode()) {
                    runOnUiThread {
                        showUpgradeNotification(
                            info.optString("versionName"),
                            info.optString("releaseNotes"),
                            info.optString("downloadUrl")
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, WORKER_THREAD_NAME).start()
    }

    fun showUpgradeNotification(versionName: String, releaseNotes: String, downloadUrl: String) {
        AlertDialog.Builder(this)
            .setTitle("Update available: v$versionName")
            .setMessage(releaseNotes)
            .setPositiveButton("Update") { _, _ -> startUpdateDownload(downloadUrl) }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Downloads the APK into the FileProvider's folder off the UI thread, then hands it to the
     * installer.
     */
    fun startUpdateDownload(apkUrl: String) {
        val apkFile = File(File(filesDir, UPDATE_DIR), UPDATE_FILE)
        Thread({
            try {
                apkFile.parentFile?.mkdirs()
                apkFile.writeBytes(URL(apkUrl).readBytes())
                runOnUiThread { openInstaller(apkFile) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Update download failed", Toast.LENGTH_LONG).show()
                }
            }
        }, WORKER_THREAD_NAME).start()
    }

    private fun openInstaller(apkFile: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }
}
