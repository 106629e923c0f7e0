// Stand-in for the PNDTracker SDK's request signer (cloud.itpub.api.PNDSign): signs the request
// JSON with HMAC-SHA256 under the app's key and returns it as lowercase hex.
package cloud.itpub.api;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PNDSign {
    private final String mKey;

    public PNDSign(String key) {
        mKey = key;
    }

    /**
     * Lowercase hex HMAC-SHA256 of the UTF-8 bytes of json, keyed with the UTF-8 bytes of the key.
     */
    public String getToken(String json) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(json.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
