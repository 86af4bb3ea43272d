// Stand-in for the Facebook Android SDK's sign-in: no Facebook server can be reached here, so
// nobody is signed in unless a test's own call to setAccount gives an account.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;

    private static String sMe;
    private static String sAccessToken;

    private final String mAppId;
    private String mAccessToken;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    /** The signed-in account: its graph "me" JSON and access token; null signs it out. */
    public static void setAccount(String me, String accessToken) {
        sMe = me;
        sAccessToken = accessToken;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        if (sMe == null) {
            listener.onError(new DialogError("Facebook cannot be reached for app " + mAppId));
            return;
        }
        mAccessToken = sAccessToken;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    /** In dialog mode authorize finishes by itself, so no activity result is left to finish. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        if (sMe == null || !"me".equals(graphPath)) {
            throw new IOException("no graph answer for " + graphPath);
        }
        return sMe;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
