// Stand-in for the Google Mobile Ads SDK (AdMob): an error, made from a code, a message and a domain; the app reads its message.
package com.google.android.gms.ads;

public class AdError {
    private final String mMessage;

    /**
     * The code and domain are dropped, while the real AdError returns them from getCode and
     * getDomain.
     */
    public AdError(int code, String message, String domain) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
