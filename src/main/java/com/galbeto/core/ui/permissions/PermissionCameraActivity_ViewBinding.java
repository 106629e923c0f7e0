/*
 * Connects PermissionCameraActivity's annotated fields and click handlers to the views in its
 * layout, and undoes that in unbind. The constructors look up each view by id, assign it to the
 * activity's field, and attach debouncing listeners to the settings and cancel buttons.
 * btn_request gets no listener here because the activity subscribes to its clicks itself. unbind
 * may be called only once and clears every field and listener it set.
 */
package com.galbeto.core.ui.permissions;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbeto.core.R;

public class PermissionCameraActivity_ViewBinding implements Unbinder {
    private PermissionCameraActivity target;

    private View view7f0a012d;
    private View view7f0a0123;

    public PermissionCameraActivity_ViewBinding(PermissionCameraActivity target) {
        // Uses the window's decor view as the search root, so the layout must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public PermissionCameraActivity_ViewBinding(final PermissionCameraActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent, naming the field and method in its
        // message.
        view = Utils.findRequiredView(source, R.id.btn_settings, "field 'mBtnSettings' and method 'btnSettings'");
        target.mBtnSettings = view;
        view7f0a012d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnSettings();
            }
        });
        target.mBtnRequest = Utils.findRequiredView(source, R.id.btn_request, "field 'mBtnRequest'");
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.permission_camera_title, "field 'mTitle'", TextView.class);
        target.mText = Utils.findRequiredViewAsType(source, R.id.permission_camera_text, "field 'mText'", TextView.class);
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
        PermissionCameraActivity target = this.target;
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
