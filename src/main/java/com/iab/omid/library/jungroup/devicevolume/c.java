/*
 * Watches for content changes and, on each one, recomputes the music stream volume as a fraction
 * of its maximum. When that fraction differs from the last one passed on, it is stored in the
 * object held in d, and a "setDeviceVolume" call carrying it is sent for every entry of d.e.b.
 */
package com.iab.omid.library.jungroup.devicevolume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.iab.omid.library.jungroup.adsession.l;
import com.iab.omid.library.jungroup.internal.i;
import com.iab.omid.library.jungroup.internal.j;

import java.util.Collections;

public final class c extends ContentObserver {

    public final j d;
    public final Context a;
    public final AudioManager b;
    public final a c_3;
    /**
     * Last fraction passed on. It starts at 0.0f, so a first change that also reads 0 sends
     * nothing.
     */
    public float e;

    public c(Handler handler, Context context, a callback, j deviceVolumeData) {
        super(handler);
        this.a = context;
        this.b = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.c_3 = callback;
        this.d = deviceVolumeData;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The music stream's volume is reported as a fraction of its maximum.
        int streamVolume = this.b.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = this.b.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = 0.0f;
        // If either count is zero or below, volume stays 0, which also avoids dividing by a zero
        // maximum. Example: 7 of 15 gives about 0.467.
        if (streamMaxVolume > 0 && streamVolume > 0) {
            volume = (float) streamVolume / streamMaxVolume;
            // Clamped in case the current reading exceeds the reported maximum.
            if (volume > 1.0f) {
                volume = 1.0f;
            }
        }
        if (volume != this.e) {
            this.e = volume;
            d.a = volume;
            // When d.e is unset, the static internal.c.c is put there before d.e.b is read.
            if (d.e == null) {
                d.e = com.iab.omid.library.jungroup.internal.c.c;
            }
            // The loop walks a read-only view of d.e.b, so it cannot change that collection.
            for (l session : Collections.unmodifiableCollection(d.e.b)) {
                com.iab.omid.library.jungroup.publisher.b publisher = session.e_2;
                i.a.a(publisher.c(), "setDeviceVolume", Float.valueOf(volume), publisher.a_4);
            }
        }
    }

}
