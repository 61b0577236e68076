package io.torverel.commons.android.logs

import android.content.Context
import java.io.File

class LogsHandler private constructor(context: Context) {

    /**
     * The file the saved logs are written to and attached from.
     */
    val publicLogsFile = File(context.filesDir, "logs.txt")

    companion object {
        // Each call builds a new handler, but publicLogsFile is always logs.txt in filesDir.
        @JvmStatic
        fun getInstance(context: Context) = LogsHandler(context)
    }
}
