/*
 * Binds the welcome screen's views for ButterKnife. The constructor looks up each required view by
 * ID in the source view, which defaults to the window's decor view, and assigns it to the
 * activity's fields. It also wires the retry button to retry() through a debouncing click
 * listener. unbind clears those fields and the listener, and a second unbind throws.
 */
package com.galbeto.core.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbeto.core.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  /**
   * Keeps the retry button so unbind can remove its listener.
   */
  private View view7f0a0133;

  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    target.mRequestErrorBlock = Utils.findRequiredView(source, R.id.request_error, "field 'mRequestErrorBlock'");
    target.mWelcomeTextLoading = Utils.findRequiredViewAsType(source, R.id.welcome_text_loading, "field 'mWelcomeTextLoading'", TextView.class);
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
    target.mUserIdText = Utils.findRequiredViewAsType(source, R.id.welcome_text_user_id, "field 'mUserIdText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_retry, "method 'retry'");
    view7f0a0133 = view;
    // The debouncing listener ignores rapid repeat clicks, so retry does not run several times at
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.retry(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // Clearing target first makes any later unbind call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRequestErrorBlock = null;
    target.mWelcomeTextLoading = null;
    target.mLogo = null;
    target.mUserIdText = null;

    view7f0a0133.setOnClickListener(null);
    view7f0a0133 = null;
  }
}
