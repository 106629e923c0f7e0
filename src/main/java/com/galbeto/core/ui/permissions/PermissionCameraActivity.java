/*
 * Shows a screen explaining why camera access is needed, and returns RESULT_OK or RESULT_CANCELED
 * to the caller once the outcome is known. onCreate sets up the same views in one of two ways,
 * depending on whether the platform would show a rationale for CAMERA: an in-app request button,
 * or a button that opens the app's system settings page. The request path asks for CAMERA and
 * WRITE_EXTERNAL_STORAGE together and finishes with the grant result. The settings path finishes
 * in onActivityResult after rechecking both permissions. The view fields are read right after
 * super.onCreate, so they must already be bound by then.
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
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.jakewharton.rxbinding3.view.RxView;
import com.safedk.android.utils.Logger;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionCameraActivity extends BaseActivity {

    /**
     * Request code for the settings screen; onActivityResult acts only on results that carry this
     * value.
     */
    public static final int PERMISSION_REQUEST_CODE = 666;

    @BindView(R.id.btn_settings)
    View mBtnSettings;

    @BindView(R.id.btn_request)
    View mBtnRequest;

    @BindView(R.id.permission_camera_title)
    TextView mTitle;

    @BindView(R.id.permission_camera_text)
    TextView mText;

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics event sent on every start, including when the user comes back from the
        // settings screen.
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "PHOTO", "activity_permission_camera_on_start");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // shouldShowRequestPermissionRationale returns false after a permanent denial, but also
        // before any request and when the permission is already granted, so those states also get
        // the settings button and the second set of texts.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            mBtnSettings.setVisibility(View.VISIBLE);
            mBtnRequest.setVisibility(View.GONE);

            mTitle.setText(R.string.permission_camera_title_2);
            mText.setText(getString(R.string.permission_camera_text_2, getString(R.string.app_name)));
        } else {
            mBtnSettings.setVisibility(View.GONE);
            mBtnRequest.setVisibility(View.VISIBLE);

            mTitle.setText(R.string.permission_camera_title_1);
            mText.setText(getString(R.string.permission_camera_text_1, getString(R.string.app_name)));
        }

        // Each click on the request button shows the runtime prompt for both permissions. ensure
        // emits true only when all of them are granted, and the activity then finishes with the
        // matching result.
        RxView
                .clicks(mBtnRequest)
                .compose(
                        new RxPermissions(this)
                                .ensure(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ).subscribe(
                accepted -> {
                    setResult(accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    finish();
                },
                error -> {
                }
        );
    }

    @OnClick(R.id.btn_cancel)
    public void btnCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.btn_settings)
    public void btnSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        safedk_PermissionCameraActivity_startActivityForResult_c49a149e8a85653347c1eb4cf5a50b54(this, intent, PERMISSION_REQUEST_CODE);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_permission_camera;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read here; the live grant state decides the result instead, and both
        // permissions must be granted for RESULT_OK, matching the in-app request.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Logs the call and starts the intent for a result; a null intent is ignored.
    public static void safedk_PermissionCameraActivity_startActivityForResult_c49a149e8a85653347c1eb4cf5a50b54(PermissionCameraActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/galbeto/core/ui/permissions/PermissionCameraActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
