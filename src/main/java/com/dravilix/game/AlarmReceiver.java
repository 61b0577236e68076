/*
 * Turns a broadcast alarm into a status-bar notification. onReceive reads the message, title, tag,
 * package name and activity class from the intent extras. It builds a back stack that leads to
 * that activity with the tag attached, then posts the notification on a default-importance
 * channel, using getIconResource for the small icon. Any failure, such as a class name that cannot
 * be loaded, is printed and no notification appears.
 */
package com.dravilix.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.torverel.commons.android.MM_PendingIntentHelper;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * The same id names the channel created on Android O and later and every notification built,
     * so both uses must stay equal.
     */
    private String channelId = "AlarmNotificationChannel";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String text = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            // A missing tag defaults to 0; the tag rides on the launch intent so the opened
            // activity can tell which alarm fired.
            long tag = intent.getLongExtra("tag", 0);
            String packageName = intent.getStringExtra("packageName");
            String launchClassName = intent.getStringExtra("className");
            int smallIconID = getIconResource(context, packageName, launchClassName);

            Intent resultIntent = new Intent();
            resultIntent.setClassName(packageName, launchClassName);
            resultIntent.putExtra("tag", tag);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Class.forName needs the fully qualified name from the extras, and addParentStack
            // adds that activity's declared parent activities so back navigation from the
            // notification passes through them.
            Class<?> launchActivityClass = Class.forName(launchClassName);
            stackBuilder.addParentStack(launchActivityClass);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one pending intent
            // and overwrite its extras, so only the latest tag is delivered.
            PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, MM_PendingIntentHelper.appendMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(channelId,
                    "Info", NotificationManager.IMPORTANCE_DEFAULT);

                manager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(smallIconID)
            .setTicker(text)
            .setContentIntent(resultPendingIntent);

            // The fixed notification id 0 makes each alarm replace the notification shown before
            // it.
            manager.notify(0, notificationBuilder.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the icon resource that the manifest declares for the given activity, or 0 when the
     * component cannot be resolved.
     */
    int getIconResource(Context context, String packageName, String launchClassName)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = new ComponentName(packageName, launchClassName);
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            return activityInfo.getIconResource();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }
}
