/*
 * Defines the calls through which page bridge code drives the hosting screen: ad loading and
 * display, card and inline ad visibility, cookies, the sign-up step and logout.
 */
package com.galbeto.core.ui.webview;

/**
 * What the web view screen offers to the page's bridge (WebAppInterface) and to the bridge
 * methods. WebViewActivity implements it.
 */
public interface WebViewListener {

    /**
     * Runs the script in the page, on the main thread.
     */
    void evaluateJavascript(String jsString);

    void startLoadAd(String placement);

    void startLoadInlineAd(String placement, long delay);

    void showAdvert(String placement, long delay, String fakePlacement);

    /**
     * The only call here that returns a value to its caller.
     */
    String getAdStatus(String placement);

    void hideCardAd();

    void showInlineAdvert();

    void hideInlineAdvert();

    void clearCookies();

    void showSignup();

    void hideSignup();

    void logout();
}
