// Stand-in for the yancy ImageSelector library (com.yancy.imageselector), not served here: opens the picker
// for a result. The picked paths come back in the extra "select_result" (ArrayList<String>) with RESULT_OK.
package com.yancy.imageselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class ImageSelector {

    private ImageSelector() {
    }

    public static void open(Activity activity, ImageConfig config) {
        activity.startActivityForResult(intent(activity, config), config.getRequestCode());
    }

    public static void open(Fragment fragment, ImageConfig config) {
        fragment.startActivityForResult(intent(fragment.getActivity(), config), config.getRequestCode());
    }

    private static Intent intent(Context context, ImageConfig config) {
        Intent intent = new Intent(context, ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.EXTRA_CONFIG, config);
        return intent;
    }
}
