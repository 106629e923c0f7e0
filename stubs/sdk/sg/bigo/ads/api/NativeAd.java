// Stand-in for the Bigo Ads SDK: a loaded native ad. Texts derive from the slot id; the icon and image are
// solid-colour bitmaps. registerViewForInteraction puts the image into the MediaView and the icon into the icon
// view, fills the options view, wires clicks on the given views to the interaction listener and reports the
// impression once; listener calls are posted to the main looper.
package sg.bigo.ads.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class NativeAd {
    private final String mSlotId;
    private final Bitmap mIcon;
    private final Bitmap mImage;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdInteractionListener mListener;
    private boolean mImpressionReported;

    NativeAd(String slotId) {
        mSlotId = slotId;
        mIcon = solid(1, 96, 96);
        mImage = solid(2, 320, 180);
    }

    private Bitmap solid(int salt, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | ((mSlotId.hashCode() * 31 + salt * 0x5A5A5A) & 0xFFFFFF));
        return bitmap;
    }

    public String getTitle() {
        return "Bigo ad " + mSlotId;
    }

    public String getDescription() {
        return "Text of the Bigo ad " + mSlotId;
    }

    public String getAdvertiser() {
        return "Advertiser of " + mSlotId;
    }

    public String getCallToAction() {
        return "Open " + mSlotId;
    }

    public String getWarning() {
        return "Terms apply to " + mSlotId;
    }

    public boolean hasIcon() {
        // Always true here, as the constructor always makes both bitmaps, while a served ad may
        // come without an icon.
        return mIcon != null;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        mListener = listener;
    }

    public void registerViewForInteraction(ViewGroup container, MediaView mediaView, ImageView adIconView,
                                           AdOptionsView adOptionsView, List<View> clickableViews) {
        if (mediaView != null) mediaView.setImage(mImage);
        if (adIconView != null) adIconView.setImageBitmap(mIcon);
        if (adOptionsView != null) adOptionsView.showMarker();
        for (View clickable : clickableViews) {
            if (clickable == null) continue;
            clickable.setOnClickListener(v -> mMainHandler.post(() -> {
                if (mListener != null) mListener.onAdClicked();
            }));
        }
        if (mImpressionReported) return;
        mImpressionReported = true;
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onAdImpression();
        });
    }
}
