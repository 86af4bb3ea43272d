/*
 * Robolectric tests that drive DEAndroidFrameworkActivity through its lifecycle, input, dialogs,
 * broadcasts and audio, and check what reaches the engine. The activity's and the audio's native
 * methods are served by ShadowDEAndroidFrameworkActivity and ShadowDEAndroidFrameworkAudio, which
 * record each call as a list of its name and arguments. The tests build the calls they expect in
 * the same shape and compare whole lists, so both order and count matter. Before each test the
 * activity is launched and set up, its GL view is taken from the content frame, and the activity
 * shadow's record is emptied.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DEAndroidFrameworkActivityTest {
    /**
     * This is the shadow's own list object, so clearing or reading it here acts on the shadow's
     * record.
     */
    private final List<List<Object>> engine = ShadowDEAndroidFrameworkActivity.calls;
    private ActivityController<DEAndroidFrameworkActivity> controller;
    private DEAndroidFrameworkActivity activity;
    private DEAndroidFrameworkViewGLES2 view;

    /** Launches the activity as Android does: through the manifest's launcher entry. */
    @Before
    public void launch() {
        // Resolving the launch intent through the package manager checks that the manifest names
        // this activity as the app's launcher; setup() then takes it through create, start,
        // postCreate, resume and visible.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telretro.jellywars");
        assertEquals(DEAndroidFrameworkActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(DEAndroidFrameworkActivity.class, launcher).setup();
        activity = controller.get();
        // The cast fails unless the GLES 2 view is the first child of the content frame.
        view = (DEAndroidFrameworkViewGLES2) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Drops whatever setup sent to the engine, so each expected list starts from the test's
        // own steps; the audio shadow's record is not cleared here.
        engine.clear();
    }

    /**
     * Builds an expected call in the shape the shadow records; autoboxing turns int arguments into
     * Integers on both sides, so List.equals matches them.
     */
    private List<Object> call(Object... call) {
        return Arrays.asList(call);
    }

    /** The activity's audio, as the engine got it. */
    private static DEAndroidFrameworkAudio audio() {
        // Relies on the first recorded audio call being deAndroidAudioInit, whose second element
        // is the audio object.
        return (DEAndroidFrameworkAudio) ShadowDEAndroidFrameworkAudio.calls.get(0).get(1);
    }

    private static PointerCoords at(float x, float y) {
        PointerCoords coords = new PointerCoords();
        coords.x = x;
        coords.y = y;
        return coords;
    }

    /**
     * Idling the main looper runs the registered receivers before the test asserts.
     */
    private void broadcast(String action) {
        activity.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHandsTheScreenToTheEngine() {
        assertTrue(view.getKeepScreenOn());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The view ignores both arguments and only asks the activity to start the engine, so nulls
        // are enough here.
        view.onSurfaceCreated(null, null);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(Collections.singletonList(call("deAndroidInit", activity.getAssets(), dm.widthPixels, dm.heightPixels, 32, activity)), engine);
    }

    @Test
    public void framesFlipUntilTheEngineQuitsAndFinishOnce() {
        // The activity shadow's deFlip answers true until a back key has come down, so these two
        // frames keep the activity running.
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.onDrawFrame(null);
        assertTrue(activity.isFinishing());

        // The shadow's quit flag stays set, so this frame's flip still answers false; isFinishing
        // staying false shows the activity calls finish only the first time.
        shadowOf(activity).resetIsFinishing();
        view.onDrawFrame(null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void touchesReachTheEngine() {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 60, 0));
        // Pointer index 1 is shifted into the action's index bits: index 1 has id 2 at (70, 80)
        // and index 0 is the held finger at (10, 20). Float positions are expected as ints.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, new int[] {0, 2},
                new PointerCoords[] {at(10, 20), at(70, 80)}, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));

        // Only the finger that came down is reported, under its pointer id.
        assertEquals(Arrays.asList(call("deTouchDown", 0, 10, 20), call("deTouchDrag", 0, 30, 40),
                call("deTouchUp", 0, 50, 60), call("deTouchDown", 2, 70, 80)), engine);
    }

    @Test
    public void keysReachTheEngineAndBackKeepsTheActivity() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // With no meta state KEYCODE_A carries 'a' and the back key carries 0; back is passed to
        // the engine both ways and does not finish the activity.
        assertEquals(Arrays.asList(call("deKeyDown", KeyEvent.KEYCODE_A, (int) 'a'), call("deKeyUp", KeyEvent.KEYCODE_A, (int) 'a'),
                call("deKeyDown", KeyEvent.KEYCODE_BACK, 0), call("deKeyUp", KeyEvent.KEYCODE_BACK, 0)), engine);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotationGivesTheEngineTheNewSize() {
        // assertSame checks the activity survives the change rather than being recreated, and the
        // engine gets exactly one call with the landscape size.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        assertSame(activity, controller.get());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertTrue(dm.widthPixels > dm.heightPixels);
        assertEquals(Collections.singletonList(call("deConfigurationChanged", dm.widthPixels, dm.heightPixels)), engine);
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTheAudio() throws InterruptedException {
        DEAndroidFrameworkAudio audio = audio();
        audio.initAudio(1024, 22050, 16, 2);
        // The track is read by reflection so its play state can be checked directly.
        AudioTrack track = ReflectionHelpers.getField(audio, "mAudioTrack");

        controller.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        controller.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        controller.pause();

        // The audio record starts with the init from setup, so indexes 1 to 4 are initAudio's
        // enable, then pause, resume, pause; resumeBeforeInitAudioPullsNothing shows setup records
        // nothing after the init.
        assertEquals(Arrays.asList(call("deSetActive", 0), call("deSetActive", 1), call("deSetActive", 0)), engine);
        assertEquals(Arrays.asList(call("deAndroidAudioEnable", true), call("deAndroidAudioEnable", false),
                call("deAndroidAudioEnable", true), call("deAndroidAudioEnable", false)),
                ShadowDEAndroidFrameworkAudio.calls.subList(1, 5));

        // A resume while the old thread is still in a pull leaves one thread playing.
        ShadowDEAndroidFrameworkAudio.gate = new CountDownLatch(1);
        // With the gate closed, the thread the next resume starts blocks inside its first pull
        // after adding itself to pullers.
        ShadowDEAndroidFrameworkAudio.pullers.clear();
        controller.resume();
        // Waits at most 500 times 10 ms for that thread to reach the pull.
        for (int wait = 0; ShadowDEAndroidFrameworkAudio.pullers.isEmpty() && wait < 500; wait++) {
            Thread.sleep(10);
        }
        // Pause and resume while the first thread is still blocked in its pull.
        controller.pause();
        controller.resume();
        // Clearing after opening the gate counts only pulls that start from here, since each pull
        // adds its thread before waiting.
        ShadowDEAndroidFrameworkAudio.gate.countDown();
        ShadowDEAndroidFrameworkAudio.pullers.clear();
        // 200 ms lets any still-running thread pull again before the final pause; exactly one
        // distinct puller must remain.
        Thread.sleep(200);
        controller.pause();
        assertEquals(1, ShadowDEAndroidFrameworkAudio.pullers.size());
    }

    @Test
    public void screenBroadcastsPauseAndResume() {
        // Screen off sends one deactivate; user present sends deactivate then activate; screen on
        // sends nothing.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(Collections.singletonList(call("deSetActive", 0)), engine);
        engine.clear();
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(Arrays.asList(call("deSetActive", 0), call("deSetActive", 1)), engine);
        engine.clear();
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(engine.isEmpty());

        // Unlocking leaves a stopped activity paused.
        controller.pause().stop();
        // After stop, an unlock broadcast must reach the engine not at all.
        engine.clear();
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(engine.isEmpty());
    }

    @Test
    public void shutdownReachesTheEngineAndStopsTheBroadcasts() {
        // deShutdown must be the last call of the teardown, and later screen broadcasts must send
        // nothing.
        controller.pause().stop().destroy();
        assertEquals(call("deShutdown"), engine.get(engine.size() - 1));

        engine.clear();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(engine.isEmpty());
    }

    private void click(int button) {
        // Idling lets the click's handlers that were posted to the main looper run before the test
        // checks the record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText showVKB(boolean pwdMode) {
        activity.showVKB("Name", "jelly", pwdMode);
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Password mode must show as a PasswordTransformationMethod on the dialog's field.
        assertEquals(pwdMode, field.getTransformationMethod() instanceof PasswordTransformationMethod);
        return field;
    }

    @Test
    public void textInputGivesTheTextOrCancels() {
        EditText field = showVKB(false);
        assertEquals("jelly", field.getText().toString());
        field.setText("jam");
        click(DialogInterface.BUTTON_POSITIVE);

        showVKB(true);
        click(DialogInterface.BUTTON_NEGATIVE);

        // OK reports the edited text with cancelled false; cancel reports an empty string with
        // cancelled true, although the field was filled with "jelly".
        assertEquals(Arrays.asList(call("deTextInputComplete", "jam", false), call("deTextInputComplete", "", true)), engine);
    }

    @Test
    public void facebookSignInReportsTheAccountOrTheError() {
        // The first account has an email and gives a full sign-in; the second has none and must
        // record nothing; with no account the Facebook class reports an error, which must give
        // false, false and three empty strings.
        Facebook.setAccount("{\"id\":\"42\",\"email\":\"jelly@example.com\"}", "token");
        ReflectionHelpers.callInstanceMethod(activity, "showFacebookLogin");
        Facebook.setAccount("{\"id\":\"42\"}", "token");
        ReflectionHelpers.callInstanceMethod(activity, "showFacebookLogin");
        Facebook.setAccount(null, null);
        ReflectionHelpers.callInstanceMethod(activity, "showFacebookLogin");

        assertEquals(Arrays.asList(call("fbLoggedIn", true, false, "42", "jelly@example.com", "token"),
                call("fbLoggedIn", false, false, "", "", "")), engine);
    }

    @Test
    public void startsActivitiesAndTellsDeviceFacts() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The intent must be started as the same instance, unchanged.
        activity.deStartActivity(intent);
        assertSame(intent, shadowOf(activity).getNextStartedActivity());

        // The user agent must equal a fresh WebView's default, and the API level must be the
        // running SDK_INT.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), ReflectionHelpers.callInstanceMethod(activity, "getUserAgent"));
        assertEquals((Integer) Build.VERSION.SDK_INT, ReflectionHelpers.callInstanceMethod(activity, "getAPILevel"));
    }

    private List<byte[]> play(int bufferBytes, int rate, int bpp, int channels, List<AudioFormat> formats) throws InterruptedException {
        DEAndroidFrameworkAudio audio = audio();
        List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
        // Each buffer written to any AudioTrack and its format are kept; the list is synchronized
        // because the audio thread adds to it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            formats.add(format);
            written.add(data);
        });
        audio.initAudio(bufferBytes, rate, bpp, channels);
        // Waits at most 500 times 10 ms for three writes, then pauses so the thread stops pulling.
        for (int wait = 0; written.size() < 3 && wait < 500; wait++) {
            Thread.sleep(10);
        }
        audio.pause();
        return written;
    }

    @Test
    public void audioPlaysWhatTheEnginePulls() throws InterruptedException {
        List<AudioFormat> formats = new ArrayList<>();
        List<byte[]> written = play(1000, 22050, 16, 2, formats);
        assertEquals(2, formats.get(0).getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());
        assertEquals(22050, formats.get(0).getSampleRate());
        // The audio shadow fills pull n with the byte n, and no pull happens before initAudio, so
        // write 1 is 1000 bytes of 1, write 2 of 2, write 3 of 3: one whole-buffer write per pull.
        for (int pull = 1; pull <= 3; pull++) {
            byte[] full = new byte[1000];
            Arrays.fill(full, (byte) pull);
            assertTrue(Arrays.equals(full, written.get(pull - 1)));
        }
    }

    @Test
    public void audioPlaysMono8Bit() throws InterruptedException {
        List<AudioFormat> formats = new ArrayList<>();
        play(1000, 11025, 8, 1, formats);
        assertEquals(1, formats.get(0).getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, formats.get(0).getEncoding());
    }

    @Test
    public void resumeBeforeInitAudioPullsNothing() {
        // Before initAudio a resume must pull nothing and send no enable, leaving only the init
        // from setup in the record.
        audio().resume();
        assertEquals(0, ShadowDEAndroidFrameworkAudio.pulls);
        assertEquals(1, ShadowDEAndroidFrameworkAudio.calls.size());
    }
}
