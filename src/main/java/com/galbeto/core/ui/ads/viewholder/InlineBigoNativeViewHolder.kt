/*
 * Builds the inline view for a Bigo native ad. createView records the provider unit, inflates the
 * ad layout and fills its text fields from the NativeAd. It then passes the views to the SDK
 * through registerViewForInteraction. When the ad is null, the inflated layout comes back empty
 * and nothing is registered.
 */
package com.galbeto.core.ui.ads.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.galbeto.core.R
import com.galbeto.core.mediation.model.AdsProviderUnit

import sg.bigo.ads.api.AdOptionsView
import sg.bigo.ads.api.MediaView
import sg.bigo.ads.api.NativeAd

class InlineBigoNativeViewHolder : InlineBaseViewHolder() {

    companion object {

        fun createView(
            context: Context,
            viewGroup: ViewGroup,
            ad: NativeAd?,
            unit: AdsProviderUnit
        ): View {
            // The unit is set before inflation, and it is set even when ad is null.
            setProviderUnit(unit)
            // The view is inflated with attachToRoot false, so it comes back detached and the
            // caller adds it to a parent.
            val view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_inline_ad_bigo_native, viewGroup, false)
            val container: RelativeLayout = view.findViewById(R.id.ad_inline_layout_container)
            val headline: TextView = view.findViewById(R.id.ad_inline_headline)
            val body: TextView = view.findViewById(R.id.ad_inline_body)
            val advertiser: TextView = view.findViewById(R.id.ad_inline_advertiser_name)
            val cta: Button = view.findViewById(R.id.ad_inline_btn_go)
            val mediaView: MediaView = view.findViewById(R.id.ad_inline_media)
            val icon: ImageView = view.findViewById(R.id.ad_inline_icon)
            val warning: TextView = view.findViewById(R.id.ad_inline_warning)
            val adOptionsView: AdOptionsView = view.findViewById(R.id.native_option_view)
            if (ad != null) {
                // Numeric tags go only on the headline, body, button and warning. The advertiser
                // text gets none.
                headline.tag = 2
                headline.text = ad.title
                body.tag = 6
                body.text = ad.description
                advertiser.text = ad.advertiser
                cta.tag = 7
                cta.text = ad.callToAction
                warning.tag = 8
                warning.text = ad.warning
                // Only the headline, body and button are passed as clickable. The media view, icon
                // and options view are separate arguments, and the advertiser and warning texts
                // are left out.
                val clickableViews: List<View> = mutableListOf(headline, body, cta)
                ad.registerViewForInteraction(
                    container,
                    mediaView,
                    icon,
                    adOptionsView,
                    clickableViews
                )
            }
            // The same view is returned whether or not an ad was bound.
            return view
        }
    }
}
