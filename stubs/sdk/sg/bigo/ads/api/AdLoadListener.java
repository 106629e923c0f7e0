// Stand-in for the Bigo Ads SDK: the result of a loader's request.
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onError(AdError error);

    void onAdLoaded(T ad);
}
