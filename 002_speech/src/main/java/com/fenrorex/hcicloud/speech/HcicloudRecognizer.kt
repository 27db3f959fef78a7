/*
 * Adapts a cloud speech recognition SDK to the IRecognition interface, running each public call as
 * a task on the recognition executor. A start looks up a capability key for the configured
 * language, checks authorization, initialises the ASR engine and opens a realtime session. The
 * session, its config and its result object stay in fields for later audio writes and for the
 * stop. Mode 1 passes each result to the callback as soon as it is read. Mode 0 collects text in
 * resultBuf and delivers it once, together with onFinished, when the session stops;
 * stopRealtimeASR closes the session and releases the engine, so each start initialises it again.
 */
package com.fenrorex.hcicloud.speech

import android.content.Context
import android.text.TextUtils

import com.fenrorex.hcicloud.Authentication
import com.fenrorex.hcicloud.HCIConstant
import com.fenrorex.hcicloud.HCIHelper
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import com.velvalia.hcicloudsdk.api.HciCloudSys
import com.velvalia.hcicloudsdk.api.asr.HciCloudAsr
import com.velvalia.hcicloudsdk.common.Session
import com.velvalia.hcicloudsdk.common.asr.AsrConfig
import com.velvalia.hcicloudsdk.common.asr.AsrInitParam
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult

import java.util.concurrent.ThreadPoolExecutor

/**
 * Keeps at most one SDK session in its fields; those fields are read and written from executor
 * tasks with no locking.
 */
class HcicloudRecognizer constructor(private val context: Context) : IRecognition {

    /**
     * Null until the first start or update, so getRecognitionMode reports -1 then; the !! on its
     * language throws if a start runs without one.
     */
    private var rConfig: RecognizeConfig? = null
    private var callback: IRecognitionCallback? = null

    /**
     * Created by startRealtimeASR and reused by every audio write and by the final read in
     * stopRealtimeASR.
     */
    private var asrSession: Session? = null
    private var asrConfig: AsrConfig? = null
    /**
     * A single result object that each recog call fills again, so only the latest read is
     * available to handleResult.
     */
    private var asrResult: AsrRecogResult? = null

    /**
     * Used only in mode 0: a fresh builder after a successful start, set to null on stop, so
     * appends made after the stop are dropped by the ?. call.
     */
    private var resultBuf: StringBuilder? = null

    private var isRecognizing = false
    private var isShortRecognizing = false
    /**
     * True only after the SDK session has started and cleared at the very beginning of
     * stopRealtimeASR, so audio never reaches a session that is missing or closing.
     */
    private var isWriteable = false

    init {
        // Runs once per instance at construction; isAuthOk later only checks the result through
        // checkAndGetAuth.
        Authentication.start(context)
    }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    override fun destroy() {
        stopRecognition()
    }

    override fun getRecognitionMode() = rConfig?.recognizeMode ?: -1

    override fun isRecognition() = isRecognizing

    /**
     * Returns at once; failures come back later through callback.onError on the executor thread.
     */
    override fun startRecognition(config: RecognizeConfig) {
        getThread().execute {
            recognize(config)
        }
    }

    private fun recognize(config: RecognizeConfig) {
        rConfig = config
        // A new start first ends the running session with no final read. Its audio writes and
        // other tasks were posted earlier, so they have already run.
        if (isRecognizing) {
            stopRealtimeASR(0, 0)
        }
        isRecognizing = true

        // mode 1: realtime, mode 0: short
        when(rConfig?.recognizeMode){
            1->{
                val error = startRealtimeASR()
                // A failed realtime start clears isRecognizing, reports the code (5012, 5001 or an
                // SDK code) and releases the engine directly, as no session was opened.
                isRecognizing = error == 0
                if (error != 0) {
                    callback?.onError(config.sessionId, error)
                    HciCloudAsr.hciAsrRelease()
                }
            }
            0->{
                isRecognizing = true
                val error = startRealtimeASR()
                when(error){
                    0-> {
                        isShortRecognizing = true
                        resultBuf = StringBuilder()
                    }
                    else -> {
                        isShortRecognizing = false
                        isRecognizing = false
                        // In mode 0 every start failure is reported as 5001; passing 5001 to
                        // stopRealtimeASR skips the final read but still sends onFinished and
                        // releases the engine.
                        callback?.onError(config.sessionId, 5001)
                        stopRealtimeASR(5001, config.sessionId)
                    }
                }
            }
        }
    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        getThread().execute {
            // Stores a copy, then restarts only a running realtime session; startRecognition posts
            // another task whose recognize call ends the current session and replaces rConfig with
            // the passed config.
            rConfig = config.copy()
            if (isRecognizing && config.recognizeMode == 1) {
                startRecognition(config)
            }
        }
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
        getThread().execute {
            // Chunks that arrive before the session is writable, or after a stop, are dropped, not
            // queued; null chunks are ignored.
            if (isRecognizing && isWriteable) {
                when (rConfig?.recognizeMode) {
                    1 -> {
                        audio?.let { writeRealtimeAudio(it) }
                    }
                    0 -> {
                        audio?.let { writeRealtimeAudio(it) }
                    }
                }
            }
        }
    }

    override fun stopRecognition() {
        getThread().execute {
            Logger.i("provider 7, stop recognizer")
            if (isRecognizing) {
                isRecognizing = false
                // Audio written after the stop is dropped, as isRecognizing is false. Realtime
                // mode stops with 0, so no final result is read; short mode uses 214 to read it
                // and send the buffered text.
                when (rConfig?.recognizeMode) {
                    1 -> {
                        stopRealtimeASR(0, 0)
                    }
                    0 -> {
                        isShortRecognizing = false
                        stopRealtimeASR(214, rConfig?.sessionId ?: 0)
                    }
                }
            }
        }
    }

    private fun isAuthOk(): Boolean {
        return  Authentication.checkAndGetAuth()
    }

    private fun recognition(sessionId: Int, audio: ByteArray?) {
        val language = rConfig?.language!!
        var capkey = getLanguageISO(language)
        var error: Int
        if (TextUtils.isEmpty(capkey)) {
            error = 5012
        } else if (!isAuthOk()) {
            error = 5001
        } else {
            val asrInitParam = AsrInitParam()
            val dataFilePath = HCIConstant.ROOT_PATH + "/data"
            HCIHelper.copyAssetsFiles(context, dataFilePath)
            asrInitParam.addParam("initCapKeys", capkey)
            asrInitParam.addParam("dataPath", dataFilePath)

            error = HciCloudAsr.hciAsrInit(asrInitParam.stringConfig)
            if (0 != error) {
                Logger.w("hcicloud recognizer init error:${HciCloudSys.hciGetErrorInfo(error)}")
            } else {
                callback?.onBeginSpeech(sessionId)
                val config = AsrConfig()
                config.addParam("capKey", capkey)
                config.addParam("realtime", "no")
                config.addParam("encode", "speex")

                //start recognizer
                val session = Session()
                error = HciCloudAsr.hciAsrSessionStart(config.stringConfig, session)
                if (0 != error) {
                    Logger.w("hcicloud recognizer start error:${HciCloudSys.hciGetErrorInfo(error)}")
                } else {
                    val result = AsrRecogResult()
                    error = HciCloudAsr.hciAsrRecog(session, audio, null, null, result)
                    callback?.onEndSpeech(sessionId)
                    if (0 == error) {
                        val text = getAsrResult(result)
                        if (!TextUtils.isEmpty(text)) {
                            callback?.onResult(RecognitionResult(language, text!!, sessionId, false, true))
                        }
                    } else {
                        Logger.w("hcicloud recognizer error:${HciCloudSys.hciGetErrorInfo(error)}")
                    }
                }
                //stop recognizer
                HciCloudAsr.hciAsrSessionStop(session)
            }
        }

        if (error != 0) {
            callback?.onError(sessionId,error)
        }
        callback?.onFinished(sessionId)
        HciCloudAsr.hciAsrRelease()
    }

    /**
     * Returns 0 on success, 5012 when no capability key exists for the language, 5001 when the
     * authorization check fails, and otherwise the SDK's init or session-start code.
     */
    private fun startRealtimeASR(): Int {
        var capkey = getLanguageISO(rConfig?.language!!)
        var error: Int
        if (TextUtils.isEmpty(capkey)) {
            error = 5012
        }else if(!isAuthOk()) {
            error = 5001
        } else {
            val asrInitParam = AsrInitParam()
            val dataFilePath = HCIConstant.ROOT_PATH + "/data"
            // Asset files are copied into the data path on every start, before the engine is
            // initialised from that path.
            HCIHelper.copyAssetsFiles(context, dataFilePath)
            asrInitParam.addParam("initCapKeys", capkey)
            asrInitParam.addParam("dataPath", dataFilePath)
            error = HciCloudAsr.hciAsrInit(asrInitParam.stringConfig)
            if (0 != error) {
                Logger.e("hcicloud recognizer init error:${HciCloudSys.hciGetErrorInfo(error)}")
            } else {
                // onBeginSpeech fires once init succeeds, even if the session start that follows
                // fails.
                callback?.onBeginSpeech(rConfig?.sessionId ?: 0)
                asrConfig = AsrConfig()
                asrConfig?.addParam("capKey", capkey)
                asrConfig?.addParam("realtime", "yes")
                asrConfig?.addParam("encode", "speex")

                //start recognizer
                asrSession = Session()
                error =
                    HciCloudAsr.hciAsrSessionStart(asrConfig?.stringConfig, asrSession)
                if (0 != error) {
                    Logger.e("hcicloud recognizer start error:${HciCloudSys.hciGetErrorInfo(error)}")
                } else {
                    asrResult = AsrRecogResult()
                    isWriteable = true
                }
            }
        }
        return error
    }

    /**
     * Only codes 211 and 214 lead to a final read, done by calling recog with null audio; other
     * codes such as 0 or 5001 close the session without reading.
     */
    private fun stopRealtimeASR(error: Int, sessionId: Int) {
        callback?.onEndSpeech(sessionId)
        isWriteable = false
        when (error) {
            211, 214 -> {
                val ret = HciCloudAsr.hciAsrRecog(asrSession, null, asrConfig?.stringConfig, null, asrResult)
                when (ret) {
                    0 -> {
                        handleResult(sessionId)
                    }
                    else -> {
                        Logger.e("hcicloud stop recognizer error:${HciCloudSys.hciGetErrorInfo(ret)}")
                    }
                }
            }
        }
        Logger.i("stop realtime asr")
        // For mode 0, if the session produced "ab" during writing and "cd" on the final read, the
        // caller gets one result "abcd" followed by onFinished; empty text sends only onFinished.
        when (rConfig?.recognizeMode) {
            0 -> {
                val text = resultBuf?.toString()
                if (!TextUtils.isEmpty(text)) {
                    callback?.onResult(RecognitionResult(rConfig?.language!!, text!!, sessionId, false, true))
                } else {
                    Logger.i("realtime asr result is null")
                }
                resultBuf = null
                callback?.onFinished(sessionId)
            }
            else -> {
                Logger.i("realtime result in stream ")
            }
        }
        // Runs for every mode and error code; the stale session object stays in its field until
        // the next start replaces it.
        asrSession?.let { HciCloudAsr.hciAsrSessionStop(it) }
        HciCloudAsr.hciAsrRelease()
    }

    /**
     * Volume is measured and reported for every chunk, even when writing is then skipped; it
     * returns -1 when not writable, and an exception leaves the last code in place.
     */
    private fun writeRealtimeAudio(audio: ByteArray):Int{
        var err = -1
        try {
            var volume = Utils.volumeMeasure(audio)
            callback?.onVolume(rConfig?.sessionId ?: 0, volume)
            if(!isWriteable){
                return err
            }
            err = HciCloudAsr.hciAsrRecog(asrSession, audio, null, null, asrResult)
            when(err){
                // These codes leave the session running with no result read.
                211,216->{
                    //do nothing
                }
                214->{
                    // A 214 reply triggers an immediate final read with null audio; its text goes
                    // to handleResult with session id 0, not rConfig's id.
                    err = HciCloudAsr.hciAsrRecog(asrSession, null, null, null, asrResult)
                    when(err){
                        0->{
                            handleResult(0)
                        }
                        else->{
                            Logger.e("hcicloud end recognizer error:${HciCloudSys.hciGetErrorInfo(err)}")
                        }
                    }
                }
                else -> {
                    Logger.e("hcicloud recognizer error : ${HciCloudSys.hciGetErrorInfo(err)}")
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        return err
    }

    /**
     * Empty text is dropped; mode 0 appends to resultBuf for delivery at stop, mode 1 sends a
     * result flagged true, false, unlike the false, true flags of the buffered mode 0 result.
     */
    private fun handleResult(sessionId: Int) {
        asrResult?.let {
            var text = getAsrResult(it)
            Logger.i("asr result : $text")
            if (!TextUtils.isEmpty(text)) {

                when (rConfig?.recognizeMode) {
                    0 -> {
                        resultBuf?.append(text)
                    }
                    1 -> {
                        callback?.onResult(RecognitionResult(rConfig?.language!!, text!!, sessionId, true, false))
                    }
                }
            }
        }
    }

    /**
     * Joins the text of every item in order, for example items "ab" and "cd" give "abcd"; an empty
     * item list gives an empty string, not null, so callers' isEmpty checks catch it.
     */
    private fun getAsrResult(recogResult: AsrRecogResult): String? {
        val resultBuilder = StringBuilder()
        val resultList = recogResult.recogItemList
        if (resultList.size < 1) {
            Logger.w("hcicloud recognize result is null")
        } else {
            for (i in 0 until resultList.size) {
                val item = resultList[i]
                val result = item.recogResult
                resultBuilder.append(result)
                Logger.i("hcicloud result index : $i, result : $resultBuilder")
            }
        }
        return resultBuilder.toString()
    }

    /**
     * Fetched from ExecutorManager on each call; every public method posts its work here, and
     * shared fields are touched only from these tasks.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().getRecognitionThread()
    }

    private fun getLanguageISO(language: Language): String? {
        // Looks up the entry for provider id 7 and the language's id; a missing entry or language
        // gives null, which start turns into error 5012.
        val result = ConfigUtils.getRecognizeISO(context, 7, language.id)
        return result?.language
    }

}
