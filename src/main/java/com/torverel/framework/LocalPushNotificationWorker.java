/*
 * Runs as a WorkManager job and posts one notification that shows the scheduled message under the
 * app name. Tapping the notification opens the Sudoku activity in a fresh task. The message is
 * read from the input data under InputDataKey, the same key LocalPushNotificationController writes
 * when it schedules the job.
 */
package com.torverel.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dravilix.sudoku.R;
import com.dravilix.sudoku.Sudoku;

import io.torverel.commons.android.MM_PendingIntentHelper;

public class LocalPushNotificationWorker extends Worker
{
    /**
     * Key shared with LocalPushNotificationController for the message text.
     */
    public static final String InputDataKey = "LOCAL_PUSH_MESSAGE";

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * match.
     */
    private static final String _ChannelId = "MMLocalPushNotificationChannel";

    public LocalPushNotificationWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
    }

    @Override
    public Result doWork()
    {
        String message = getInputData().getString(InputDataKey);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O onward, and there a notification cannot be posted to
        // a channel that was never created. Creating a channel again with the same id makes no
        // duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String name = "Info";
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(_ChannelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        Intent intent = new Intent(getApplicationContext(), Sudoku.class);
        // NEW_TASK together with CLEAR_TASK starts Sudoku in a new task and clears any existing
        // task it had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, MM_PendingIntentHelper.appendMutabilityFlag(0));
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), _ChannelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // The id is fixed at 0, so each new notification replaces the one shown before instead of
        // stacking.
        notificationManager.notify(0, notification);
        // Reports success every time, so WorkManager never retries this work.
        return Result.success();
    }
}
