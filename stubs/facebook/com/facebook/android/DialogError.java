// Part of the stand-in for the Facebook Android SDK: the error that a sign-in dialog reports.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
