package com.ralvitix.unity.utility

import android.os.VibrationEffect
import android.os.Vibrator

class Vibration(val vibrator: Vibrator) {

    fun vibrate(effectId: Int) {
        vibrator.vibrate(VibrationEffect.createPredefined(effectId))
    }

    fun vibrate(pattern: LongArray, repeat: Int, intensities: IntArray) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, intensities, repeat))
    }

    fun vibrate(pattern: LongArray, repeat: Int) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat))
    }
}

/**
 * What Unity sends with the "Vibrate" command; fields left out of the JSON keep these defaults.
 */
class VibrateData(
    val pattern: LongArray = LongArray(0),
    val intensities: IntArray = IntArray(0),
    val style: String = ""
)
