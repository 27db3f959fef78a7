package com.fenrorex.hcicloud

import android.content.Context

import java.io.File
import java.io.IOException

object HCIHelper {
    /**
     * Copies the app's asset files (the top level of assets/) into dir, making dir. A file already
     * there is kept; a folder in assets/ is skipped.
     */
    fun copyAssetsFiles(context: Context, dir: String) {
        val target = File(dir)
        target.mkdirs()
        val assets = context.assets
        for (name in assets.list("") ?: return) {
            val file = File(target, name)
            if (file.exists()) continue
            try {
                assets.open(name).use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                // a folder: it can't be opened as a file
            }
        }
    }
}
