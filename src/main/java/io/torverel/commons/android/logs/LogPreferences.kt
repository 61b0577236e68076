package io.torverel.commons.android.logs

import android.content.Context

object LogPreferences {

    /**
     * Renaming the file or the key loses a stored switch, which turns logs back on.
     */
    private const val PREFERENCES = "mm_logs"
    private const val LOGS_ENABLED = "logs_enabled"

    /**
     * Logs are kept unless the stored switch was turned off.
     */
    @JvmStatic
    fun isLogsEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(LOGS_ENABLED, true)
}
