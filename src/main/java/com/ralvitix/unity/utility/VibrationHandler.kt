/*
 * Acts as a singleton bridge that turns string commands with JSON payloads into device vibrations.
 * initialize must run first: it stores the application context, wraps the system Vibrator in a
 * Vibration and fetches the ActivityManager, and the other methods read those lateinit fields, so
 * they throw if called earlier. vibrate decodes VibrateData with Gson and maps its style to a
 * single predefined effect, an effect repeated on the main looper, or a custom waveform. Cancel
 * stops the last scheduled repeat and the vibrator.
 */
package com.ralvitix.unity.utility

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.util.Locale

class VibrationHandler {

    companion object {
        const val TAG = "Vibration"

        @Volatile
        private var instance: VibrationHandler? = null

        @JvmStatic
        fun getInstance(): VibrationHandler =
            instance ?: synchronized(this) {
                instance ?: VibrationHandler().also { instance = it }
            }

        // Runs onRepeat on the main thread repeatCount times, intervalMs apart, then calls onFinish
        private fun startRepeatTimer(
            intervalMs: Long,
            repeatCount: Int,
            onRepeat: () -> Unit = {},
            onFinish: () -> Unit = {}
        ): Pair<Handler, Runnable> {
            val handler = Handler(Looper.getMainLooper())
            // The closure captures count, so it persists across runs. With repeatCount 2, the
            // first run sets count to 1 and reposts after intervalMs, and the second sets it to 2
            // and calls onFinish, so onRepeat fires twice. A repeatCount of 0 or less still fires
            // once.
            var count = 0
            val runnable = object : Runnable {
                override fun run() {
                    count++
                    onRepeat()
                    if (count < repeatCount) {
                        handler.postDelayed(this, intervalMs)
                    } else {
                        onFinish()
                    }
                }
            }
            // post rather than postDelayed makes the first repetition run at once instead of after
            // one interval.
            handler.post(runnable)
            // The pair is returned so a caller can later remove the pending runnable from this
            // handler.
            return Pair(handler, runnable)
        }
    }

    private var context: WeakReference<Context>? = null
    private lateinit var _vibration: Vibration
    private lateinit var _activityManager: ActivityManager
    /**
     * Holds only the most recently started timer, so starting a new repeat replaces the reference
     * and Cancel can remove only that one.
     */
    private var repeatTimer: Pair<Handler, Runnable>? = null

    fun hasCustomVibrationsSupport(): Boolean = true
    fun hasAmplitudeControl(): Boolean {
        // Amplitude control can only be queried from API level O; earlier releases report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG , "hasAmplitudeControl : ${_vibration.vibrator.hasAmplitudeControl()}")
           return  _vibration.vibrator.hasAmplitudeControl()
        }
        return false
    }


    fun hasVibrationEffect(): Boolean {

        // The effect check runs only on S and later; earlier releases report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val isQcom =
                Build.HARDWARE.lowercase(Locale.ROOT).contains("qcom")
            Log.d(TAG , "isQcom : $isQcom    [${Build.HARDWARE.lowercase(Locale.ROOT)}]")


            val isVivo =
                Build.MANUFACTURER.lowercase(Locale.ROOT).contains("vivo")
            Log.d(TAG , "isVivo : $isVivo    [${Build.MANUFACTURER.lowercase(Locale.ROOT)}]")

            val isLowRamDevice = _activityManager.isLowRamDevice

            Log.d(TAG , "isLowRamDevice : $isLowRamDevice    [${_activityManager.isLowRamDevice}]")

            val customEffects = intArrayOf(
                VibrationEffect.EFFECT_TICK,
                VibrationEffect.EFFECT_CLICK,
                VibrationEffect.EFFECT_HEAVY_CLICK
            )

            val effects = _vibration.vibrator.areEffectsSupported(*customEffects)
            // Each of tick, click and heavy click must report YES; any NO or UNKNOWN result makes
            // this false.
            val isSupportEffect = effects.all { it == Vibrator.VIBRATION_EFFECT_SUPPORT_YES  }
            Log.d(TAG , "isSupportEffect : $isSupportEffect    [${effects.joinToString()}]")

            // All four conditions must hold. For example, a Qualcomm board from a non-vivo maker
            // that is not low-RAM and supports all three effects yields true.
            return isSupportEffect && !isLowRamDevice && isQcom && !isVivo

        }
        return false
    }

    fun hasVibrator(): Boolean {
        Log.d(TAG , "hasVibrator : ${_vibration.vibrator.hasVibrator()}")
        return _vibration.vibrator.hasVibrator()
    }

    fun initialize( activity : Activity) {
        // Store weak reference to the application context
        context = WeakReference(activity.applicationContext)
        val vibrator = context?.get()?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        _vibration = Vibration(vibrator)
        _activityManager = activity.getSystemService( Context.ACTIVITY_SERVICE) as ActivityManager
    }

    fun vibrate(command: String , jsonData: String) {
        // Commands other than Vibrate and Cancel are ignored.
        if (command == "Vibrate") {
            Log.d(TAG , "jsonData : $jsonData")
            // Decode the JSON
            val data: VibrateData = Gson().fromJson(jsonData, VibrateData::class.java)
            val pattern = data.pattern
            val intensities = data.intensities
            val style = data.style

            // Print the decoded values
            Log.d(TAG ,"Decoded VibrateData: \npattern: $pattern\nintensities: $intensities\nstyle: $style")

            // A style matching no branch produces no vibration. Warning, for example, plays two
            // ticks 100 ms apart.
            when (style) {
                "Light" ->  _vibration .vibrate(VibrationEffect.EFFECT_TICK)
                "Medium" ->  _vibration .vibrate(VibrationEffect.EFFECT_CLICK)
                "Heavy" ->  _vibration .vibrate(VibrationEffect.EFFECT_HEAVY_CLICK)
                "Warning" ->  repeatTimer = startRepeatTimer(100, 2, { _vibration .vibrate(VibrationEffect.EFFECT_TICK) })
                "Success" -> repeatTimer = startRepeatTimer(80, 2,{ _vibration .vibrate(VibrationEffect.EFFECT_CLICK) })
                "Error" -> repeatTimer = startRepeatTimer(50, 2,{ _vibration .vibrate(VibrationEffect.EFFECT_DOUBLE_CLICK) })
                "Selection" -> _vibration .vibrate(VibrationEffect.EFFECT_TICK)
                "Custom" -> {
                    // Intensities are used only together with a non-empty pattern; an empty
                    // pattern vibrates nothing.
                    if (pattern.isNotEmpty() && intensities.isNotEmpty()) {
                        Log.d(TAG , "Vibrating with pattern and intensities")
                        _vibration .vibrate(pattern, -1, intensities) // Custom pattern and intensity
                    } else if (pattern.isNotEmpty()) {
                        Log.d(TAG , "Vibrating with pattern")
                        _vibration .vibrate(pattern, -1) // Pattern with default amplitude
                    }
                }
                "Double" -> { repeatTimer = startRepeatTimer(150, 2,{_vibration .vibrate(VibrationEffect.EFFECT_HEAVY_CLICK) })}
            }
        } else if (command == "Cancel") {
            // Removing the callback drops repetitions that have not run yet, and cancel then stops
            // the vibration already in progress.
            repeatTimer?.let { (handler, runnable) -> handler.removeCallbacks(runnable) }
            _vibration .vibrator.cancel()
        }
    }
}
