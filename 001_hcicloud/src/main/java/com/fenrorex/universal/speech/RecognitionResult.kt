package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

/**
 * Text recognised. isStream: one piece of a realtime recognition; isFinal: all the text of a
 * recognition that has stopped.
 */
class RecognitionResult(val language: Language, val text: String, val sessionId: Int, val isStream: Boolean, val isFinal: Boolean)
