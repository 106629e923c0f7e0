// Stand-in for CardStackView (com.yuyakaido.android.cardstackview): a RecyclerView showing its items
// as a stack of cards, laid out by CardStackLayoutManager.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class CardStackView extends RecyclerView {

    public CardStackView(Context context) {
        super(context);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Swipes the top card away to the right, at once (no animation).
     */
    public void swipe() {
        // The library takes the direction from the layout manager's swipe animation setting.
        if (getLayoutManager() instanceof CardStackLayoutManager) {
            ((CardStackLayoutManager) getLayoutManager()).swipeTopCard(Direction.Right, false);
        }
    }
}
