/*
 * Lifecycle callbacks an adapter sends to its base: a load starts, then succeeds or fails; after
 * that come shown, open, watched, clicked, close or display failure.
 */
package com.galbeto.core.mediation.base;

/**
 * Callbacks from the adapters to the mediation base.
 */
public interface AdsMediationListeners {
    void onStartLoad();

    void onSuccessLoad(String networkName, String networkPlacementId);

    void onErrorLoad();

    void onShown();

    void onOpen();

    void onClose();

    void onWatched();

    void onClicked(String adNetworkName, String adNetworkPlacementId, boolean includePrecision);

    void onDisplayFailed();
}
