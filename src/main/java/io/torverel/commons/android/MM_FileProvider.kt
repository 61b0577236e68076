package io.torverel.commons.android

import android.content.Context
import androidx.core.content.FileProvider

/**
 * The app's own FileProvider, under an authority of its own so it can't clash with a library's.
 */
class MM_FileProvider : FileProvider() {

    companion object {
        /**
         * Must match the provider's declared authority: a package p gives p.mm_fileprovider.
         */
        @JvmStatic
        fun getAuthority(context: Context): String = context.packageName + ".mm_fileprovider"
    }
}
