/*
 * Runs a grill cooking session as a foreground service. It counts seconds on the main looper,
 * moves each loaded item through sear, indirect and rest phases, and raises an alarm at each step
 * that needs the cook's hand. Session data arrives as JSON in start and update intents:
 * loadSessionFromJson replaces the item list, onSecondTick advances it, and handleConfirmAction
 * moves an item past its alert phase when the alarm notification's button sends
 * ACTION_CONFIRM_ACTION back. Each alarm vibrates, posts a notification and broadcasts, then
 * speaks its text and plays the alarm ringtone once speech ends, fails or a timed fallback fires.
 * ACTION_START_SESSION must come first, because it is the only path that sets the session running,
 * takes the wake lock and calls startForeground.
 */
package com.lordevia.davesbbq

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.NotificationCompat

import java.util.Locale

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnInitListener itself, so the TextToSpeech created in onCreate reports readiness to
 * onInit. Until then ttsReady stays false, and alarms skip speech and go straight to the ringtone.
 */
class BbqForegroundService : Service(), TextToSpeech.OnInitListener {

    companion object {
        const val CHANNEL_STATUS_ID = "bbq_grill_status_channel"
        const val CHANNEL_ALARM_ID = "bbq_grill_alarm_channel_v3"
        /**
         * Two distinct IDs let an alarm banner be posted and cancelled without touching the
         * ongoing status notification that keeps the service in the foreground.
         */
        const val NOTIFICATION_STATUS_ID = 1001
        const val NOTIFICATION_ALARM_ID = 1002

        // Intent Actions
        const val ACTION_START_SESSION = "com.example.samsbbq.ACTION_START_SESSION"
        const val ACTION_UPDATE_SESSION = "com.example.samsbbq.ACTION_UPDATE_SESSION"
        const val ACTION_PAUSE = "com.example.samsbbq.ACTION_PAUSE"
        const val ACTION_RESUME = "com.example.samsbbq.ACTION_RESUME"
        const val ACTION_STOP = "com.example.samsbbq.ACTION_STOP"
        /**
         * Sent by this service to itself through the action button on each alarm notification.
         */
        const val ACTION_CONFIRM_ACTION = "com.example.samsbbq.ACTION_CONFIRM_ACTION"
        /**
         * Raises an alarm tied to no item, using the action type "alarm".
         */
        const val ACTION_ALARM_DIRECT = "com.example.samsbbq.ACTION_ALARM_DIRECT"

        // Extras
        const val EXTRA_SESSION_JSON = "extra_session_json"
        const val EXTRA_GUEST_ID = "extra_guest_id"
        const val EXTRA_ACTION_TYPE = "extra_action_type"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_MESSAGE = "extra_message"
        const val EXTRA_SPEECH = "extra_speech"

        // Broadcast carrying the elapsed session time every second
        const val BROADCAST_TICK_SYNC = "com.example.samsbbq.BROADCAST_TICK_SYNC"
        /**
         * Int extra on the tick broadcast holding the session's counted seconds.
         */
        const val EXTRA_TOTAL_ELAPSED = "extra_total_elapsed"

        // Broadcast sent when an alarm fires or an action is confirmed
        const val BROADCAST_GRILL_ACTION = "com.example.samsbbq.BROADCAST_GRILL_ACTION"
    }

    // Background Timer Engine State
    private var totalElapsedSec = 0
    /**
     * Set true only by ACTION_START_SESSION. It gates both the per-second countdown and every
     * status notification update.
     */
    private var isSessionRunning = false
    /**
     * While true, the ticker keeps posting itself but no countdown, broadcast or status refresh
     * happens.
     */
    private var isSessionPaused = false
    /**
     * Wall-clock time at which the session would have begun, given totalElapsedSec. For example,
     * 90 s already elapsed gives now minus 90000 ms.
     */
    private var startedAtMs = 0L

    // Active Ticker variables
    private val tickerHandler = Handler(Looper.getMainLooper())
    /**
     * Not reference-counted (set in onCreate), so a single release frees it however many times
     * acquire ran.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    
    // Native Text-To-Speech & Alert Engine
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only after a successful onInit; fireAudibleAlarm checks it before trying to
     * speak.
     */
    private var ttsReady = false
    /**
     * The ringtone currently sounding, if any. stopAlarmSound stops and clears it, and
     * playAlarmSound stops the old one before assigning a new one.
     */
    private var currentRingtone: android.media.Ringtone? = null

    // Model class to represent live cooking items inside native timer engine
    data class NativeGrillItem(
        val guestId: String,
        val guestName: String,
        val cutName: String,
        val startDelaySec: Int,
        val searSideA: Int,
        val searSideB: Int,
        val indirectTime: Int,
        val restTime: Int,
        var phase: String, // "waiting", "drop_alert", "sear_a", "flip_alert_a", "sear_b", "move_alert", "indirect", "rest_alert", "resting", "done"
        var phaseRemainingSec: Int,
        var totalSec: Int,
        var elapsedSec: Int
    )

    /**
     * Rebuilt wholesale by loadSessionFromJson and changed in place by onSecondTick and
     * handleConfirmAction. The alert phases and "done" have no branch in onSecondTick, so an item
     * in one of them does not count down; it stays there until a confirmation moves it on.
     */
    private val sessionItems = mutableListOf<NativeGrillItem>()

    override fun onCreate() {
        super.onCreate()
        /**
         * Channels are created before anything can post to them; the ticker is started right away
         * but counts nothing until a session is running.
         */
        createNotificationChannels()
        
        // Initialize WakeLock (keeps CPU running in background so the timer keeps counting)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "SamsBBQ::BackgroundTimerWakeLock"
        ).apply { setReferenceCounted(false) }

        // Initialize Native TTS
        tts = TextToSpeech(this, this)

        // Start main ticking engine loop
        tickerHandler.post(tickRunnable)
    }

    /**
     * With any status other than SUCCESS, ttsReady stays false and no listener is set, so every
     * alarm takes the ringtone-only path.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
            ttsReady = true
            // These callbacks arrive on a background thread rather than the main one, so each one
            // posts its work to tickerHandler, where the fallback runnable and the ringtone are
            // otherwise handled.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // Once speech finishes, play the alarm sound
                    if (utteranceId?.startsWith("bbq_alarm_") == true) {
                        tickerHandler.post {
                            // Cancel the safety backup fallback timer explicitly!
                            pendingAlarmSafetyRunnable?.let { tickerHandler.removeCallbacks(it) }
                            pendingAlarmSafetyRunnable = null

                            // Short 250ms delay after speech before the alarm sound starts
                            tickerHandler.postDelayed({
                                playAlarmSound()
                            }, 250)
                        }
                    }
                }
                override fun onError(utteranceId: String?) {
                    // Play the alarm sound right away if speech fails
                    if (utteranceId?.startsWith("bbq_alarm_") == true) {
                        tickerHandler.post {
                            pendingAlarmSafetyRunnable?.let { tickerHandler.removeCallbacks(it) }
                            pendingAlarmSafetyRunnable = null
                            // A failed utterance skips the 250 ms gap and rings at once.
                            playAlarmSound()
                        }
                    }
                }
            })
        }
    }

    /**
     * Each start intent runs at most one branch. A null intent or an unknown action does nothing
     * except return START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let { action ->
            when (action) {
                ACTION_START_SESSION -> {
                    // A missing extra becomes "{}". That keeps totalElapsedSec and loads an empty
                    // item list.
                    val sessionJson = intent.getStringExtra(EXTRA_SESSION_JSON) ?: "{}"
                    loadSessionFromJson(sessionJson)
                    
                    isSessionRunning = true
                    isSessionPaused = false
                    // Back-dates the start by the seconds already counted, so a session resumed
                    // from JSON with 300 s elapsed starts at now minus 300000 ms.
                    startedAtMs = System.currentTimeMillis() - (totalElapsedSec * 1000L)

                    // Acquire background wake lock (up to 4 hours)
                    if (wakeLock?.isHeld == false) {
                        wakeLock?.acquire(4 * 60 * 60 * 1000L) 
                    }

                    // Promote to Foreground Service
                    val startNotif = buildStatusNotification(
                        title = "🔥 Sam's BBQ — Grill Active",
                        message = "Session started. Monitoring timers..."
                    )
                    // Only this branch promotes the service. Later status updates call notify with
                    // the same ID, which replaces this notification.
                    startForeground(NOTIFICATION_STATUS_ID, startNotif)
                }

                ACTION_UPDATE_SESSION -> {
                    val sessionJson = intent.getStringExtra(EXTRA_SESSION_JSON) ?: "{}"
                    // Replaces the items and, when the JSON carries it, totalElapsedSec. Running,
                    // paused, wake lock and foreground state are left untouched.
                    loadSessionFromJson(sessionJson)
                    updateStatusNotification()
                }

                ACTION_PAUSE -> {
                    isSessionPaused = true
                    // Pausing stops the ringtone but does not stop speech or cancel a posted alarm
                    // notification.
                    stopAlarmSound()
                    updateStatusNotification()
                }

                ACTION_RESUME -> {
                    isSessionPaused = false
                    // Re-bases startedAtMs on the frozen total, so the paused interval is not
                    // counted.
                    startedAtMs = System.currentTimeMillis() - (totalElapsedSec * 1000L)
                    updateStatusNotification()
                }

                ACTION_STOP -> {
                    isSessionRunning = false
                    isSessionPaused = false
                    stopAlarmSound()

                    if (wakeLock?.isHeld == true) wakeLock?.release()
                    // Removes the status notification along with foreground state. The cancel
                    // calls below also clear any alarm banner still showing.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    
                    val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notifManager.cancel(NOTIFICATION_STATUS_ID)
                    notifManager.cancel(NOTIFICATION_ALARM_ID)
                    // Ends the service; onDestroy then stops the ticker, pending callbacks and the
                    // speech engine.
                    stopSelf()
                }

                ACTION_CONFIRM_ACTION -> {
                    // A missing guest id becomes "", which matches no item unless one was loaded
                    // with an empty id; a missing type defaults to "flip".
                    val guestId = intent.getStringExtra(EXTRA_GUEST_ID) ?: ""
                    val actionType = intent.getStringExtra(EXTRA_ACTION_TYPE) ?: "flip"
                    handleConfirmAction(guestId, actionType)
                }

                ACTION_ALARM_DIRECT -> {
                    val title = intent.getStringExtra(EXTRA_TITLE) ?: "🔥 Pit Alert!"
                    val msg = intent.getStringExtra(EXTRA_MESSAGE) ?: "Action required on the grill!"
                    val speech = intent.getStringExtra(EXTRA_SPEECH) ?: msg
                    // With a null item, the confirm button carries an empty guest id, and the type
                    // "alarm" falls to the else branch of the button title.
                    fireAudibleAlarm(title, msg, speech, null, "alarm")
                }
            }
        }
        
        // Start as sticky so the OS restarts this service if it gets killed
        return START_STICKY
    }

    /**
     * Item defaults: 120 s for each sear side, 300 s rest, 0 s indirect (which skips the indirect
     * phase) and phase "waiting". Invalid top-level JSON throws before clear and leaves the old
     * list. An array entry that is not an object throws from getJSONObject, leaving only the items
     * read before it.
     */
    private fun loadSessionFromJson(json: String) {
        try {
            val obj = JSONObject(json)
            // Falling back to the current value lets JSON without this key keep counting from the
            // service's own total.
            totalElapsedSec = obj.optInt("totalElapsedSec", totalElapsedSec)
            val itemsArr = obj.optJSONArray("items") ?: JSONArray()
            sessionItems.clear()
            for (i in 0 until itemsArr.length()) {
                val item = itemsArr.getJSONObject(i)
                sessionItems.add(
                    NativeGrillItem(
                        guestId = item.optString("guestId"),
                        guestName = item.optString("guestName"),
                        cutName = item.optString("cutName"),
                        startDelaySec = item.optInt("startDelaySec", 0),
                        searSideA = item.optInt("searSideA", 120),
                        searSideB = item.optInt("searSideB", 120),
                        indirectTime = item.optInt("indirectTime", 0),
                        restTime = item.optInt("restTime", 300),
                        phase = item.optString("phase", "waiting"),
                        phaseRemainingSec = item.optInt("phaseRemainingSec", 0),
                        totalSec = item.optInt("totalSec", 0),
                        elapsedSec = item.optInt("elapsedSec", 0)
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Main Background Ticking Loop
    private var lastAlarmTriggeredMs = 0L
    /**
     * The fallback that plays the ringtone if speech never reports completion. onDone, onError, a
     * new alarm and a confirmation each remove it before acting.
     */
    private var pendingAlarmSafetyRunnable: Runnable? = null
    /**
     * A single shared instance, so playAlarmSound can remove an earlier scheduled stop before
     * posting a new one.
     */
    private val alarmSoundStopRunnable = Runnable { stopAlarmSound() }
    
    /**
     * Reposts itself every 1000 ms whatever the session state, from onCreate until onDestroy
     * removes it. Session seconds are therefore counted handler ticks, not measured wall-clock
     * time.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (isSessionRunning && !isSessionPaused) {
                onSecondTick()
            }
            tickerHandler.postDelayed(this, 1000)
        }
    }

    /**
     * The global total is raised first, so an item with startDelaySec 0 reaches "drop_alert" on
     * the very first tick (total 1 ≥ 0). Each counting phase decrements phaseRemainingSec. At zero
     * or below, the item switches to the matching alert phase and calls fireAudibleAlarm. For
     * example, sear_a with 120 s hits 0 on the 120th counted tick and becomes "flip_alert_a".
     */
    private fun onSecondTick() {
        totalElapsedSec++

        // Iterate over items to compute phase transitions
        for (item in sessionItems) {
            when (item.phase) {
                "sear_a" -> {
                    // elapsedSec grows only in sear_a, sear_b and indirect. Time spent waiting, in
                    // an alert phase or resting is not added.
                    item.elapsedSec++
                    item.phaseRemainingSec--
                    if (item.phaseRemainingSec <= 0) {
                        item.phase = "flip_alert_a"
                        // When two items reach zero in the same tick, the first alarm fires and
                        // the second is refused. The second item's remaining count then goes to
                        // -1, -2 and so on, still ≤ 0, until a tick at least 3.5 s after the first
                        // alarm, about four ticks later.
                        if (!fireAudibleAlarm(
                            title = "🔥 TIME TO FLIP TO SIDE B!",
                            message = "Flip ${item.guestName}'s ${item.cutName} over to Side B",
                            speech = "Time to flip ${item.guestName}'s ${item.cutName} over to Side B!",
                            item = item,
                            actionType = "flip"
                        )) item.phase = "sear_a"
                    }
                }
                "sear_b" -> {
                    item.elapsedSec++
                    item.phaseRemainingSec--
                    if (item.phaseRemainingSec <= 0) {
                        // A zero indirectTime sends the item straight from sear_b to the rest
                        // alert, so the move step never happens.
                        if (item.indirectTime > 0) {
                            item.phase = "move_alert"
                            if (!fireAudibleAlarm(
                                title = "💨 MOVE TO INDIRECT ZONE!",
                                message = "Move ${item.guestName}'s ${item.cutName} to the cooler Indirect Zone & close lid",
                                speech = "Move ${item.guestName}'s ${item.cutName} to the Indirect Zone and close the lid!",
                                item = item,
                                actionType = "move"
                            )) item.phase = "sear_b"
                        } else {
                            item.phase = "rest_alert"
                            if (!fireAudibleAlarm(
                                title = "♨️ PULL TO REST!",
                                message = "Pull ${item.guestName}'s ${item.cutName} off the heat to rest",
                                speech = "Pull ${item.guestName}'s ${item.cutName} off the heat to rest!",
                                item = item,
                                actionType = "rest"
                            )) item.phase = "sear_b"
                        }
                    }
                }
                "indirect" -> {
                    item.elapsedSec++
                    item.phaseRemainingSec--
                    if (item.phaseRemainingSec <= 0) {
                        item.phase = "rest_alert"
                        if (!fireAudibleAlarm(
                            title = "♨️ PULL TO REST!",
                            message = "Pull ${item.guestName}'s ${item.cutName} off the heat to rest",
                            speech = "Pull ${item.guestName}'s ${item.cutName} off the heat to rest!",
                            item = item,
                            actionType = "rest"
                        )) item.phase = "indirect"
                    }
                }
                "resting" -> {
                    // Resting counts down the rest time without adding to elapsedSec.
                    item.phaseRemainingSec--
                    if (item.phaseRemainingSec <= 0) {
                        // "done" is set before the alarm. Once that alarm is delivered, the item
                        // stays done even if nobody confirms it, because "done" has no branch
                        // here.
                        item.phase = "done"
                        if (!fireAudibleAlarm(
                            title = "🎉 READY TO SERVE!",
                            message = "${item.guestName}'s ${item.cutName} is fully rested and ready to carve!",
                            speech = "${item.guestName}'s ${item.cutName} is fully rested and ready to carve!",
                            item = item,
                            actionType = "done"
                        )) item.phase = "resting"
                    }
                }
                "waiting" -> {
                    // Check if start timer trigger has hit
                    if (totalElapsedSec >= item.startDelaySec) {
                        // The delay is measured against the session total. For example,
                        // startDelaySec 600 drops the item on the tick where the total reaches
                        // 600.
                        item.phase = "drop_alert"
                        // Preset here and set again to the same value when "drop" is confirmed. If
                        // the alarm is refused, the item returns to "waiting" with this preset and
                        // retries on the next tick.
                        item.phaseRemainingSec = item.searSideA // Phase 1 countdown starts
                        if (!fireAudibleAlarm(
                            title = "🔥 PLACE ON DIRECT ZONE!",
                            message = "Place ${item.guestName}'s ${item.cutName} on the direct grill (500°F)",
                            speech = "Place ${item.guestName}'s ${item.cutName} on the direct grill now!",
                            item = item,
                            actionType = "drop"
                        )) item.phase = "waiting"
                    }
                }
            }
        }

        // Broadcast the elapsed session time every second
        val ticksIntent = Intent(BROADCAST_TICK_SYNC).apply {
            putExtra(EXTRA_TOTAL_ELAPSED, totalElapsedSec)
        }
        // Sent once per counted second; a paused or stopped session sends none.
        sendBroadcast(ticksIntent)

        // Update status notification elapsed (every 2 seconds)
        if (totalElapsedSec % 2 == 0) {
            // Refreshes only on even totals (2, 4, 6...), so the start notification's text stays
            // until the total reaches 2.
            updateStatusNotification()
        }
    }

    /**
     * Silences the ringtone, speech and fallback before changing the item, so nothing sounds after
     * the cook has acted. Each type loads the next phase's full duration; for example, "flip" with
     * searSideB 90 puts the item in "sear_b" with 90 s. The item's current phase is not checked
     * first, and an unknown type changes no item.
     */
    private fun handleConfirmAction(guestId: String, actionType: String) {
        stopAlarmSound()
        try {
            // Any exception from stopping speech is ignored, so the confirmation still goes
            // through.
            tts?.stop()
        } catch (e: Exception) {
        }

        // Cancel any pending safety alarm timeout since user acted manually!
        pendingAlarmSafetyRunnable?.let { tickerHandler.removeCallbacks(it) }
        pendingAlarmSafetyRunnable = null

        val item = sessionItems.find { it.guestId == guestId }
        if (item != null) {
            when (actionType) {
                "flip" -> {
                    item.phase = "sear_b"
                    item.phaseRemainingSec = item.searSideB
                }
                "move" -> {
                    item.phase = "indirect"
                    item.phaseRemainingSec = item.indirectTime
                }
                "rest" -> {
                    item.phase = "resting"
                    item.phaseRemainingSec = item.restTime
                }
                "done" -> {
                    // Only the phase changes; phaseRemainingSec keeps whatever value it had.
                    item.phase = "done"
                }
                "drop" -> {
                    item.phase = "sear_a"
                    item.phaseRemainingSec = item.searSideA
                }
            }
        }

        // Broadcast the confirmed action
        val broadcastIntent = Intent(BROADCAST_GRILL_ACTION).apply {
            // This broadcast has no "is_alert" extra, unlike the one sent by fireAudibleAlarm,
            // which lets receivers tell a confirmation from an alert.
            putExtra("guest_id", guestId)
            putExtra("action_type", actionType)
        }
        sendBroadcast(broadcastIntent)

        // Clear the heads-up notification banner immediately
        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Tapping an action button does not auto-cancel a notification, so the banner is removed
        // here explicitly.
        notifManager.cancel(NOTIFICATION_ALARM_ID)

        updateStatusNotification()
    }

    /**
     * Returns true once an alarm is issued, whether or not speech succeeds. The ringtone then
     * comes from one of three paths: 250 ms after onDone; at once after onError or a failed speak;
     * or from the timed fallback. The cooldown stamp is taken before any output, so it counts from
     * the start of this alarm.
     */
    private fun fireAudibleAlarm(title: String, message: String, speech: String, item: NativeGrillItem?, actionType: String): Boolean {
        val now = System.currentTimeMillis()
        // An alarm arriving within 3.5 s of the previous one is dropped entirely, with no
        // vibration, notification, broadcast or sound, and false is returned. Every caller in
        // onSecondTick then puts the item back in the phase it counted in, so its alarm is tried
        // again on the next tick.
        if (now - lastAlarmTriggeredMs < 3500) return false // Global 3.5s cooldown between alarms
        lastAlarmTriggeredMs = now

        // Stops any ringtone left over from the previous alarm so two never overlap.
        stopAlarmSound()

        // Cancel any pending safety alarm runnables
        pendingAlarmSafetyRunnable?.let { tickerHandler.removeCallbacks(it) }
        pendingAlarmSafetyRunnable = null

        // Vibrate first
        vibratePhone()

        // Fire heads-up full-screen overlay notification
        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alarmNotif = buildAlarmNotification(title, message, item, actionType)
        notifManager.notify(NOTIFICATION_ALARM_ID, alarmNotif)

        // Broadcast the alert
        val broadcastIntent = Intent(BROADCAST_GRILL_ACTION).apply {
            putExtra("guest_id", item?.guestId ?: "")
            putExtra("action_type", actionType)
            putExtra("is_alert", true)
        }
        sendBroadcast(broadcastIntent)

        // Speak the alert via Native TTS
        if (ttsReady && tts != null && speech.isNotBlank()) {
            val utteranceId = "bbq_alarm_${System.currentTimeMillis()}"
            // QUEUE_FLUSH discards any speech still queued or playing from an earlier alarm.
            val speakResult = tts?.speak(speech, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            
            // If the speech request fails, play the alarm sound right away
            if (speakResult == null || speakResult != TextToSpeech.SUCCESS) {
                playAlarmSound()
            } else {
                // Safety Fallback: if onDone() never arrives, play the alarm sound
                // after an estimated speech duration
                val wordCount = speech.split(" ").size
                val estimatedDurationMs = (wordCount * 650L) + 2000L 
                pendingAlarmSafetyRunnable = Runnable {
                    playAlarmSound()
                }
                tickerHandler.postDelayed(pendingAlarmSafetyRunnable!!, estimatedDurationMs)
            }
        } else {
            // Fallback immediately if TTS is not ready or the speech text is blank
            playAlarmSound()
        }
        return true
    }

    /**
     * Tries the default alarm URI, then the notification URI, then the ringtone URI. If
     * getRingtone yields null, the safe calls do nothing but the stop is still scheduled. The
     * alarm usage attribute routes playback through the alarm volume stream. Exceptions are
     * printed, not rethrown, so a failed sound never breaks the tick or callback that called it.
     */
    private fun playAlarmSound() {
        try {
            stopAlarmSound()
            val alertUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM)
                ?: android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                ?: android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)
            
            currentRingtone = android.media.RingtoneManager.getRingtone(applicationContext, alertUri)
            
            // Play the ringtone with alarm audio attributes
            currentRingtone?.audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            
            currentRingtone?.play()
            
            // Safety stop: terminate the ringtone after 7 seconds. The previous ringtone's stop is
            // removed first, so it cannot cut this one short.
            tickerHandler.removeCallbacks(alarmSoundStopRunnable)
            tickerHandler.postDelayed(alarmSoundStopRunnable, 7000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopAlarmSound() {
        try {
            if (currentRingtone?.isPlaying == true) {
                currentRingtone?.stop()
            }
            // The reference is cleared even when nothing was playing, so a later stop on a
            // finished ringtone finds null.
            currentRingtone = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * API 31 and above get the default vibrator from VibratorManager; older versions use the
     * deprecated vibrator service. Any failure is printed and the alarm continues.
     */
    private fun vibratePhone() {
        try {
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            
            // Long loud grill timer vibration: buzz 600ms, pause 200ms, buzz 600ms, pause 200ms, buzz 1000ms!
            val pattern = longArrayOf(0, 600, 200, 600, 200, 1000)
            
            // Index 0 is the start delay, giving 2600 ms of buzzing and pausing in total. A repeat
            // index of -1 plays the pattern once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Formatted Notification for normal tick updates
    private fun updateStatusNotification() {
        // Nothing is posted before a start or after a stop, so a late update cannot bring back the
        // status notification that ACTION_STOP removed.
        if (!isSessionRunning) return
        
        // Takes the smallest positive countdown among unfinished items; for example, 45 s and 130
        // s give "00:45". With none positive the result is 0, and the text switches to the generic
        // line.
        val minTimeRemaining = sessionItems
            .filter { it.phase != "done" && it.phaseRemainingSec > 0 }
            .minOfOrNull { it.phaseRemainingSec } ?: 0

        // Counts only the counting phases; waiting, alert and resting items are left out.
        val activeCount = sessionItems.count { it.phase == "sear_a" || it.phase == "sear_b" || it.phase == "indirect" }
        
        val timeStr = formatTime(totalElapsedSec)
        val status = if (isSessionPaused) "⏸ Cooking Paused — Tap to Resume" else {
            if (minTimeRemaining > 0) {
                "Next action in ${formatTime(minTimeRemaining)} · $activeCount cuts cooking"
            } else {
                "Grill Session Active · $activeCount cuts on grates"
            }
        }

        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = buildStatusNotification("🔥 Sam's BBQ: $timeStr elapsed", status)
        notifManager.notify(NOTIFICATION_STATUS_ID, notification)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every status notification reuses one
     * PendingIntent. SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the top instead
     * of stacking a new one.
     */
    private fun buildStatusNotification(title: String, message: String): android.app.Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Low priority and only-alert-once keep the every-other-second refreshes silent.
        return NotificationCompat.Builder(this, CHANNEL_STATUS_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher) // App default icon
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun buildAlarmNotification(title: String, message: String, item: NativeGrillItem?, actionType: String): android.app.Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 10 keeps this launch PendingIntent apart from the status notification's
        // code 0.
        val pendingLaunch = PendingIntent.getActivity(
            this, 10, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Targets this service, so the button press arrives in onStartCommand as
        // ACTION_CONFIRM_ACTION with this alarm's guest id and type.
        val confirmIntent = Intent(this, BbqForegroundService::class.java).apply {
            action = ACTION_CONFIRM_ACTION
            putExtra(EXTRA_GUEST_ID, item?.guestId ?: "")
            putExtra(EXTRA_ACTION_TYPE, actionType)
        }
        // The request code is the clock modulo 10000, from 0 to 9999; for example, a time ending
        // in 12345678 gives 5678. Different codes keep separate PendingIntents, so
        // FLAG_UPDATE_CURRENT does not rewrite an older alarm's extras.
        val pendingConfirm = PendingIntent.getService(
            this, (System.currentTimeMillis() % 10000).toInt(), confirmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Button label per action type; "alarm" and any unknown type fall to the plain dismiss
        // label.
        val actionBtnTitle = when (actionType) {
            "flip" -> "🔥 I FLIPPED TO SIDE B"
            "move" -> "💨 MOVED TO INDIRECT"
            "rest" -> "♨️ MOVED TO RESTING BOARD"
            "done" -> "✓ DISMISS ALARM"
            "drop" -> "✓ PLACED ON DIRECT GRILL"
            else -> "✓ DISMISS ALARM"
        }

        // Uses the same launch intent as the content click and as the full-screen intent, which
        // opens MainActivity over the lock screen where the platform allows it.
        return NotificationCompat.Builder(this, CHANNEL_ALARM_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingLaunch)
            .setFullScreenIntent(pendingLaunch, true) // Trigger full screen activity overlay alarm!
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(false)
            .addAction(R.drawable.ic_launcher, actionBtnTitle, pendingConfirm)
            .build()
    }

    /**
     * Runs on every onCreate. Creating a channel whose ID already exists leaves the user's
     * settings for that channel in place.
     */
    private fun createNotificationChannels() {
        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Normal Ongoing Quiet status ticker
        val statusChannel = NotificationChannel(
            CHANNEL_STATUS_ID,
            "Grill Session Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Ongoing timer ticker for Sam's BBQ"
            setShowBadge(false)
        }

        // High-importance heads-up alarm channel
        val alarmChannel = NotificationChannel(
            CHANNEL_ALARM_ID,
            "Grill Pitmaster Alarms",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Loud flip, move, rest, and doneness alarms"
            enableVibration(true)
            // The same pattern as vibratePhone, so the banner's vibration matches the service's
            // own.
            vibrationPattern = longArrayOf(0, 600, 200, 600, 200, 1000)
            setSound(null, null) // Sound is played by the service via TTS and ringtone
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setShowBadge(true)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                setAllowBubbles(true)
            }
        }

        notifManager.createNotificationChannel(statusChannel)
        notifManager.createNotificationChannel(alarmChannel)
    }

    /**
     * Negative input is clamped to "00:00", and minutes are not wrapped into hours: 125 gives
     * "02:05" and 3725 gives "62:05".
     */
    private fun formatTime(sec: Int): String {
        val s = max(0, sec)
        val m = s / 60
        val r = s % 60
        return String.format("%02d:%02d", m, r)
    }

    /**
     * removeCallbacksAndMessages(null) clears everything queued on tickerHandler, including the
     * ticker, the speech fallback, delayed plays and the scheduled ringtone stop. Nothing then
     * runs after destruction. The speech engine is stopped and shut down last.
     */
    override fun onDestroy() {
        isSessionRunning = false
        stopAlarmSound()
        tickerHandler.removeCallbacksAndMessages(null)
        if (wakeLock?.isHeld == true) wakeLock?.release()
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    /**
     * Returns null, so the service can only be started, never bound; all control arrives through
     * start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
