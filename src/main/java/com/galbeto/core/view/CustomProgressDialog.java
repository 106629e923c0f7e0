/*
 * A dialog that sets its layout in onCreate and shows or hides the title view depending on whether
 * a title was passed.
 */
package com.galbeto.core.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galbeto.core.R;

/**
 * A small dialog with a spinning progress bar and an optional title under it.
 */
public class CustomProgressDialog extends Dialog {
    private final String mTitle;

    public CustomProgressDialog(Context context, String title) {
        super(context);
        mTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_progress);

        TextView title = findViewById(R.id.progress_title);
        // GONE takes the title view out of the layout entirely, unlike INVISIBLE.
        if (mTitle != null) {
            title.setText(mTitle);
        } else {
            title.setVisibility(View.GONE);
        }
    }
}
