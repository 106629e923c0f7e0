/*
 * Contract for an ad place: a caller sets a listener, runs init with or without a container, and
 * calls showAdvert with a placement. Inline places use the container and the placeholder view;
 * full-screen places ignore them.
 */
package com.galbeto.core.mediation.place;

import android.content.Context;
import android.view.ViewGroup;

import com.galbeto.core.mediation.base.OnAdStateListener;
import com.galbeto.core.ui.base.BaseActivity;

/**
 * An ad place the web view screen loads and shows by its placement name.
 */
public interface IMediationPlaceable {
    void setAdStateListener(OnAdStateListener listener);

    void init(Context context, BaseActivity activity);

    void init(Context context, BaseActivity activity, ViewGroup container);

    void showPseudoView(Context context, ViewGroup container);

    boolean isAdLoaded();

    int showAdvert(String fakePlaceId);

    void destroy();
}
