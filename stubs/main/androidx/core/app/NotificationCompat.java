// Small replacement for androidx.core's NotificationCompat (not served): builds through the
// framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat
{
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;

    public static class Builder
    {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId)
        {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker)
        {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority)
        {
            builder.setPriority(priority);
            return this;
        }

        public Builder setColor(int color)
        {
            builder.setColor(color);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }
}
