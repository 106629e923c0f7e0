// Stand-in for CardStackView (com.yuyakaido.android.cardstackview): which swipes are allowed, by code
// (CardStackView.swipe) and/or by the user's drag.
package com.yuyakaido.android.cardstackview;

public enum SwipeableMethod {
    AutomaticAndManual, Automatic, Manual, None;

    boolean canSwipeAutomatically() {
        return this == AutomaticAndManual || this == Automatic;
    }

    boolean canSwipeManually() {
        return this == AutomaticAndManual || this == Manual;
    }
}
