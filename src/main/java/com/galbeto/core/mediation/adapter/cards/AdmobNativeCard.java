/*
 * Renders an AdMob native ad into a given container as a card. A template id comes from the advert
 * settings for the "meeting-feed-native" place and picks one of several layouts, which is inflated
 * into the container. Each view of that layout is then registered in the matching NativeAdView
 * slot. Every slot is filled from the NativeAd, or hidden when its asset is null. Only after all
 * slots are set is the ad attached to the NativeAdView. An optional shine view in the layout gets
 * an animation that restarts itself each time it ends, so it loops for as long as the view lives.
 */
package com.galbeto.core.mediation.adapter.cards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.providers.AdvertSettingsProvider;
import com.galbeto.core.providers.advert.TemplateConfig;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdmobNativeCard extends NativeCard {
    public AdmobNativeCard(Context context) {
        super(context);
    }

    public AdmobNativeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdmobNativeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdmobNativeCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bindViews(ViewGroup container, AdsMediationAdapter adAdapter) {
        // The adapter hands back the loaded AdMob NativeAd; the type comes from this variable, and
        // every field read below comes from this object.
        NativeAd nativeAd = adAdapter.getAd();
        // With no config for this place, templateId stays 0, which selects the base layout through
        // getLayoutResource.
        TemplateConfig templateConfig = AdvertSettingsProvider.getInstance().getTemplateConfigByPlace("meeting-feed-native");
        int templateId = 0;
        if (templateConfig != null) {
            templateId = templateConfig.getId();
        }
        // The container is the root, so the layout is attached to it here; every lookup below
        // searches the container and finds nothing if this step is skipped.
        inflate(container.getContext(), getLayoutResource(templateId), container);

        // Every layout that getLayoutResource can return must contain a view with this id, because
        // the setters below call it with no null check.
        @SuppressWarnings("ConstantConditions") final NativeAdView nativeAdView = container.findViewById(R.id.native_ad_view);

        // Templates may leave out any of these views. A missing one is registered as null, and its
        // getter check below then skips that slot.
        TextView adSponsor = container.findViewById(R.id.app_ad_sponsor);
        MediaView appImage = container.findViewById(R.id.app_image);
        TextView descriptionTextView = container.findViewById(R.id.app_body);
        Button ctaButton = container.findViewById(R.id.app_call_to_action);
        TextView caption = container.findViewById(R.id.app_title);
        ImageView appIcon = container.findViewById(R.id.app_icon);
        ImageView appImageBackground = container.findViewById(R.id.image_background);
        TextView priceView = container.findViewById(R.id.app_price_view);
        RatingBar ratingBar = container.findViewById(R.id.app_rating);
        TextView storeView = container.findViewById(R.id.app_store);
        final View shine = container.findViewById(R.id.shine);

        nativeAdView.setAdvertiserView(adSponsor);
        nativeAdView.setMediaView(appImage);
        nativeAdView.setBodyView(descriptionTextView);
        nativeAdView.setCallToActionView(ctaButton);
        nativeAdView.setHeadlineView(caption);
        nativeAdView.setIconView(appIcon);
        nativeAdView.setImageView(appImageBackground);
        nativeAdView.setPriceView(priceView);
        nativeAdView.setStarRatingView(ratingBar);
        nativeAdView.setStoreView(storeView);

        // Each block below follows the same rule: skip a slot with no view, hide the view when the
        // ad has no such asset, otherwise show it and fill it.
        if (nativeAdView.getAdvertiserView() != null) {
            if (nativeAd.getAdvertiser() == null) {
                nativeAdView.getAdvertiserView().setVisibility(GONE);
            } else {
                nativeAdView.getAdvertiserView().setVisibility(VISIBLE);
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            }
        }

        if (nativeAdView.getMediaView() != null) {
            if (nativeAd.getMediaContent() == null) {
                nativeAdView.getMediaView().setVisibility(GONE);
            } else {
                nativeAdView.getMediaView().setVisibility(VISIBLE);
                nativeAdView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            }
        }

        if (nativeAdView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                nativeAdView.getBodyView().setVisibility(GONE);
            } else {
                nativeAdView.getBodyView().setVisibility(VISIBLE);
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        if (nativeAdView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() == null) {
                nativeAdView.getCallToActionView().setVisibility(GONE);
            } else {
                nativeAdView.getCallToActionView().setVisibility(VISIBLE);
                ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());

                // An empty call-to-action string would leave a blank button, so it falls back to
                // the app's btn_go text. For example, getCallToAction() returning "" shows the
                // btn_go label.
                if (((Button) nativeAdView.getCallToActionView()).getText() == null || TextUtils.isEmpty(((Button) nativeAdView.getCallToActionView()).getText())) {
                    ((Button) nativeAdView.getCallToActionView()).setText(CoreApp.getAppContext().getString(R.string.btn_go));
                }
            }
        }

        if (nativeAdView.getHeadlineView() != null) {
            if (nativeAd.getHeadline() == null) {
                nativeAdView.getHeadlineView().setVisibility(GONE);
            } else {
                nativeAdView.getHeadlineView().setVisibility(VISIBLE);
                ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            }
        }

        if (nativeAdView.getIconView() != null) {
            if (nativeAd.getIcon() == null) {
                nativeAdView.getIconView().setVisibility(GONE);
            } else {
                nativeAdView.getIconView().setVisibility(VISIBLE);
                // When the icon exists but has no drawable, the view stays visible and keeps
                // whatever image the layout gave it.
                if(nativeAd.getIcon()!= null && nativeAd.getIcon().getDrawable() != null) {
                    ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                }
            }
        }

        if (nativeAdView.getImageView() != null) {
            if (nativeAd.getImages() == null) {
                nativeAdView.getImageView().setVisibility(GONE);
            } else {
                nativeAdView.getImageView().setVisibility(VISIBLE);
                // Only the first image is used. An empty list leaves the view visible with its
                // layout default, because only a null list hides it.
                if (nativeAd.getImages().size() > 0) {
                    ((ImageView) nativeAdView.getImageView()).setImageDrawable(nativeAd.getImages().get(0).getDrawable());
                }
            }
        }

        if (nativeAdView.getPriceView() != null) {
            if (nativeAd.getPrice() == null) {
                nativeAdView.getPriceView().setVisibility(GONE);
            } else {
                nativeAdView.getPriceView().setVisibility(VISIBLE);
                ((TextView) nativeAdView.getPriceView()).setText(nativeAd.getPrice());
            }
        }

        if (nativeAdView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                nativeAdView.getStarRatingView().setVisibility(GONE);
            } else {
                nativeAdView.getStarRatingView().setVisibility(VISIBLE);
                ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            }
        }

        if (nativeAdView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                nativeAdView.getStoreView().setVisibility(GONE);
            } else {
                nativeAdView.getStoreView().setVisibility(VISIBLE);
                ((TextView) nativeAdView.getStoreView()).setText(nativeAd.getStore());
            }
        }
        // The ad is attached last, after every asset view is registered and filled, so the SDK
        // sees the complete set of views.
        nativeAdView.setNativeAd(nativeAd);

        // Only some layouts include a shine view, and the animation is skipped when the chosen one
        // has none.
        if (shine != null) {
            final Animation anim = AnimationUtils.loadAnimation(CoreApp.getAppContext(), R.anim.shine_left_right);
            shine.startAnimation(anim);
            // The listener is set after startAnimation. This still works because the animation
            // runs on later frames, so it cannot end before the listener is in place.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (shine != null) {
                        shine.startAnimation(anim);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Maps a template id to a layout. Both 0 (no config) and 1 give the base layout, 2 to 4 give
     * their own variants, and any other id, such as 7, falls back to the base layout.
     */
    private int getLayoutResource(int templateId) {
        switch (templateId) {
            case 0:
            case 1:
                return R.layout.native_card_admob;
            case 2:
                return R.layout.native_card_admob_v2;
            case 3:
                return R.layout.native_card_admob_v3;
            case 4:
                return R.layout.native_card_admob_v4;
            default:
                return R.layout.native_card_admob;
        }
    }
}
