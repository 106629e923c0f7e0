/*
 * Keeps one pending file request at a time. onShowFileChooser stores the callback and capture
 * flag, and handleCallback answers and clears them. mPermissionPending marks that the last request
 * went to a permission screen, so that screen's empty result is read as a prompt to open the
 * picker rather than as a cancel.
 */
package com.galbeto.core.webapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.galbeto.core.ui.permissions.PermissionCameraActivity;
import com.galbeto.core.ui.permissions.PermissionGalleryActivity;
import com.galbeto.core.ui.webview.WebViewActivity;
import com.galbeto.core.webapp.pickerphoto.PickPhotoMethod;

import java.util.List;

/**
 * Answers the page's file chooser with photos. It keeps the page's callback and opens the picker
 * (PickPhotoMethod). Without the storage permission it first opens PermissionGalleryActivity, or
 * PermissionCameraActivity when the page asks for capture. Both are started for result with
 * PickPhotoMethod.RequestCodePicker, so their result reaches handleCallback through
 * WebViewActivity.onActivityResult with no selection; handleCallback then opens the picker if
 * the permission is now granted, else answers the page with null.
 */
public class WebViewChromeClient extends WebChromeClient {
    private final WebViewActivity mActivity;
    /**
     * Holds the latest page request and is set to null once answered, so the same callback is
     * never answered twice.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private boolean mCapture;
    private boolean mPermissionPending;

    public WebViewChromeClient(WebViewActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        mFilePathCallback = filePathCallback;
        // The capture flag also decides which permission screen opens and whether the camera
        // permission is required.
        mCapture = fileChooserParams != null && fileChooserParams.isCaptureEnabled();
        if (hasPermission()) {
            PickPhotoMethod.openPicker(mActivity);
        } else {
            mPermissionPending = true;
            Intent intent = new Intent(mActivity, mCapture ? PermissionCameraActivity.class : PermissionGalleryActivity.class);
            mActivity.startActivityForResult(intent, PickPhotoMethod.RequestCodePicker);
        }
        // Returning true tells WebView that this client will answer filePathCallback itself.
        return true;
    }

    /**
     * Answers the kept callback with the picked photos, or null when nothing was picked. Right
     * after a permission screen it opens the picker instead, once the permission is granted.
     */
    public void handleCallback(List<Uri> uris) {
        // The flag is cleared before branching, so only the first result after a permission screen
        // gets the retry; a second empty result answers null.
        boolean afterPermissionScreen = mPermissionPending;
        mPermissionPending = false;
        if (afterPermissionScreen && (uris == null || uris.isEmpty()) && hasPermission()) {
            PickPhotoMethod.openPicker(mActivity);
            return;
        }

        // There is nothing to answer when no request is stored, for example when a result arrives
        // after the callback was already used.
        if (mFilePathCallback == null) return;
        // An empty or null list is sent as null, which WebView treats as a cancel so the page can
        // ask again.
        mFilePathCallback.onReceiveValue(uris == null || uris.isEmpty() ? null : uris.toArray(new Uri[0]));
        // Cleared after answering, since a callback from onShowFileChooser may be answered only
        // once.
        mFilePathCallback = null;
    }

    /**
     * The storage permission the permission screens ask for, plus the camera for a capture.
     */
    private boolean hasPermission() {
        return granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && (!mCapture || granted(Manifest.permission.CAMERA));
    }

    private boolean granted(String permission) {
        // ContextCompat also covers API levels before runtime permissions, where install-time
        // grants report as granted.
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
