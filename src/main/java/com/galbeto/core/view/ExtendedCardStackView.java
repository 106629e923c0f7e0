/*
 * A subclass of CardStackView that forwards only the code and XML inflation constructors and adds
 * no behaviour of its own.
 */
package com.galbeto.core.view;

import android.content.Context;
import android.util.AttributeSet;

import com.yuyakaido.android.cardstackview.CardStackView;

/**
 * The card stack of the web view screen, where feed ads are shown as cards.
 */
public class ExtendedCardStackView extends CardStackView {
    public ExtendedCardStackView(Context context) {
        super(context);
    }

    public ExtendedCardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
