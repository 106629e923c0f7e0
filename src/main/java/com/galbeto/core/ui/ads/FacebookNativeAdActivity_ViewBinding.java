/*
 * Connects FacebookNativeAdActivity's annotated fields to views in a layout and clears them again.
 * The constructor looks up each id in the source view and assigns it to the matching field; unbind
 * sets them all back to null and may be called only once per binding. Optional lookups leave a
 * field null when the id is absent, which is why the activity null-checks almost every view.
 */
package com.galbeto.core.ui.ads;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;

public class FacebookNativeAdActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; null afterwards marks the bindings as cleared.
   */
  private FacebookNativeAdActivity target;

  public FacebookNativeAdActivity_ViewBinding(FacebookNativeAdActivity target) {
    // Uses the window's decor view as source, so the activity's content must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  public FacebookNativeAdActivity_ViewBinding(FacebookNativeAdActivity target, View source) {
    this.target = target;

    // findOptionalViewAsType yields null for a missing id; the quoted string names the field in
    // the error raised when the found view has the wrong type.
    target.mAdDisableOverlay = Utils.findOptionalViewAsType(source, R.id.ad_overlay_disable, "field 'mAdDisableOverlay'", RelativeLayout.class);
    target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", FrameLayout.class);
    target.mAdCloserImage = Utils.findOptionalViewAsType(source, R.id.ad_closer_image, "field 'mAdCloserImage'", ImageView.class);
    target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
    target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", RelativeLayout.class);
    target.mNativeAdView = Utils.findOptionalViewAsType(source, R.id.native_ad_view, "field 'mNativeAdView'", NativeAdLayout.class);
    target.mContentAdMedia = Utils.findOptionalViewAsType(source, R.id.content_ad_media, "field 'mContentAdMedia'", MediaView.class);
    target.mContentAdTextLayout = Utils.findOptionalViewAsType(source, R.id.content_ad_text_container, "field 'mContentAdTextLayout'", LinearLayout.class);
    target.mContentAdMediaContainer = Utils.findOptionalViewAsType(source, R.id.content_ad_media_container, "field 'mContentAdMediaContainer'", RelativeLayout.class);
    target.mContentClickToAction = Utils.findOptionalViewAsType(source, R.id.content_call_to_action, "field 'mContentClickToAction'", TextView.class);
    target.mContentFavicon = Utils.findOptionalViewAsType(source, R.id.content_favicon, "field 'mContentFavicon'", MediaView.class);
    target.mContentBody = Utils.findOptionalViewAsType(source, R.id.content_body, "field 'mContentBody'", TextView.class);
    target.mContentDomain = Utils.findOptionalViewAsType(source, R.id.content_domain, "field 'mContentDomain'", TextView.class);
    target.mContentTitle = Utils.findOptionalViewAsType(source, R.id.content_title, "field 'mContentTitle'", TextView.class);
    // Unlike the rest, these two are required: a layout without ad_choices_container or
    // content_ad_sponsor throws here instead of leaving the field null.
    target.mAdChoices = Utils.findRequiredViewAsType(source, R.id.ad_choices_container, "field 'mAdChoices'", LinearLayout.class);
    target.mContentSponsored = Utils.findRequiredViewAsType(source, R.id.content_ad_sponsor, "field 'mContentSponsored'", TextView.class);
    target.mTvCloserTimer = Utils.findOptionalViewAsType(source, R.id.ad_closer_timer, "field 'mTvCloserTimer'", TextView.class);
  }

  @Override
  public void unbind() {
    FacebookNativeAdActivity target = this.target;
    // A second unbind throws, since the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each of the seventeen fields assigned in the constructor is nulled, so no bound-view field
    // stays set after unbinding.
    target.mAdDisableOverlay = null;
    target.mAdCloser = null;
    target.mAdCloserImage = null;
    target.mRefuseCloser = null;
    target.mContentAdView = null;
    target.mNativeAdView = null;
    target.mContentAdMedia = null;
    target.mContentAdTextLayout = null;
    target.mContentAdMediaContainer = null;
    target.mContentClickToAction = null;
    target.mContentFavicon = null;
    target.mContentBody = null;
    target.mContentDomain = null;
    target.mContentTitle = null;
    target.mAdChoices = null;
    target.mContentSponsored = null;
    target.mTvCloserTimer = null;
  }
}
