package com.fenrorex.universal.utils

import com.velvalia.hcicloudsdk.recorder.Volume

object Utils {
    /**
     * The volume of 16-bit PCM, 0 to 10.
     */
    fun volumeMeasure(audio: ByteArray): Int = Volume.calculateVolume(audio, 16)
}
