/*
 * Looks up the activity's view fields under a root view and later clears them. The misclick
 * overlay is a required lookup, so construction fails when the layout lacks it. The other six are
 * optional lookups that leave their field null when the id is absent, which is why the activity
 * null-checks them. unbind nulls every field and may succeed only once.
 */
package com.galbeto.core.ui.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;
import com.yandex.mobile.ads.nativeads.NativeAdView;

public class YandexNativeAdActivity_ViewBinding implements Unbinder {
    private YandexNativeAdActivity target;

    public YandexNativeAdActivity_ViewBinding(YandexNativeAdActivity target) {
        // Uses the window's decor view as the root, so the content view must already be set when
        // this is constructed.
        this(target, target.getWindow().getDecorView());
    }

    public YandexNativeAdActivity_ViewBinding(YandexNativeAdActivity target, View source) {
        this.target = target;

        // A required lookup throws if the id is missing or the view is not a RelativeLayout; the
        // field description is used in that error.
        target.mMisclickOverlay = Utils.findRequiredViewAsType(source, R.id.ad_misclick_overlay, "field 'mMisclickOverlay'", RelativeLayout.class);
        target.mAdControlWrapper = Utils.findOptionalViewAsType(source, R.id.ad_control_wrapper, "field 'mAdControlWrapper'", CardView.class);
        target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", ImageView.class);
        target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
        target.mAppInstallAdView = Utils.findOptionalViewAsType(source, R.id.native_appinstall_ad_container, "field 'mAppInstallAdView'", NativeAdView.class);
        target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", NativeAdView.class);
        target.mImageAdView = Utils.findOptionalViewAsType(source, R.id.native_image_ad_container, "field 'mImageAdView'", NativeAdView.class);
    }

    @Override
    public void unbind() {
        YandexNativeAdActivity target = this.target;
        // target is cleared on the first call, so a second unbind throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Once these are null, the activity's null checks skip these views, for example in delayed
        // runnables that fire after unbinding.
        target.mMisclickOverlay = null;
        target.mAdControlWrapper = null;
        target.mAdCloser = null;
        target.mRefuseCloser = null;
        target.mAppInstallAdView = null;
        target.mContentAdView = null;
        target.mImageAdView = null;
    }
}
