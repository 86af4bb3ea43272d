// Part of the stand-in for the Facebook Android SDK: an error that Facebook itself reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
