/*
 * Runs a native engine inside a full-screen Android activity. Loading the class loads the native
 * library; onCreate then builds the GLES2 view, the audio object and a broadcast receiver, and
 * later lifecycle, key and touch events are passed to native methods. initDE hands the native side
 * the screen size, color depth and the asset manager saved in onCreate, so it relies on onCreate
 * having run first. doFlip finishes the activity once deFlip reports false. Starting activities,
 * the text-input dialog and the Facebook login are moved onto the UI thread, and their results go
 * back through deTextInputComplete and fbLoggedIn.
 */
package com.vellaro.androidframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class DEAndroidFrameworkActivity extends Activity {
    /**
     * The field is static, so its value outlives a single activity instance; onCreate resets it,
     * and doFlip uses it to call finish only once.
     */
    private static boolean       finishCalled = false;
    /**
     * Set in onCreate and later passed to the native side by initDE.
     */
    private static AssetManager  assetManager = null;
    
    private AlertDialog mTextInputDialog;
    private EditText    mTextInputWidget;
    private Facebook    facebook;
    private WebView     webview;
    private DEBroadcastReceiver mReceiver = new DEBroadcastReceiver();
    /**
     * True between onStart and onStop; the screen receiver reads it to decide whether an unlock
     * should restart the activity.
     */
    private boolean     mVisible = false;
    
    private DEAndroidFrameworkAudio mAudio = null;

    static {
        // The library named in DEAndroidFrameworkGlobal is loaded when the class initializes, so
        // every native method below can be bound before onCreate runs.
        System.loadLibrary(DEAndroidFrameworkGlobal.module_name);
    }
    
    /**
     * Reads the default user agent of the WebView built in onCreate; that view is not added to the
     * content view here.
     */
    private String getUserAgent() {
        return  webview.getSettings().getUserAgentString();
    }
              
    private int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    private ScreenInfo getScreenInfo() {
        ScreenInfo si = new ScreenInfo();

        // display info
        DisplayMetrics dm = new DisplayMetrics();
        // The metrics follow the current orientation, so after a rotation width and height come
        // back swapped, for example 480x800 becomes 800x480.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // screen bpp
        final int pixelformat = getWindowManager().getDefaultDisplay().getPixelFormat();
        PixelFormat pf = new PixelFormat();
        PixelFormat.getPixelFormatInfo(pixelformat, pf);
        si.bpp = pf.bitsPerPixel;

        si.screen_width = dm.widthPixels;
        si.screen_height = dm.heightPixels;
        
        si.bpp = 32;
        si.config = Bitmap.Config.RGB_565;
        if  (si.bpp > 16) {
            si.config = Bitmap.Config.ARGB_8888;
        }
                
        return si;
    }

    private DEAndroidFrameworkViewGLES2 mView;

    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // The receiver gets the activity before it is registered, so a broadcast that arrives
        // right after registration is not ignored.
        mReceiver.setActivity(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mReceiver, intentFilter);
        
        Log.d("FRAME", String.format("OnCreate -- Thread id = %d", Thread.currentThread().getId()));
        
        // This resets the static guard, so a new instance created in the same process can finish
        // again.
        finishCalled = false;
        
        assetManager = getAssets();
        
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // full screen
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Create our Preview view and set it as the content of our
        // Activity
        mView = new DEAndroidFrameworkViewGLES2(getApplication(), this);
        // requestWindowFeature and the fullscreen flags come before this call, since Android needs
        // window features requested before content is added.
        setContentView(mView);
        
        // create audio system
        mAudio = new DEAndroidFrameworkAudio();
        
        // make sure we don't turn off
       mView.setKeepScreenOn(true);

        // web view
        webview = new WebView(this);
        
        // facebook
        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result of the login activity to the Facebook object so that a pending
        // authorize call can finish.
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends the new screen size to the native side after a rotation or other configuration
        // change.
        ScreenInfo si = getScreenInfo();
        deConfigurationChanged(si.screen_width, si.screen_height);
    }

    // finishes the activity once the native side stops flipping
    public Bitmap doFlip()
    {
        // A false result from the native flip means the engine wants to stop; later false results
        // are skipped through finishCalled.
        if  (!deFlip(null)) {
            if  (!finishCalled) {
                finish();
                finishCalled = true;
            }   // if
        }   // if

        // The method returns null on every path, so the result carries no image.
        return null;
    }
    
    public void initDE()
    {
        ScreenInfo si = getScreenInfo();
        // bpp comes from getScreenInfo; the activity is passed along so native code can call back
        // into its public methods.
        deAndroidInit( assetManager, si.screen_width, si.screen_height, si.bpp, this );
    }

    @Override
    public void onDestroy() {
        // This undoes the registerReceiver call in onCreate; native shutdown runs before
        // super.onDestroy.
        unregisterReceiver(mReceiver);
        webview.destroy();
        deShutdown();
        
        super.onDestroy();
    }

    @Override public void onStart() {
        super.onStart();
        mVisible = true;
    }

    @Override public void onStop() {
        mVisible = false;
        super.onStop();
    }

    @Override public void onPause() {
        // The native side and the audio stop before the framework pause, and the GL view pauses
        // last.
        deSetActive(0);
        
        if  (mAudio != null) {
            mAudio.pause();
        }   // if
        
        super.onPause();
        mView.onPause();
    }

    @Override public void onResume() {
        // Mirrors onPause: native activity and audio come back first, then the framework resume,
        // then the GL view.
        deSetActive(1);
        
        if  (mAudio != null) {
            mAudio.resume();
        }   // if
        
        super.onResume();
        mView.onResume();
    }

    /**
     * Leaving this empty stops the default back handling from finishing the activity; the back key
     * still reaches the native side through onKeyDown and onKeyUp.
     */
    @Override public void onBackPressed() {

    }
    
    /**
     * These are implemented in the loaded native library; the booleans returned by the key and
     * touch calls are not used here.
     */
    public static native void deConfigurationChanged(int screen_width, int screen_height);
    private static native void deShutdown();
    private static native boolean deFlip(Bitmap bitmap);
    private static native void deSetActive( int active );
    private static native void deTextInputComplete(String text, boolean cancelled);
    private static native void fbLoggedIn(boolean loggedIn, boolean cancelled, String userID, String email, String accessToken);

    private static native boolean deKeyDown(int keyCode, int unicodeChar);
    private static native boolean deKeyUp(int keyCode, int unicodeChar);
    private static native void deAndroidInit(AssetManager assetManager, int screen_width, int screen_height, int bpp, DEAndroidFrameworkActivity act);
    private static native boolean deTouchDown(int pointerId, int x, int y);
    private static native boolean deTouchUp(int pointerId, int x, int y);
    private static native boolean deTouchDrag(int pointerId, int x, int y);
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("FRAME", String.format("OnKeyDown -- Thread id = %d", Thread.currentThread().getId()));
        // The native result is ignored and super still gets the event, so system handling of the
        // key goes on as usual.
        deKeyDown( keyCode, event.getUnicodeChar());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("FRAME", String.format("OnKeyUp -- Thread id = %d", Thread.currentThread().getId()));
        deKeyUp(keyCode, event.getUnicodeChar());
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int count = event.getPointerCount();
        final int actionState = event.getAction();
        // Down and up belong to the finger at this index alone; a move goes to every finger.
        final int actionIndex = event.getActionIndex();

        // Take two fingers down and the second one lifting: the action is ACTION_POINTER_UP with
        // actionIndex 1, so only i = 1 calls deTouchUp and finger 0 gets no call. On ACTION_MOVE
        // both fingers call deTouchDrag. Coordinates are truncated to int.
        for (int i = 0; i < count; i++) {
            // Get the pointer id for the current finger.
            final int pointerId = event.getPointerId(i);
            // Get the corresponding index into the pointer arrays.
            final int pointerIndex = event.findPointerIndex(pointerId);

            switch (actionState & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN: {
                    // findPointerIndex(getPointerId(i)) gives back i, so this test picks the
                    // finger that caused the down event.
                    if  (pointerIndex == actionIndex) {
                        deTouchDown(pointerId, (int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
                    }   // if
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    if  (pointerIndex == actionIndex) {
                        deTouchUp(pointerId, (int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
                    }   // if
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Moves carry no single acting finger, so every finger reports its current
                    // position.
                    deTouchDrag(pointerId, (int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
                    break;
                }

            }
        }

        // The return value comes from super, not from the native touch calls.
        return super.onTouchEvent(event);
    }
    
    public void deStartActivity(final Intent intent) {        
        // Callers may be on any thread, so the intent is posted to the UI thread before the
        // activity starts.
        this.runOnUiThread(new Runnable() {
            public void run() {
                startActivity(intent);
            }
        });
    }
    
    public void showVKB(final String title, final String text, final boolean pwdMode) {
        final Activity activity = this;
        
        // this is UI work so needs to be done in the right thread
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                // The new widget is kept in a field because the button listeners and activateVKB
                // read it after this runnable returns.
                mTextInputWidget = new EditText(activity);
                mTextInputWidget.setHint(title);
                if  (pwdMode) {
                    mTextInputWidget.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }   // if
                
                alert.setTitle(title);
                alert.setMessage(title);
                alert.setPositiveButton("done", null);
                alert.setNegativeButton("cancel", null);
                alert.setView(mTextInputWidget);
                
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sends the typed text with cancelled false, then hides the soft keyboard.
                        deTextInputComplete( mTextInputWidget.getText().toString(), false);
                        activateVKB(false);
                    }
                });
                
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // On cancel the native side gets an empty string with cancelled true.
                        deTextInputComplete( "", true );
                        activateVKB(false);
                        dialog.cancel();
                    }
                });
                
                mTextInputDialog = alert.create();
                
                // The initial text goes in after the dialog is built, so the field opens already
                // filled with the caller's value.
                mTextInputWidget.setText( text );
                
                // The keyboard is forced on before the dialog shows, and focus moves to the text
                // field afterwards.
                activateVKB(true);
                mTextInputDialog.show();
                mTextInputWidget.requestFocus();
            }
        });
    }
    
    private void activateVKB(boolean bActivate) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Needs mTextInputWidget to exist, so this method only works after showVKB has built the
        // widget. Hiding first means the SHOW_FORCED toggle starts from a hidden keyboard.
        mgr.hideSoftInputFromWindow(mTextInputWidget.getWindowToken(), 0);
        
        if (bActivate) {
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        } else {
            mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }   // else
    }
    
    private void showFacebookLogin() {
        final Activity activity = this;
        
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Asks for the email and user_birthday permissions, and FORCE_DIALOG_AUTH makes
                // the login use the dialog flow.
                facebook.authorize(activity, new String[] { "email", "user_birthday" }, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        try {
                            JSONObject me = new JSONObject(facebook.request("me"));
                            String userId       = me.getString("id");
                            String email        = me.getString("email");
                            String accessToken  = facebook.getAccessToken();
                            
                            // Success sends the graph id, email and access token; if the request
                            // or JSON parsing throws, the error is only logged and fbLoggedIn is
                            // not called.
                            fbLoggedIn(true, false, userId, email, accessToken);

                        } catch (JSONException e) {
                            Log.d("FACEBOOK: ", "JSON exception: "+e.toString());
                        } catch (MalformedURLException e) {
                            Log.d("FACEBOOK: ", "malformed URL: "+e.toString());
                        } catch (Exception e) {
                            Log.d("FACEBOOK: ", "exception in graph request: "+e.toString());
                        }
                    }

                    @Override
                    public void onFacebookError(FacebookError e) {
                        Log.d("FACEBOOK: ", "Facebook login error");
                        // Errors report loggedIn false with cancelled false and empty strings,
                        // which keeps them apart from a user cancel.
                        fbLoggedIn(false, false, "", "", "");
                    }

                    @Override
                    public void onError(DialogError e) {
                        Log.d("FACEBOOK: ", "Dialog error");
                        fbLoggedIn(false, false, "", "", "");
                    }

                    @Override
                    public void onCancel() {
                        Log.d("FACEBOOK: ", "OnCancel");
                        // A user cancel is the one failure that reports cancelled true.
                        fbLoggedIn(false, true, "", "", "");
                    }
                });
            }
        });
    }

    /**
     * Passes screen broadcasts on to the activity: screen off pauses it, and unlock pauses and
     * then resumes it while it is visible. Screen on does nothing. Broadcasts that arrive before
     * setActivity are ignored.
     */
    public class DEBroadcastReceiver extends BroadcastReceiver {
        DEAndroidFrameworkActivity mActivity = null;
        
        public void setActivity(DEAndroidFrameworkActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("FRAME", "onReceive received: " + action);
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if  (mActivity != null) {
                }   // if
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // Unlock pauses and then resumes the activity, but only while it sits between
                // onStart and onStop.
                if  (mActivity != null && mActivity.mVisible) {
                    mActivity.onPause();
                    mActivity.onResume();
                }   // if
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if  (mActivity != null) {
                    // Screen off calls onPause directly, which stops native activity and audio.
                    mActivity.onPause();
                }   // if
            }   // else if
        }
    }
}
