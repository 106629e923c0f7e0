/*
 * Routes every constructor through getFixedContext. On API 21 and 22 it wraps the given context in
 * a configuration context built from a new Configuration; on other versions it passes the context
 * unchanged.
 */
package com.galbeto.core.ui.webview;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that can be inflated on Android 5.0-5.1, where inflating a WebView with the
 * appcompat context crashes with a resources error. There it gets a context with a fresh
 * configuration; on every other version it is a plain WebView.
 */
public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        // getFixedContext is static because only static code may run before the superclass
        // constructor call.
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
