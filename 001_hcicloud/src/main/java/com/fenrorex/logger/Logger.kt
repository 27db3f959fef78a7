package com.fenrorex.logger

import android.util.Log

/**
 * The app's log: every line goes out under one tag.
 */
object Logger {
    private const val TAG = "fenrorex"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
