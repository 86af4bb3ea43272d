// Stand-in for the native engine libjellywars.so (not rebuilt here): a Robolectric shadow that
// implements the activity's native methods. It keeps, in order, each call it gets with its
// arguments, and its frames go on until the back key has come down.
package com.vellaro.androidframework;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(DEAndroidFrameworkActivity.class)
public class ShadowDEAndroidFrameworkActivity extends ShadowActivity {
    /** Each call: the native method's name, then its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
    private static boolean quit = false;

    static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    @Resetter
    public static void reset() {
        calls.clear();
        quit = false;
    }

    @Implementation
    protected static void deConfigurationChanged(int screen_width, int screen_height) {
        record("deConfigurationChanged", screen_width, screen_height);
    }

    @Implementation
    protected static void deShutdown() {
        record("deShutdown");
    }

    @Implementation
    protected static boolean deFlip(Bitmap bitmap) {
        record("deFlip");
        return !quit;
    }

    @Implementation
    protected static void deSetActive(int active) {
        record("deSetActive", active);
    }

    @Implementation
    protected static void deTextInputComplete(String text, boolean cancelled) {
        record("deTextInputComplete", text, cancelled);
    }

    @Implementation
    protected static void fbLoggedIn(boolean loggedIn, boolean cancelled, String userID, String email, String accessToken) {
        record("fbLoggedIn", loggedIn, cancelled, userID, email, accessToken);
    }

    @Implementation
    protected static boolean deKeyDown(int keyCode, int unicodeChar) {
        record("deKeyDown", keyCode, unicodeChar);
        quit |= keyCode == KeyEvent.KEYCODE_BACK;
        return true;
    }

    @Implementation
    protected static boolean deKeyUp(int keyCode, int unicodeChar) {
        record("deKeyUp", keyCode, unicodeChar);
        return true;
    }

    @Implementation
    protected static void deAndroidInit(AssetManager assetManager, int screen_width, int screen_height, int bpp, DEAndroidFrameworkActivity act) {
        record("deAndroidInit", assetManager, screen_width, screen_height, bpp, act);
    }

    @Implementation
    protected static boolean deTouchDown(int pointerId, int x, int y) {
        record("deTouchDown", pointerId, x, y);
        return true;
    }

    @Implementation
    protected static boolean deTouchUp(int pointerId, int x, int y) {
        record("deTouchUp", pointerId, x, y);
        return true;
    }

    @Implementation
    protected static boolean deTouchDrag(int pointerId, int x, int y) {
        record("deTouchDrag", pointerId, x, y);
        return true;
    }
}
