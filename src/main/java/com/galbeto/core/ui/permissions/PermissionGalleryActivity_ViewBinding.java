/*
 * Wires PermissionGalleryActivity's view fields and its settings and cancel click handlers to the
 * layout, and clears them in unbind. Each view is found by id and must exist, or the lookup
 * throws. The two clickable views are kept in fields so unbind can remove their listeners.
 * btn_request is only stored, since the activity listens to its clicks through RxView.
 */
package com.galbeto.core.ui.permissions;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbeto.core.R;

public class PermissionGalleryActivity_ViewBinding implements Unbinder {
    private PermissionGalleryActivity target;

    private View view7f0a012d;
    private View view7f0a0123;

    public PermissionGalleryActivity_ViewBinding(PermissionGalleryActivity target) {
        // The decor view is the lookup root, so this constructor works only after the content view
        // is set.
        this(target, target.getWindow().getDecorView());
    }

    public PermissionGalleryActivity_ViewBinding(final PermissionGalleryActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btn_settings, "field 'mBtnSettings' and method 'btnSettings'");
        target.mBtnSettings = view;
        view7f0a012d = view;
        // Rapid repeat clicks are ignored, so a double tap starts the settings screen once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnSettings();
            }
        });
        target.mBtnRequest = Utils.findRequiredView(source, R.id.btn_request, "field 'mBtnRequest'");
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.permission_gallery_title, "field 'mTitle'", TextView.class);
        target.mText = Utils.findRequiredViewAsType(source, R.id.permission_gallery_text, "field 'mText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'btnCancel'");
        view7f0a0123 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnCancel();
            }
        });
    }

    @Override
    public void unbind() {
        PermissionGalleryActivity target = this.target;
        // Clearing target first makes any later call throw, so unbind can run only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBtnSettings = null;
        target.mBtnRequest = null;
        target.mTitle = null;
        target.mText = null;

        view7f0a012d.setOnClickListener(null);
        view7f0a012d = null;
        view7f0a0123.setOnClickListener(null);
        view7f0a0123 = null;
    }
}
