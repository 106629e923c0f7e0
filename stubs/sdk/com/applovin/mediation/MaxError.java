// Stand-in for the AppLovin MAX SDK: a load or display error.
package com.applovin.mediation;

/**
 * The code argument is dropped here, while real MaxError exposes getCode().
 */
public class MaxError {
    private final String mMessage;

    public MaxError(int code, String message) {
        mMessage = message;
    }

    /**
     * The error the stand-in reports for a blank or null ad unit id.
     */
    public static MaxError forBlankUnit() {
        return new MaxError(-5001, "The ad unit id is blank");
    }

    public String getMessage() {
        return mMessage;
    }
}
