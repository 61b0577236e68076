// Stand-in for the native framework behind MMJNI (not in this repository): a Robolectric shadow
// that records each call in EngineCalls. Named in robolectric.properties.
package com.dravilix.engine;

import android.app.Activity;
import android.view.ViewGroup;

import com.torverel.framework.MMJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MMJNI.class)
public class ShadowMMJNI
{
    @Implementation
    protected static void init(Activity activity, ViewGroup bannerView, boolean isTablet)
    {
        EngineCalls.record("MMJNI.init", activity, bannerView, isTablet);
    }

    @Implementation
    protected static void NotifyCallback(int code)
    {
        EngineCalls.record("MMJNI.NotifyCallback", code);
    }
}
