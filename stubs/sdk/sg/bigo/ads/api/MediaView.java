// Stand-in for the Bigo Ads SDK: the view that shows a native ad's main image.
package sg.bigo.ads.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView mImageView;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setImage(Bitmap bitmap) {
        if (mImageView == null) {
            mImageView = new ImageView(getContext());
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mImageView.setImageBitmap(bitmap);
    }
}
