/*
 * Binds five views from WebViewActivity's layout to its fields by id, checking each view's type,
 * and nulls them again in unbind. No click listeners are set, so unbind only clears fields; a
 * second unbind throws because target is already null.
 */
package com.galbeto.core.ui.webview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;
import com.galbeto.core.view.ExtendedCardStackView;

public class WebViewActivity_ViewBinding implements Unbinder {
    private WebViewActivity target;

    public WebViewActivity_ViewBinding(WebViewActivity target) {
        // Searches from the window's decor view, so the content view must be set first.
        this(target, target.getWindow().getDecorView());
    }

    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;

        target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
        // The webView field is typed as LollipopFixedWebView, so the view with this id must be
        // that class or the type check throws.
        target.webView = Utils.findRequiredViewAsType(source, R.id.webView_login, "field 'webView'", LollipopFixedWebView.class);
        target.mTextLoading = Utils.findRequiredViewAsType(source, R.id.text_loading, "field 'mTextLoading'", TextView.class);
        target.mSignupContainer = Utils.findRequiredViewAsType(source, R.id.signup_container, "field 'mSignupContainer'", FrameLayout.class);
        target.mCardStackView = Utils.findRequiredViewAsType(source, R.id.card_stack_view, "field 'mCardStackView'", ExtendedCardStackView.class);
    }

    @Override
    public void unbind() {
        WebViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLogo = null;
        target.webView = null;
        target.mTextLoading = null;
        target.mSignupContainer = null;
        target.mCardStackView = null;
    }
}
