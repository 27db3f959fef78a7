package com.fenrorex.universal.speech

interface IRecognitionCallback {
    fun onBeginSpeech(sessionId: Int)

    fun onEndSpeech(sessionId: Int)

    /**
     * The volume of the audio written, 0 to 10.
     */
    fun onVolume(sessionId: Int, volume: Int)

    fun onResult(result: RecognitionResult)

    fun onError(sessionId: Int, code: Int)

    fun onFinished(sessionId: Int)
}
