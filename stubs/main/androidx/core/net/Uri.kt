// Small replacement for androidx.core's Uri extensions (not served).
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
