package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/**
 * recognizeMode: 1 realtime, 0 short. sessionId tags the callbacks of this recognition.
 */
data class RecognizeConfig(val language: Language, val recognizeMode: Int, val sessionId: Int)
