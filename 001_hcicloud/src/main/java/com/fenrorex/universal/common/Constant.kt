package com.fenrorex.universal.common

import android.os.Environment

object Constant {
    /**
     * The app's own folder on external storage, where it may write.
     */
    val ROOT_PATH: String = Environment.getExternalStorageDirectory().absolutePath + "/fenrorex"
}
