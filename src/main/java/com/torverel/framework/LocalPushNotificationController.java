/*
 * Schedules a one-time background job that runs LocalPushNotificationWorker with the message after
 * a delay. The job is keyed by tag, so scheduling the same tag again replaces the pending one.
 */
package com.torverel.framework;

import android.app.Activity;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LocalPushNotificationController
{
    private Activity _activity;

    public LocalPushNotificationController(Activity activity)
    {
        _activity = activity;
    }

    public void addLocalNotification(String tag, String message, float days, float minutes)
    {
        Data inputData = new Data.Builder()
                .putString(LocalPushNotificationWorker.InputDataKey, message)
                .build();

        // The delay in minutes is days times 1440, truncated, plus the truncated minutes. For
        // example, days 1.5 and minutes 30.9 give 2160 + 30 = 2190.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LocalPushNotificationWorker.class)
                .setInputData(inputData)
                .setInitialDelay((long)(days * 24 * 60) + (long)minutes, TimeUnit.MINUTES)
                .build();

        // REPLACE cancels any pending work under the same tag before this request is enqueued.
        WorkManager.getInstance().enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, workRequest);
    }
}
