/*
 * Builds and sends a support e-mail by handing an Intent to a chooser. contactSupport runs the
 * work on a background executor. It decides whether the request is priority support, picks the
 * recipient and subject, and builds a metadata text block. It writes that text to a file and
 * collects the log file and any caller URIs as attachments. Finally it posts back to the main
 * looper to start the chooser. The private helpers build the message text, the metadata file and
 * the screen-size string, and the two data classes carry the caller's app and bundle state.
 */
package io.torverel.commons.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.safedk.android.utils.Logger
import io.torverel.commons.android.logs.LogPreferences
import io.torverel.commons.android.logs.LogsHandler
import io.torverel.commons.android.logs.MM_LogsHelper
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.Executors

object MM_SupportHelper {

    /**
     * Used as the recipient only when the bundle user is logged in with an active subscription,
     * unless a non-blank override replaces it.
     */
    private const val PRIORITY_SUPPORT_EMAIL_APP_BUNDLES = "prioritysupport@helpdesk.example"

    /**
     * Opens an e-mail chooser prefilled with the support subject, app metadata
     * and the metadata, log and extra file attachments.
     */
    @JvmStatic
    @JvmOverloads
    fun contactSupport(
        context: Context,
        email: String,
        metadata: MM_SupportMetadata, // Object storing App properties, Maple Media ID, and list of IAP & Subscriptions
        appBundlesMetadata: MM_SupportAppBundlesMetadata? = null,
        forcePrioritySupport: Boolean = false, // Forces the Priority Support flow
        overridePrioritySupportEmail: String? = null, // Overrides the default Priority Support email address
        additionalMetadata: String? = null,
        attachmentFilesList: List<Uri>? = null,
        openingMessage: String? = "Reason for contacting support:",
        attachCrashLogs: Boolean = true
    ) {

        // Each call runs on a single-thread executor of its own, shut down once its work is done.
        // File writing, log saving and package lookup run off the calling thread.
        val executor = Executors.newSingleThreadExecutor()
        // The lambda captures context, so the caller's Context stays referenced until the
        // background task finishes.
        executor.execute {

            // Usually if Priority Support is triggered, it means that the default email address will be changed
            val isPrioritySupport = (
                    appBundlesMetadata?.isLoggedIn == true &&
                    appBundlesMetadata.hasActiveSubscription
            ) || forcePrioritySupport

            // Priority Support email address should only be used when isPrioritySupport is true
            val finalPrioritySupportEmail = overridePrioritySupportEmail
                ?.ifBlank { null }
                ?: if (
                    appBundlesMetadata?.isLoggedIn == true &&
                    appBundlesMetadata.hasActiveSubscription
                ) {
                    // Example: isLoggedIn=true and hasActiveSubscription=false with
                    // forcePrioritySupport=true gives priority support but no priority address
                    // here, so the recipient falls back to email.
                    PRIORITY_SUPPORT_EMAIL_APP_BUNDLES
                } else {
                    null
                }

            // A blank override already became null above, so a priority flow without a usable
            // address still sends to the plain email argument.
            val emailRecipient = if (
                isPrioritySupport &&
                !finalPrioritySupportEmail.isNullOrBlank()
            ) {
                finalPrioritySupportEmail
            } else {
                email
            }

            // Generate Subject based on Priority Support flag
            val subject = if (isPrioritySupport) {
                "${metadata.appName} Priority Support Android"
            } else {
                "${metadata.appName} Support Android"
            }

            // The same metadata string goes both into the body and into the attachment file, so
            // the two stay in step.
            val supportMessageMetadata: String = getSupportMessageMetadata(
                context,
                metadata,
                appBundlesMetadata,
                isPrioritySupport
            )

            // Example: a null openingMessage yields four newlines followed by the metadata block.
            val message = getSupportMessage(openingMessage, supportMessageMetadata)

            // Logs and other file attachments:
            val attachmentsToSend = ArrayList<Uri>()

            // Metadata file
            getSupportMetadataFile(
                context,
                supportMessageMetadata,
                metadata.torveRelId,
                additionalMetadata
            )?.let { supportMetadataFile ->
                val supportMetadataUri = FileProvider.getUriForFile(
                    context,
                    MM_FileProvider.getAuthority(context),
                    supportMetadataFile
                )
                // getUriForFile needs the file under a path that the provider authority is
                // configured to share. Otherwise it throws inside the executor and no chooser is
                // shown.
                attachmentsToSend.add(supportMetadataUri)
            }

            // Crash Logs
            if (attachCrashLogs) {
                // Logs are attached only when both the caller flag and the stored preference allow
                // it.
                if (LogPreferences.isLogsEnabled(context)) {
                    // saveLogs runs before the existence check, so the check sees whatever it has
                    // just written.
                    MM_LogsHelper.saveLogs(context)
                    LogsHandler.getInstance(context).publicLogsFile.let { logFile ->
                        if (logFile.exists()) {
                            val logsUri = FileProvider.getUriForFile(
                                context,
                                MM_FileProvider.getAuthority(context),
                                logFile
                            )
                            attachmentsToSend.add(logsUri)
                        }
                    }
                }
            }

            // Other files
            if (attachmentFilesList?.isNotEmpty() == true) {
                // Caller URIs are added as given. The read-permission flag below covers them as
                // well as the provider URIs.
                attachmentsToSend.addAll(attachmentFilesList)
            }

            // With no attachments, SENDTO with a mailto URI limits the targets to e-mail apps.
            val mainIntent = Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(emailRecipient))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message)

            if (attachmentsToSend.isNotEmpty()) {
                mainIntent.apply {
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentsToSend)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // SENDTO cannot carry streams, so with attachments the action becomes
                    // SEND_MULTIPLE and the mailto data is cleared.
                    action = Intent.ACTION_SEND_MULTIPLE
                    data = null
                    // The selector keeps resolution limited to apps that handle a mailto SENDTO,
                    // while the SEND_MULTIPLE intent carries the attachments.
                    selector = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
                }
            }

            // Starting an activity is UI work, so it is posted to the main thread rather than run
            // on the executor thread.
            Handler(Looper.getMainLooper()).post {
                val intent = Intent.createChooser(mainIntent, null)
                if (context !is Activity) {
                    // Context isn't from an Activity, so use the FLAG_ACTIVITY_NEW_TASK flag
                    // to avoid AndroidRuntimeException
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivityWithLog(context, intent)
            }
        }
        // shutdown lets the already submitted task finish and only stops new submissions, so the
        // thread ends after the e-mail is dispatched.
        executor.shutdown()
    }

    /**
     * Body text is the opening line and the metadata block, separated by blank lines so the user
     * can type in between.
     */
    private fun getSupportMessage(
        openingMessage: String?,
        supportMetadata: String
    ) = (openingMessage ?: "") +
            "\n\n\n\n" +
            supportMetadata

    private fun getSupportMessageMetadata(
        context: Context,
        metadata: MM_SupportMetadata,
        appBundlesMetadata: MM_SupportAppBundlesMetadata?,
        isPrioritySupport: Boolean
    ): String {
        // If the package lookup fails, packageInfo is null and the version line is written as the
        // text null.
        val packageInfo: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        // Example: listOf("b", "a") becomes "a, b". Both an empty list and null become "No".
        val iapStr = metadata.inAppPurchases
            ?.run {
                sorted().joinToString(", ")
                    .ifEmpty { "No" }
            }
            ?: "No"

        val subsStr = metadata.activeSubscriptions
            ?.run {
                sorted().joinToString(", ")
                    .ifEmpty { "No" }
            }
            ?: "No"

        return StringBuilder()
            .append("App ID: ").append(context.packageName)
            .append("\nPlatform: Android ").append(Build.VERSION.RELEASE).append(", API ").append(Build.VERSION.SDK_INT)
            .append("\nDevice: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            .append("\nApp version: ").append(packageInfo?.versionName)
            .append("\nIAP: ").append(iapStr)
            .append("\nSubscriptions: ").append(subsStr)
            .apply {
                // The bundle lines appear only when bundle metadata was passed, whether or not the
                // user is logged in.
                appBundlesMetadata?.let {
                    append("\n\nAppBundles Logged in: ").append(it.isLoggedIn)
                    append("\nAppBundles Active Subscription: ").append(it.hasActiveSubscription)
                }

                // Only a true value is ever written, so the line is omitted rather than printed as
                // false.
                if (isPrioritySupport) {
                    append("\n\nPriority Support: ").append(isPrioritySupport)
                }
            }
            .toString()
    }

    /**
     * Adds display size, an optional id and optional extra text to the message metadata, then
     * writes it to a file. Returns null if writing fails, and the e-mail then goes out without
     * this attachment.
     */
    private fun getSupportMetadataFile(
        context: Context,
        metadata: String,
        torveRelId: String?,
        additionalMetadata: String? = null
    ): File? {
        val finalMetaData = StringBuilder(metadata)
            .apply {
                append("\n\nDisplay: ").append(getScreenResolution(context))
                if (!torveRelId.isNullOrEmpty()) {
                    append("\nMaple Media ID: ").append(torveRelId)
                }
                if (!additionalMetadata.isNullOrEmpty()) {
                    append("\n").append(additionalMetadata)
                }
            }
            .toString()

        return try {
            // The file name is fixed and FileWriter truncates by default, so each call overwrites
            // the previous file.
            val file = File(context.filesDir, "Metadata.txt")
            val fOut = FileWriter(file)
            fOut.append(finalMetaData)
            fOut.flush()
            fOut.close()
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * getRealSize reports the full display, including system bars, formatted as width x height,
     * for example 1080x2400.
     */
    private fun getScreenResolution(context: Context): String {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return "${size.x}x${size.y}"
    }

    /**
     * Logs a fixed marker line and then starts the activity. A null intent is logged but not
     * started.
     */
    @JvmStatic
    fun startActivityWithLog(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }

    /**
     * Values shown in the message. The purchase and subscription lists may be null or empty, and
     * both then print as No.
     */
    data class MM_SupportMetadata(
        val appName: String,
        val inAppPurchases: List<String>?,
        val activeSubscriptions: List<String>?,
        val torveRelId: String?
    )

    /**
     * Both flags must be true to trigger priority support and the default priority address.
     */
    data class MM_SupportAppBundlesMetadata(
        val isLoggedIn: Boolean,
        val hasActiveSubscription: Boolean
    )
}
