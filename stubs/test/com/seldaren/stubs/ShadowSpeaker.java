/*
 * Host part for Robolectric's AudioTrack, whose write(short[]) keeps nothing: the speaker takes the
 * samples at a device's pace and keeps the loudest one written, so a run can show what was played.
 */
package com.seldaren.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    public static volatile int peak;

    @Implementation
    protected int native_write_short(short[] samples, int offset, int size, int format, boolean blocking) {
        // No sound reaches a device here; the samples only raise peak, unlike a real AudioTrack,
        // which plays them.
        for (int i = offset; i < offset + size; i++) peak = Math.max(peak, Math.abs(samples[i]));
        // 16 kHz mono: 16 samples a millisecond.
        if (blocking) try { Thread.sleep(size / 16); } catch (InterruptedException stop) { return 0; }
        return size;
    }
}
