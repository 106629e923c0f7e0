/*
 * An abstract view for one card of the feed card stack. Subclasses keep FrameLayout's constructors
 * and fill a given container from an adapter's loaded ad through bindViews.
 */
package com.galbeto.core.mediation.adapter.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galbeto.core.mediation.base.AdsMediationAdapter;

/**
 * One card of the feed card stack, showing the ad of a feed adapter.
 */
public abstract class NativeCard extends FrameLayout {
    public NativeCard(Context context) {
        super(context);
    }

    /**
     * This is the constructor the layout inflater calls when the card is declared in XML.
     */
    public NativeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This calls the FrameLayout constructor added in API level 21, so it can be used only on
     * those devices.
     */
    public NativeCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Puts the views of the adapter's loaded ad into container.
     */
    public abstract void bindViews(ViewGroup container, AdsMediationAdapter adAdapter);
}
