/*
 * Kotlin one-argument function that passes each Integer dp, with the stored gain, to
 * CallActivity.AudioDeviceAdapter.scaleDp.
 */
package com.renravo.call;

import kotlin.jvm.functions.Function1;

public final class AudioDeviceAdapterFunction implements Function1 {
    public final float gain;

    public AudioDeviceAdapterFunction(float gain) {
        this.gain = gain;
    }

    @Override
    public final Object invoke(Object dp) {
        return CallActivity.AudioDeviceAdapter.scaleDp(this.gain, (Integer) dp);
    }
}
