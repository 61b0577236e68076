/*
 * Downloads each given URL into memory on a background thread, then hands the bytes to native code
 * on the UI thread, through OnImageDownloaded followed by an IMAGE_DOWNLOADED notification.
 * RunImageDownloader creates and starts the task. URLs are handled in turn, and one that throws is
 * skipped with no callback while the rest continue.
 */
package com.torverel.framework;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader extends AsyncTask<String, Void, Void>
{
    private Activity _activity;

    public static ImageDownloader RunImageDownloader(Activity activity, String... urls)
    {
        ImageDownloader downloader = new ImageDownloader(activity);
        // The task is returned at once, before any image has arrived.
        downloader.execute(urls);
        return downloader;
    }

    ImageDownloader(Activity activity)
    {
        _activity = activity;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        for(final String url : params)
        {
            try
            {
                final URL imageUrl = new URL(url);
                URLConnection conn = imageUrl.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();

                // content length is -1 when the server does not send it
                final ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(conn.getContentLength(), 0));
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];
                int count;
                try
                {
                    while ((count = is.read(data)) != -1) output.write(data, 0, count);
                }
                finally
                {
                    // The input is closed even if reading throws; the exception then reaches the
                    // outer catch and that URL is dropped.
                    is.close();
                }
                output.flush();
                output.close();

                // output is final so this runnable can still read it on the UI thread after the
                // loop has moved on.
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        byte[] data = output.toByteArray();
                        // data.length is passed as the count, so native code receives the whole
                        // download.
                        OnImageDownloaded(url, data, data.length);
                        MMJNI.NotifyCallback(MMJNI.IMAGE_DOWNLOADED);
                    }
                };

                _activity.runOnUiThread(runnable);
            }
            catch(Exception e)
            {
            }
        }
        return null;
    }

    public native void OnImageDownloaded(String url, byte[] data, int count);
}
