/*
 * Keeps one static provider unit shared by all inline holders; each setProviderUnit call
 * overwrites it for everyone.
 */
package com.galbeto.core.ui.ads.viewholder;

import com.galbeto.core.mediation.model.AdsProviderUnit;

/**
 * Base of the inline ad view holders: holds the unit of the inline ad being shown.
 */
public class InlineBaseViewHolder {
    protected static AdsProviderUnit sProviderUnit;

    public static void setProviderUnit(AdsProviderUnit providerUnit) {
        sProviderUnit = providerUnit;
    }
}
