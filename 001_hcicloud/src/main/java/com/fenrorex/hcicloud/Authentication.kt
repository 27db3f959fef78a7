/*
 * Starts the HCI cloud SDK and makes sure it holds a valid authorization, keeping the outcome in a
 * flag. start stores a weak context reference and runs initHcicloud, and checkAndGetAuth re-runs
 * that only while the flag is false. initHcicloud clears HCI cache files when a preference asks
 * for it, builds InitParam from the cache directory and HCIConstant, and calls hciInit and then
 * checkAndUpdateAuth. It releases the SDK if authorization fails. start must run first; until then
 * every init attempt logs and returns false.
 */
package com.fenrorex.hcicloud

import android.content.Context
import android.os.Environment

import com.fenrorex.logger.Logger
import com.fenrorex.universal.prefs.Preferences
import com.velvalia.hcicloudsdk.api.HciCloudSys
import com.velvalia.hcicloudsdk.common.AuthExpireTime
import com.velvalia.hcicloudsdk.common.InitParam

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Authentication {

    /**
     * Weak, so this object does not keep the context alive; once it is collected, every init
     * attempt fails.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * Once true, this is never reset here, so init is not repeated.
     */
    private var isVerify = false
    fun start(context: Context) {
        contextRef = WeakReference(context)
        isVerify = initHcicloud()
    }

    fun checkAndGetAuth():Boolean{
        // While false, each call repeats the whole init, including hciInit.
        if (!isVerify) isVerify = initHcicloud()
        return isVerify
    }

    private fun resetKey(context: Context) {
        //clear the cached HCI auth files only once
        val resetKey = Preferences.getValue(context, "reset_hcicloud_key", true) as Boolean? ?: true
        if (resetKey) {
            val delDir = File(context.cacheDir.absolutePath)
            val fileList = delDir.listFiles()
            val len = fileList?.size ?: 0
            if (len > 0) {
                for (fileItem in fileList!!) {
                    try {
                        // The prefix match ignores case, so a file named "hciAuth.dat" is deleted
                        // too.
                        if (fileItem.exists() && fileItem.name.startsWith("HCI", true)) fileItem.delete()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Stored even if some deletions threw, so the clearing does not run again.
            Preferences.setValue(context, "reset_hcicloud_key", false)
        }
    }

    private fun initHcicloud(): Boolean {
        val context = contextRef?.get()
        var isSuccess = false
        if (null != context) {
            resetKey(context)
            val params = getInitParams()
            if (null != params) {
                val config = params.stringConfig
                var initResult = HciCloudSys.hciInit(config, context)
                when (initResult) {
                    // Both result codes go on to the authorization check; any other code is only
                    // logged.
                    0, 101 -> {
                        initResult = checkAndUpdateAuth()
                        when (initResult) {
                            0 -> {
                                isSuccess = true
                                Logger.i("hcicloud init success")
                            }
                            else -> {
                                // Releases the SDK after a failed authorization, so the next
                                // attempt starts from hciInit again.
                                HciCloudSys.hciRelease()
                                Logger.w("hcicloud check and update auth error: ${HciCloudSys.hciGetErrorInfo(initResult)}")
                            }
                        }
                    }
                    else -> {
                        Logger.w("hcicloud init error: ${HciCloudSys.hciGetErrorInfo(initResult)}")
                    }
                }
            }

        } else {
            Logger.w("hcicloud authentication context is null")
        }
        return isSuccess
    }

    private fun getInitParams(): InitParam? {
        val context = contextRef?.get()
        var initParam: InitParam? = null
        if (null != context) {
            val sdcardState = Environment.getExternalStorageState()
            val authDirPath = context.cacheDir.absolutePath
            initParam = InitParam()
            // Auth files live in the cache directory, the same one resetKey clears.
            initParam.addParam("authPath", authDirPath)
            initParam.addParam("cloudUrl", HCIConstant.CLOUD_URL)
            initParam.addParam("developerKey", HCIConstant.DEVELOP_KEY)
            initParam.addParam("appKey", HCIConstant.APP_KEY)
            initParam.addParam("udidType", "serial")
            // The log level and path are added only when external storage is mounted.
            when (sdcardState) {
                Environment.MEDIA_MOUNTED -> {
                    val sdcardPath = HCIConstant.ROOT_PATH + "/logger"
                    val sdcardDir = File(sdcardPath)
                    if (!sdcardDir.exists()) {
                        sdcardDir.mkdirs()
                    }
                    initParam.addParam("logLevel", "5")
                    initParam.addParam("logFilePath", sdcardPath)
                }
            }
        } else {
            Logger.w("hcicloud authentication context is null")
        }
        return initParam
    }

    private fun checkAndUpdateAuth(): Int {
        val expireTime = AuthExpireTime()
        //检查授权结束时间
        var ret = HciCloudSys.hciGetAuthExpireTime(expireTime)
        when (ret) {
            0 -> {
                // expireTime is in seconds, so it is scaled to milliseconds; 86400 becomes
                // 86,400,000.
                val now = Date(expireTime.expireTime * 1000)
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.CANADA)
                val date = format.format(now)
                Logger.i("auth expire time : $date")
                //检查结束时间是否大于当前时间
                if (expireTime.expireTime * 1000 > System.currentTimeMillis()) {
                    Logger.i("hcicloud check auth success")
                    return ret
                }
            }
        }
        //授权已经过期或无法获取，需要联网更新授权
        ret = HciCloudSys.hciCheckAuth()
        when (ret) {
            0 -> {
                Logger.i("hcicloud check auth success")
            }
            else -> Logger.e("hcicloud check auth failure : $ret")
        }
        return ret
    }
}
