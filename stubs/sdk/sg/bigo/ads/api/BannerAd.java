// Stand-in for the Bigo Ads SDK: a loaded banner. adView() is the banner's View: a solid-colour strip showing a
// text derived from the slot id. Attaching it to a window reports the impression once, a tap reports a click;
// listener calls are posted to the main looper.
package sg.bigo.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerAd {
    private final FrameLayout mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdInteractionListener mListener;
    private boolean mImpressionReported;

    BannerAd(Context context, String slotId) {
        mView = new FrameLayout(context);
        mView.setBackgroundColor(0xFF000000 | ((slotId.hashCode() * 31) & 0x7F7F7F));
        // A 50dp high strip across its parent, like the SDK's standard banner.
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (50 * context.getResources().getDisplayMetrics().density)));
        TextView text = new TextView(context);
        text.setText("Bigo banner " + slotId);
        text.setTextColor(Color.WHITE);
        mView.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mView.setOnClickListener(v -> mMainHandler.post(() -> {
            if (mListener != null) mListener.onAdClicked();
        }));
        mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mImpressionReported) return;
                mImpressionReported = true;
                mMainHandler.post(() -> {
                    if (mListener != null) mListener.onAdImpression();
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View adView() {
        return mView;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        mListener = listener;
    }
}
