// Stand-in for the yancy ImageSelector library (com.yancy.imageselector), not served here: the image loader
// the picker shows its thumbnails with (the app passes utils.GlideLoader).
package com.yancy.imageselector;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Context context, String path, ImageView imageView);
}
