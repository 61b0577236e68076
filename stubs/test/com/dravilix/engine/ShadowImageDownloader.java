// Stand-in for the native framework's image callback (not in this repository): a Robolectric
// shadow that records each downloaded image in EngineCalls. Named in robolectric.properties.
package com.dravilix.engine;

import com.torverel.framework.ImageDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(ImageDownloader.class)
public class ShadowImageDownloader extends ShadowPausedAsyncTask<String, Void, Void>
{
    @Implementation
    protected void OnImageDownloaded(String url, byte[] data, int count)
    {
        EngineCalls.record("ImageDownloader.OnImageDownloaded", url, data, count);
    }
}
