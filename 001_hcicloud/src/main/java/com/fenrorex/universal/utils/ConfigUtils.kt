package com.fenrorex.universal.utils

import android.content.Context

/**
 * What a recognition provider calls a language: for the engine of provider 7, its capability key.
 */
class RecognizeISO(val language: String)

object ConfigUtils {
    /**
     * Provider id to language id to the provider's name for it.
     */
    private val recognizeTable = mapOf(
        7 to mapOf("zh" to "asr.cloud.freetalk")
    )

    /**
     * Null when the provider has no name for the language.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getRecognizeISO(context: Context, provider: Int, languageId: String): RecognizeISO? {
        return recognizeTable[provider]?.get(languageId)?.let { RecognizeISO(it) }
    }
}
