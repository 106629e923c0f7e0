/*
 * Builds one of two image-picking intents from saved settings and starts it for result. The chosen
 * images come back to the activity's result handler under RequestCodePicker. The system picker is
 * used only when the setting is on and the SDK is 33 or higher. Otherwise an image content chooser
 * that allows several at once is used.
 */
package com.galbeto.core.webapp.pickerphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

import com.galbeto.core.utils.SharedPrefs;

/**
 * Opens the photo picker for result with RequestCodePicker, as the page's "picker_photo" settings
 * say: the system photo picker (at most key_max_photo_count photos) when key_photo_picker is set
 * and the device has it (Android 13+), else any app that gives images, several at once.
 */
public class PickPhotoMethod {
    /**
     * The activity's result for either intent arrives with this request code.
     */
    public static final int RequestCodePicker = 7001;

    public static void openPicker(Activity activity) {
        Intent intent;
        if (SharedPrefs.getInstance().getBoolean(SharedPrefs.KEY_PHOTO_PICKER) && Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // The photo picker takes a maximum above 1 only; without one it picks a single photo.
            int maxCount = SharedPrefs.getInstance().getInt(SharedPrefs.KEY_MAX_PHOTO_COUNT);
            if (maxCount > 1) {
                // A saved count of 5 asks for 5 when the platform limit is larger; a bigger count
                // is capped at the limit.
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(maxCount, MediaStore.getPickImagesMaxLimit()));
            }
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, RequestCodePicker);
    }
}
