/*
 * Shows a screen explaining why storage write access is needed, and returns RESULT_OK or
 * RESULT_CANCELED to the caller. onCreate chooses between an in-app request button and a button
 * that opens the app's system settings page, depending on whether the platform would show a
 * rationale for WRITE_EXTERNAL_STORAGE. The request path finishes with the grant result from the
 * runtime prompt. The settings path finishes in onActivityResult after rechecking the permission.
 * Cancel finishes with RESULT_CANCELED from either state.
 */
package com.galbeto.core.ui.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.galbeto.core.R;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.jakewharton.rxbinding3.view.RxView;
import com.safedk.android.utils.Logger;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionGalleryActivity extends BaseActivity {

    /**
     * Marks the settings screen's result in onActivityResult; results with other request codes go
     * straight to the superclass.
     */
    public static final int PERMISSION_REQUEST_CODE = 999;

    @BindView(R.id.btn_settings)
    View mBtnSettings;

    @BindView(R.id.btn_request)
    View mBtnRequest;

    @BindView(R.id.permission_gallery_title)
    TextView mTitle;

    @BindView(R.id.permission_gallery_text)
    TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A false answer covers a permanent denial, but also the states before any request and
        // after a grant, so those also show the settings button and the second set of texts.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mBtnSettings.setVisibility(View.VISIBLE);
            mBtnRequest.setVisibility(View.GONE);

            mTitle.setText(R.string.permission_gallery_title_2);
            // The app name fills the placeholder in the explanatory text.
            mText.setText(getString(R.string.permission_gallery_text_2, getString(R.string.app_name)));
        } else {
            mBtnSettings.setVisibility(View.GONE);
            mBtnRequest.setVisibility(View.VISIBLE);

            mTitle.setText(R.string.permission_gallery_title_1);
            mText.setText(getString(R.string.permission_gallery_text_1, getString(R.string.app_name)));
        }

        // Every click on btn_request shows the runtime prompt. ensure emits one true or false per
        // click, true only if the permission is granted, and that value becomes the activity
        // result.
        RxView
                .clicks(mBtnRequest)
                .compose(
                        new RxPermissions(this)
                                .ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ).subscribe(
                accepted -> {
                    setResult(accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    finish();
                },
                error -> {
                }
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent without a provider argument, unlike the camera screen's call.
        MetricaManager.getInstance().send("PHOTO", "activity_permission_external_storage_on_start");
    }

    @OnClick(R.id.btn_cancel)
    public void btnCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.btn_settings)
    public void btnSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        safedk_PermissionGalleryActivity_startActivityForResult_d9f1d2434f3518bafdf1e9e9c02126cc(this, intent, PERMISSION_REQUEST_CODE);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_permission_gallery;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // resultCode from the settings screen is ignored; the live grant state decides the
            // result, and the activity finishes either way.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Logs the call and starts the intent for a result; a null intent is ignored.
    public static void safedk_PermissionGalleryActivity_startActivityForResult_d9f1d2434f3518bafdf1e9e9c02126cc(PermissionGalleryActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/galbeto/core/ui/permissions/PermissionGalleryActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
