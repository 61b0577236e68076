/*
 * Turns a push message's JSON payload into a status-bar notification, then routes its deeplink
 * when the user taps it. The parser reads an "info" field whose value is itself a JSON string. The
 * show path first checks notification permission and registers the channel. It then copies
 * click_action and deeplink onto the caller's intent as extras, wraps that intent in a
 * PendingIntent and posts the notification. When the launched activity passes its intent to the
 * deeplink handler, the "deeplink" extra becomes an ACTION_VIEW intent, and the extra is removed
 * so it is acted on once.
 */
package io.torverel.commons.android

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.json.JSONObject

object MM_IvoryNotificationsHelper {

    data class MM_IvoryNotificationData(
        val title: String?,
        val body: String?,
        val clickAction: String?,
        val deeplink: String?
    )

    @JvmStatic
    fun parseIvoryNotificationData(messageDataJson: String?): MM_IvoryNotificationData? {
        /**
         * A null or blank payload returns null before any JSON parsing.
         */
        if (messageDataJson.isNullOrBlank()) return null
        var notificationData: MM_IvoryNotificationData? = null

        try {
            val messageData = JSONObject(messageDataJson)
            // The value under "info" is a string that is parsed a second time, as in
            // {"info":"{\"notification\":{\"title\":\"Hi\"}}"}.
            val info = messageData.getString("info")

            val infoObject = JSONObject(info)
            // "notification" is required: if it is missing, the outer catch leaves the result
            // null, while a missing "data" only nulls the deeplink.
            val notification = infoObject.getJSONObject("notification")

            val data = try {
                infoObject.getJSONObject("data")
            } catch (e: Exception){
                null
            }

            // Each field falls back to null on its own, so a notification holding only a title
            // yields title "Hi" with body, clickAction and deeplink null.
            val title = try {
                notification.getString("title")
            }catch (e: Exception){
                null
            }

            val body = try {
                notification.getString("body")
            }catch (e: Exception){
                null
            }

            val clickAction = try {
                notification.getString("click_action")
            }catch (e: Exception){
                null
            }

            // The deeplink is looked up only when a "data" object exists.
            val deeplink = data?.let {
                try {
                    it.getString("deeplink")
                }catch (e: Exception){
                    null
                }
            }

            notificationData = MM_IvoryNotificationData(
                title = title,
                body = body,
                clickAction = clickAction,
                deeplink = deeplink
            )

        } catch (e: Exception) {
            // malformed payload: no notification data
        }

        return notificationData
    }

    @JvmStatic
    @JvmOverloads
    fun showIvoryNotificationMessage(
        context: Context,
        messageDataJson: String?,
        @DrawableRes notificationSmallIconRes: Int,
        @ColorInt notificationColor: Int,
        notificationClickIntent: Intent,
        notificationId: Int = 1,
    ) {
        // A payload that does not parse shows nothing and raises no error.
        val notificationData =
            parseIvoryNotificationData(messageDataJson) ?: return
        showIvoryNotificationMessage(
            context,
            notificationData,
            notificationSmallIconRes,
            notificationColor,
            notificationClickIntent,
            notificationId)
    }

    @JvmStatic
    @JvmOverloads
    fun showIvoryNotificationMessage(
        context: Context,
        notificationData: MM_IvoryNotificationData,
        @DrawableRes notificationSmallIconRes: Int,
        @ColorInt notificationColor: Int,
        notificationClickIntent: Intent,
        notificationId: Int = 1,
    ) {
        // On Android 13 and later, a missing POST_NOTIFICATIONS grant or notifications turned off
        // for the app ends the call before the intent is modified. Earlier versions skip this
        // check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                    || !NotificationManagerCompat.from(context).areNotificationsEnabled()
                    )
        ) return

        // On Android O and later the channel has to exist before notify posts to it.
        createNotificationChannel(context)

        // The caller's Intent object is modified in place, so these flags and extras stay on it
        // after the call.
        notificationClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if(!notificationData.clickAction.isNullOrBlank()) {
            notificationClickIntent.putExtra("click_action", notificationData.clickAction)
        }
        if(!notificationData.deeplink.isNullOrBlank()) {
            notificationClickIntent.putExtra("deeplink", notificationData.deeplink)
        }

        // The notification's id is the request code, so each notification keeps its own tap, and
        // FLAG_UPDATE_CURRENT gives a replaced notification's PendingIntent this call's extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            notificationClickIntent,
            MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // The channel id here matches the one the channel was created with, because both come from
        // getNotificationChannelId.
        val builder = NotificationCompat.Builder(
            context,
            getNotificationChannelId(context)
        )
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setSmallIcon(notificationSmallIconRes)
            .setColor(notificationColor)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(context)) {
            // Posting with an id already shown replaces that notification, so with the default id
            // of 1 each call replaces the previous one.
            notify(notificationId, builder.build())
        }
    }

    @JvmStatic
    fun getIvoryNotificationDeeplinkIntent(context: Context, deeplink: String): Intent? {
        val uri = deeplink.toUri()
        if(IGNORED_DEEP_LINKS_SCHEMAS.contains(uri.scheme)) return null
        return Intent(Intent.ACTION_VIEW, deeplink.toUri()).apply {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    @JvmStatic
    fun handleIvoryNotificationDeeplink(context: Context, intent: Intent?): Boolean {
        val deeplink = intent?.getStringExtra("deeplink")
        if(deeplink.isNullOrBlank()) return false
        val deeplinkIntent = getIvoryNotificationDeeplinkIntent(context, deeplink) ?: return false
        // The extra is removed only after a usable intent exists, so an ignored-scheme deeplink
        // stays on the intent. A start that fails still consumes it.
        intent.removeExtra("deeplink")
        return try {
            context.startActivity(deeplinkIntent)
            true
        }catch (e: Exception) {
            false
        }
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getNotificationChannelId(context),
                "General",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "General notifications"
            }
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }


    /**
     * For the package "com.example" the id is "com.example.notification.channel.general".
     */
    private fun getNotificationChannelId(context: Context) =
        context.packageName + ".notification.channel.general"

    /**
     * Schemes are matched by exact, case-sensitive string equality.
     */
    private val IGNORED_DEEP_LINKS_SCHEMAS = listOf(
        "trumpet"
    )

}
