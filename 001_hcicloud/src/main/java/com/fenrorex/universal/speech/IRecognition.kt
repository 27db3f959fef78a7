package com.fenrorex.universal.speech

/**
 * A speech-recognition provider. Mode 1 recognises in real time (a result per utterance), mode 0
 * gives all the text once recognition stops.
 */
interface IRecognition {
    fun callback(callback: IRecognitionCallback): IRecognition

    fun startRecognition(config: RecognizeConfig)

    fun updateConfig(config: RecognizeConfig): IRecognition

    fun writeAudio(audio: ByteArray?)

    fun stopRecognition()

    fun destroy()

    /**
     * The mode of the last config given.
     */
    fun getRecognitionMode(): Int

    fun isRecognition(): Boolean
}
