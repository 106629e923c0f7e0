/*
 * Backs a RecyclerView card stack with native ad card views that are each built once and then
 * moved between recycled frame holders. createFeedItem builds a card matching the loaded mediation
 * adapter, wires the card's close control to the manual-swipe listener and appends it.
 * onBindViewHolder then reparents that same card view into whichever holder frame shows its
 * position. Cards are never removed here, so positions equal insertion order.
 */
package com.galbeto.core.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.adapter.AdmobNativeFeedAdapter;
import com.galbeto.core.mediation.adapter.MaxNativeFeedAdapter;
import com.galbeto.core.mediation.adapter.cards.AdmobNativeCard;
import com.galbeto.core.mediation.adapter.cards.MaxNativeCard;
import com.galbeto.core.mediation.adapter.cards.NativeCard;
import com.galbeto.core.mediation.base.AdsMediationAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of the feed card stack, one per presented feed ad, in the order they were presented. A
 * card's close control asks for a manual swipe.
 */
public class CardStackAdapter extends RecyclerView.Adapter<CardStackAdapter.CardHolder> {

    public interface ManualSwipeListener {
        void onManualSwipe();
    }

    /**
     * Card views kept for the adapter's lifetime. The list index is the adapter position, and the
     * same view instance is reused on every bind.
     */
    private final List<NativeCard> mCards = new ArrayList<>();
    private ManualSwipeListener mManualSwipeListener;
    private Context mContext;

    public void setManualSwipeListener(ManualSwipeListener listener) {
        mManualSwipeListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mContext = recyclerView.getContext();
    }

    /**
     * Makes the card for a feed adapter's loaded ad and adds it to the stack. Adapters of other kinds
     * are ignored.
     */
    public void createFeedItem(AdsMediationAdapter adAdapter) {
        // Before the adapter is attached there is no RecyclerView context, so the card is built
        // with the application context.
        Context context = mContext != null ? mContext : CoreApp.getAppContext();
        NativeCard card;
        if (adAdapter instanceof MaxNativeFeedAdapter) {
            card = new MaxNativeCard(context);
        } else if (adAdapter instanceof AdmobNativeFeedAdapter) {
            card = new AdmobNativeCard(context);
        } else {
            return;
        }
        card.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The card binds the adapter's ad into its own views before it is stored, so it is
        // complete when first shown.
        card.bindViews(card, adAdapter);
        View close = card.findViewById(R.id.card_ad_close);
        if (close != null) {
            close.setOnClickListener(v -> {
                // The listener is read at click time, so one set after the card was made still
                // receives the swipe request.
                if (mManualSwipeListener != null) mManualSwipeListener.onManualSwipe();
            });
        }
        mCards.add(card);
        // The new card was appended, so its position is the last index; for example, a size of 3
        // gives position 2.
        notifyItemInserted(mCards.size() - 1);
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new CardHolder(frame);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        NativeCard card = mCards.get(position);
        // When the card already sits in this frame, detaching and re-adding it would change
        // nothing.
        if (card.getParent() == holder.mFrame) return;
        holder.mFrame.removeAllViews();
        // A view can have only one parent, so a card still held by another recycled frame must
        // leave it first; addView throws otherwise.
        if (card.getParent() != null) ((ViewGroup) card.getParent()).removeView(card);
        holder.mFrame.addView(card);
    }

    @Override
    public int getItemCount() {
        return mCards.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final FrameLayout mFrame;

        CardHolder(FrameLayout frame) {
            super(frame);
            mFrame = frame;
        }
    }
}
