/*
 * Copies views from a root view into BigoNativeAdActivity's bound fields and clears them again on
 * unbind. The one-argument constructor uses the activity window's decor view as that root. Every
 * field except mAdChoices is looked up as optional, so a layout lacking one of those ids leaves
 * the field null, which is why the activity null-checks them; a missing ad_choices_container makes
 * the lookup throw instead. unbind may run once, since it drops the target reference it checks.
 */
package com.galbeto.core.ui.ads;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;

import sg.bigo.ads.api.AdOptionsView;
import sg.bigo.ads.api.MediaView;

public class BigoNativeAdActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and doubles as the marker that bindings are still
   * live.
   */
  private BigoNativeAdActivity target;

  public BigoNativeAdActivity_ViewBinding(BigoNativeAdActivity target) {
    // The decor view is the root of the whole window, so the lookups see whatever layout has been
    // set on it by then.
    this(target, target.getWindow().getDecorView());
  }

  public BigoNativeAdActivity_ViewBinding(BigoNativeAdActivity target, View source) {
    this.target = target;

    target.mAdDisableOverlay = Utils.findOptionalViewAsType(source, R.id.ad_overlay_disable, "field 'mAdDisableOverlay'", RelativeLayout.class);
    target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", FrameLayout.class);
    target.mAdCloserImage = Utils.findOptionalViewAsType(source, R.id.ad_closer_image, "field 'mAdCloserImage'", ImageView.class);
    target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
    target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", RelativeLayout.class);
    target.mContentAdMedia = Utils.findOptionalViewAsType(source, R.id.content_ad_media, "field 'mContentAdMedia'", MediaView.class);
    target.mContentAdTextLayout = Utils.findOptionalViewAsType(source, R.id.content_ad_text_container, "field 'mContentAdTextLayout'", LinearLayout.class);
    target.mContentClickToAction = Utils.findOptionalViewAsType(source, R.id.content_call_to_action, "field 'mContentClickToAction'", Button.class);
    target.mContentFavicon = Utils.findOptionalViewAsType(source, R.id.content_favicon, "field 'mContentFavicon'", ImageView.class);
    target.mContentFaviconContainer = Utils.findOptionalViewAsType(source, R.id.favicon_container, "field 'mContentFaviconContainer'", LinearLayout.class);
    target.mContentBody = Utils.findOptionalViewAsType(source, R.id.content_body, "field 'mContentBody'", TextView.class);
    target.mContentDomain = Utils.findOptionalViewAsType(source, R.id.content_domain, "field 'mContentDomain'", TextView.class);
    target.mContentTitle = Utils.findOptionalViewAsType(source, R.id.content_title, "field 'mContentTitle'", TextView.class);
    target.mContentWarning = Utils.findOptionalViewAsType(source, R.id.content_warning, "field 'mContentWarning'", TextView.class);
    // The only required lookup: ButterKnife throws if the id is absent or the view is not an
    // AdOptionsView, whereas the optional lookups return null when the id is absent.
    target.mAdChoices = Utils.findRequiredViewAsType(source, R.id.ad_choices_container, "field 'mAdChoices'", AdOptionsView.class);
    target.mTvCloserTimer = Utils.findOptionalViewAsType(source, R.id.ad_closer_timer, "field 'mTvCloserTimer'", TextView.class);
  }

  @Override
  public void unbind() {
    BigoNativeAdActivity target = this.target;
    // A second unbind throws IllegalStateException rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the activity's null checks, such as those in the countdown
    // callbacks, skip views after unbinding.
    target.mAdDisableOverlay = null;
    target.mAdCloser = null;
    target.mAdCloserImage = null;
    target.mRefuseCloser = null;
    target.mContentAdView = null;
    target.mContentAdMedia = null;
    target.mContentAdTextLayout = null;
    target.mContentClickToAction = null;
    target.mContentFavicon = null;
    target.mContentFaviconContainer = null;
    target.mContentBody = null;
    target.mContentDomain = null;
    target.mContentTitle = null;
    target.mContentWarning = null;
    target.mAdChoices = null;
    target.mTvCloserTimer = null;
  }
}
