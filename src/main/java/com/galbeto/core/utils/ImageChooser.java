/*
 * Declares only the callback interface for receiving one chosen image file.
 */
package com.galbeto.core.utils;

import java.io.File;

/**
 * Image choosing. Only the listener that receives a chosen file is used (WebViewActivity).
 */
public class ImageChooser {

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }
}
