// Stand-in for the Facebook Android SDK (com.facebook.login.widget.ProfilePictureView); callers only use its
// log tag.
package com.facebook.login.widget;

public class ProfilePictureView {

    public static final String TAG = ProfilePictureView.class.getSimpleName();

    private ProfilePictureView() {
    }
}
