package io.torverel.commons.android

import android.app.PendingIntent
import android.os.Build

/**
 * Android 12 and later reject a PendingIntent that states neither FLAG_IMMUTABLE nor FLAG_MUTABLE.
 */
object MM_PendingIntentHelper {

    /**
     * Adds FLAG_IMMUTABLE where the platform has it (Android 6.0 on).
     */
    @JvmStatic
    fun appendMutabilityFlag(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags or PendingIntent.FLAG_IMMUTABLE else flags
}
