package com.galbeto.core.ui.ads;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;

/**
 * Assigns the ad screen's views to the activity's fields, and nulls them again on unbind.
 */
public class MyTargetNativeAdActivity_ViewBinding implements Unbinder {
    private MyTargetNativeAdActivity target;

    public MyTargetNativeAdActivity_ViewBinding(MyTargetNativeAdActivity target) {
        // Looks views up under the window's decor view, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public MyTargetNativeAdActivity_ViewBinding(MyTargetNativeAdActivity target, View source) {
        this.target = target;

        // Only the misclick overlay is required; a layout without it makes binding throw. Every
        // other view is optional and stays null when missing, which is why the activity
        // null-checks them.
        target.mMisclickOverlay = Utils.findRequiredViewAsType(source, R.id.ad_misclick_overlay, "field 'mMisclickOverlay'", RelativeLayout.class);
        target.mAdControlWrapper = Utils.findOptionalViewAsType(source, R.id.ad_control_wrapper, "field 'mAdControlWrapper'", FrameLayout.class);
        target.mAdLayoutForMyTargetCustomTplWrapper = Utils.findOptionalViewAsType(source, R.id.ad_layout_for_my_target_custom_tpl_wrapper, "field 'mAdLayoutForMyTargetCustomTplWrapper'", RelativeLayout.class);
        target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", ImageView.class);
        target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
        target.mAdCover = Utils.findOptionalViewAsType(source, R.id.advert_cover, "field 'mAdCover'", RelativeLayout.class);
        target.mCustomAdTitle = Utils.findOptionalViewAsType(source, R.id.my_target_ad_title, "field 'mCustomAdTitle'", TextView.class);
        target.mCustomAdIcn = Utils.findOptionalViewAsType(source, R.id.my_target_ad_icon, "field 'mCustomAdIcn'", ImageView.class);
        target.mCustomAdDomain = Utils.findOptionalViewAsType(source, R.id.my_target_ad_domain, "field 'mCustomAdDomain'", TextView.class);
        target.mCustomAdDesc = Utils.findOptionalViewAsType(source, R.id.my_target_ad_desc, "field 'mCustomAdDesc'", TextView.class);
        target.mCustomAdMainImg = Utils.findOptionalViewAsType(source, R.id.my_target_ad_main_img, "field 'mCustomAdMainImg'", ImageView.class);
        target.mCustomAdMainButton = Utils.findOptionalViewAsType(source, R.id.my_target_ad_main_btn, "field 'mCustomAdMainButton'", Button.class);
        target.mTvCloserTimer = Utils.findOptionalViewAsType(source, R.id.ad_closer_timer, "field 'mTvCloserTimer'", TextView.class);
    }

    @Override
    public void unbind() {
        MyTargetNativeAdActivity target = this.target;
        // A second unbind throws rather than doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Target is cleared before the fields, so any repeated call fails at the check above.
        this.target = null;

        target.mMisclickOverlay = null;
        target.mAdControlWrapper = null;
        target.mAdLayoutForMyTargetCustomTplWrapper = null;
        target.mAdCloser = null;
        target.mRefuseCloser = null;
        target.mAdCover = null;
        target.mCustomAdTitle = null;
        target.mCustomAdIcn = null;
        target.mCustomAdDomain = null;
        target.mCustomAdDesc = null;
        target.mCustomAdMainImg = null;
        target.mCustomAdMainButton = null;
        target.mTvCloserTimer = null;
    }
}
