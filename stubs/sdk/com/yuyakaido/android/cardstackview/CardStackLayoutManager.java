// Stand-in for CardStackView (com.yuyakaido.android.cardstackview): lays the adapter's items out as a
// stack (the top card in front, up to visibleCount cards, each further one scaled down and shifted
// by the StackFrom side). A swipe, by CardStackView.swipe() or by dragging the top card past the
// threshold in an allowed direction, moves the top position on at once (no animation) and reports
// onCardSwiped then onCardDisappeared; a shorter drag snaps back and reports onCardCanceled.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private final Context mContext;
    private final CardStackListener mListener;
    private StackFrom mStackFrom = StackFrom.None;
    private int mVisibleCount = 3;
    private float mTranslationInterval = 8.0f;
    private float mScaleInterval = 0.95f;
    private float mSwipeThreshold = 0.3f;
    private float mMaxDegree = 20.0f;
    private List<Direction> mDirections = Direction.HORIZONTAL;
    private boolean mCanScrollHorizontal = true;
    private boolean mCanScrollVertical = true;
    private SwipeableMethod mSwipeableMethod = SwipeableMethod.AutomaticAndManual;

    /** Adapter position of the card on top; cards before it have been swiped away. */
    private int mTopPosition = 0;
    private int mAppearedPosition = -1;
    /** How far the top card is dragged, in px. */
    private float mDx;
    private float mDy;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setStackFrom(StackFrom stackFrom) {
        mStackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        mVisibleCount = visibleCount;
        requestLayout();
    }

    /** The shift between stacked cards, in dp. */
    public void setTranslationInterval(float translationInterval) {
        mTranslationInterval = translationInterval;
        requestLayout();
    }

    public void setScaleInterval(float scaleInterval) {
        mScaleInterval = scaleInterval;
        requestLayout();
    }

    /** The drag, as a share of half the stack's width or height, that makes a swipe. */
    public void setSwipeThreshold(float swipeThreshold) {
        mSwipeThreshold = swipeThreshold;
    }

    public void setMaxDegree(float maxDegree) {
        mMaxDegree = maxDegree;
    }

    public void setDirections(List<Direction> directions) {
        mDirections = directions;
    }

    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
        mCanScrollHorizontal = canScrollHorizontal;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        mCanScrollVertical = canScrollVertical;
    }

    public void setSwipeableMethod(SwipeableMethod swipeableMethod) {
        mSwipeableMethod = swipeableMethod;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        float density = mContext.getResources().getDisplayMetrics().density;
        int last = Math.min(mTopPosition + mVisibleCount, state.getItemCount()) - 1;
        // Back to front, so the top card is added last and drawn over the others.
        for (int position = last; position >= mTopPosition; position--) {
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            layoutDecoratedWithMargins(card, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            int depth = position - mTopPosition;
            // The scale and shift stay fixed while the top card is dragged, while the library
            // eases the cards behind towards their next place as the drag ratio grows.
            float scale = 1.0f - depth * (1.0f - mScaleInterval);
            float shift = depth * mTranslationInterval * density;
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setTranslationY(mStackFrom == StackFrom.Top ? -shift : mStackFrom == StackFrom.Bottom ? shift : 0.0f);
            card.setTranslationX(0.0f);
            card.setRotation(0.0f);
        }
        View top = findViewByPosition(mTopPosition);
        if (top != null) {
            applyDrag(top);
            if (mAppearedPosition != mTopPosition) {
                mAppearedPosition = mTopPosition;
                final int position = mTopPosition;
                new Handler(Looper.getMainLooper()).post(() -> mListener.onCardAppeared(top, position));
            }
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return mSwipeableMethod.canSwipeManually() && mCanScrollHorizontal;
    }

    @Override
    public boolean canScrollVertically() {
        return mSwipeableMethod.canSwipeManually() && mCanScrollVertical;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return drag(dx, 0) ? dx : 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return drag(0, dy) ? dy : 0;
    }

    /**
     * A scroll of the RecyclerView drags the top card the other way (the finger's way).
     */
    private boolean drag(int dx, int dy) {
        View top = findViewByPosition(mTopPosition);
        if (top == null) return false;
        mDx -= dx;
        mDy -= dy;
        applyDrag(top);
        mListener.onCardDragging(dragDirection(), dragRatio());
        return true;
    }

    private void applyDrag(View top) {
        top.setTranslationX(mDx);
        top.setTranslationY(mDy);
        top.setRotation(mMaxDegree * mDx / Math.max(getWidth(), 1));
    }

    private Direction dragDirection() {
        if (Math.abs(mDx) >= Math.abs(mDy)) {
            return mDx < 0 ? Direction.Left : Direction.Right;
        }
        return mDy < 0 ? Direction.Top : Direction.Bottom;
    }

    private float dragRatio() {
        boolean horizontal = Math.abs(mDx) >= Math.abs(mDy);
        float drag = horizontal ? Math.abs(mDx) : Math.abs(mDy);
        float half = Math.max(horizontal ? getWidth() : getHeight(), 1) / 2.0f;
        return Math.min(drag / half, 1.0f);
    }

    /**
     * The user let go: a long enough drag in an allowed direction swipes the card, any other snaps it
     * back.
     */
    @Override
    public void onScrollStateChanged(int state) {
        if (state != RecyclerView.SCROLL_STATE_IDLE || (mDx == 0 && mDy == 0)) return;
        Direction direction = dragDirection();
        // Only the drag's length counts here, while the library also swipes on a fast fling that
        // is shorter than the threshold.
        boolean swiped = dragRatio() >= mSwipeThreshold && mDirections.contains(direction);
        mDx = 0;
        mDy = 0;
        if (swiped) {
            swipeTopCard(direction, true);
        } else {
            requestLayout();
            mListener.onCardCanceled();
        }
    }

    /**
     * Swipes the top card away: it is no longer laid out and the next card comes to the top.
     */
    void swipeTopCard(Direction direction, boolean manual) {
        if (manual ? !mSwipeableMethod.canSwipeManually() : !mSwipeableMethod.canSwipeAutomatically()) return;
        if (mTopPosition >= getItemCount()) return;
        View top = findViewByPosition(mTopPosition);
        int position = mTopPosition;
        mTopPosition++;
        mDx = 0;
        mDy = 0;
        requestLayout();
        mListener.onCardSwiped(direction);
        mListener.onCardDisappeared(top, position);
    }
}
