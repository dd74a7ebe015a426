package com.lordevia.davesbbq

import android.content.Context
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command of the README, not a test: surefire's default includes skip this name, and
 * `-Dtest=StartApp` runs it. It starts MainActivity from the launcher intent under Robolectric,
 * as Android would, and prints what the screen holds. `-Dsite=URL` sets the site setting first.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("site")?.let { site ->
            app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREF_SITE_URL, site).commit()
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val bridge = webView.getJavascriptInterface("AndroidBridge") as AndroidBridge
        println("screen: ${activity.javaClass.simpleName} \"${activity.title}\"")
        println("page loaded: ${webView.lastLoadedUrl}")
        println("bridge registered as AndroidBridge: isAndroidApp() = ${bridge.isAndroidApp()}")
        println("version: ${bridge.getAppVersionName()} (${bridge.getAppVersionCode()})")
    }
}
