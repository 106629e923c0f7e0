// Stand-in for the photo picker library (the app's fork of Louvre, PndMultipicker): reads the
// selection from a picker's result intent.
package com.andremion.louvre;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PndMultipicker {

    /**
     * The picked images: the items of the result's ClipData (a multiple selection), else its data
     * Uri (a single one); empty when the intent carries neither.
     */
    public static List<Uri> getSelection(Intent data) {
        List<Uri> selection = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                selection.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            selection.add(data.getData());
        }
        return selection;
    }
}
