// Stand-in for the native engine's sound (libjellywars.so, not rebuilt here): a Robolectric
// shadow that implements the audio class's native methods. It keeps, in order, each init and
// enable call with its arguments, and fills each pull's buffer with the number of that pull.
// A test may hold the pulls at a gate and read which threads pulled.
package com.vellaro.androidframework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(DEAndroidFrameworkAudio.class)
public class ShadowDEAndroidFrameworkAudio {
    /** Each call but the pulls: the native method's name, then its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
    /** How many pulls the engine has filled. */
    public static volatile int pulls = 0;
    /** The threads that pulled. */
    public static final Set<Thread> pullers = Collections.synchronizedSet(new HashSet<>());
    /** While set and closed, each pull waits here. */
    public static volatile CountDownLatch gate = null;

    @Resetter
    public static void reset() {
        calls.clear();
        pulls = 0;
        pullers.clear();
        gate = null;
    }

    @Implementation
    protected static void deAndroidAudioInit(DEAndroidFrameworkAudio audio) {
        calls.add(Arrays.asList("deAndroidAudioInit", audio));
    }

    @Implementation
    protected static void deAndroidAudioEnable(boolean enable) {
        calls.add(Arrays.asList("deAndroidAudioEnable", enable));
    }

    @Implementation
    protected static void deAndroidAudioPullData(byte[] buff, int nSize) {
        pullers.add(Thread.currentThread());
        try {
            if (gate != null) {
                gate.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Arrays.fill(buff, 0, nSize, (byte) ++pulls);
    }
}
