// Stand-in for the Bigo Ads SDK: why a load or a show failed.
package sg.bigo.ads.api;

public class AdError {
    public static final int ERROR_CODE_INVALID_REQUEST = 1001;
    public static final int ERROR_CODE_UNINITIALIZED = 1000;

    private final String mMessage;

    public AdError(int code, String message) {
        // The code is dropped, while the SDK's AdError keeps it for getCode().
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
