package io.torverel.commons.android.logs

import android.content.Context
import android.os.Process
import android.util.Log

object MM_LogsHelper {

    /**
     * Writes this process's log output, as "logcat -d" gives it, into the public logs file. Where
     * logcat can't run, no file is written.
     */
    @JvmStatic
    fun saveLogs(context: Context) {
        val file = LogsHandler.getInstance(context).publicLogsFile
        try {
            // -d dumps the buffer and exits rather than following it; --pid keeps only this
            // process's lines.
            val logcat = ProcessBuilder("logcat", "-d", "--pid=" + Process.myPid()).start()
            // Read to the end before waitFor, so logcat can't stall on a full pipe.
            val logs = logcat.inputStream.use { it.readBytes() }
            logcat.waitFor()
            // Replaces whatever an earlier save left in the file.
            file.writeBytes(logs)
        } catch (e: Exception) {
            Log.e("MM_LogsHelper", "Logs not saved", e)
        }
    }
}
