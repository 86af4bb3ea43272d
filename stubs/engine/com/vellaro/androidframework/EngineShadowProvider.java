// Part of the stand-in for the native engine: hands Robolectric the engine shadows' resetters, so
// that each test starts with no calls kept (Robolectric's processor would write this class).
package com.vellaro.androidframework;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class EngineShadowProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowDEAndroidFrameworkActivity.reset();
        ShadowDEAndroidFrameworkAudio.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
