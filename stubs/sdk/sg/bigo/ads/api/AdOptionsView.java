// Stand-in for the Bigo Ads SDK: the "AdChoices" marker of a native ad, filled when the ad is registered.
package sg.bigo.ads.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdOptionsView extends FrameLayout {
    private TextView mLabel;

    public AdOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void showMarker() {
        if (mLabel != null) return;
        mLabel = new TextView(getContext());
        mLabel.setText("AdChoices");
        addView(mLabel);
    }
}
