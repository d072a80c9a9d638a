/*
 * Tests the More tab of the home screen against the local server. A helper, also used by HelpTest,
 * switches to the tab and finds its fragment view. A second helper uploads an avatar straight to
 * the server, so the tab must pick up the new path from the user record. The tests check the
 * signed-in name, the version screen, log out through its dialog and the signed-out sign-up and
 * login entries. They also check that log out still works when a social-login flag is set.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velderix.reid.R;
import com.velderix.reid.fragments.MoreFragment;
import com.velderix.reid.ui.LoginActivity;
import com.velderix.reid.ui.MainActivity;
import com.velderix.reid.ui.SignUpActivity;
import com.velderix.reid.ui.VersionActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MultipartEntity;
import com.velderix.reid.utils.MyApplication;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

/** The More tab: signed-in name and avatar, log out with its dialog, the signed-out entries, the version. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends ServerCase {

    /** Opens the home screen on its More tab and returns the tab's view. */
    static View openMoreTab(MainActivity main) {
        // The tab switch is a fragment transaction run on the main looper; idle() flushes it so
        // the fragment exists and has a view.
        main.findViewById(R.id.main_more).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The tab is found by type among the attached fragments; if none is a MoreFragment the
        // helper fails the test.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no More tab");
    }

    /**
     * Posts a three-byte file as a multipart form to the upload URL, bypassing the UI, and returns
     * the "url" field of the JSON reply; the login token is passed to addPart alongside the field
     * name "upfile".
     */
    private static String uploadAvatar(String token) throws Exception {
        HttpPost post = new HttpPost(Constants.UPLOAD_URL);
        post.setHeader("Content-Type", "multipart/form-data; boundary=AaB03x");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart(token, "upfile", "a.png", new ByteArrayInputStream(new byte[] {1, 2, 3}));
        post.setEntity(entity);
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()))
                .getString("url");
    }

    @Test
    public void signedInUserThenLogOutThenSignedOutEntries() throws Exception {
        // signIn stores the portrait URL from before the upload, so preferences only get url once
        // the tab fetches the user record; the wait below depends on that.
        String url = uploadAvatar(signIn("Ann", "ann@example.com", "pw1234").getString("token"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);
        assertEquals("Ann", ((TextView) more.findViewById(R.id.user_name)).getText().toString());
        // When signed in, the log-out entry shows and the sign-up entry is gone.
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_login_out).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.more_sign).getVisibility());
        // the avatar path comes from the server's user record
        idleUntil(() -> url.equals(MyApplication.preferences.getString(Constants.PREFERENCES_PICTURE_PATH, "")));

        more.findViewById(R.id.ll_more_info_version).performClick();
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The version text is the build label, a tab, then the version name.
        assertEquals(text(R.string.version_build) + "\t1.0",
                ((TextView) version.findViewById(R.id.version_code)).getText().toString());

        more.findViewById(R.id.more_login_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        assertFalse(MyApplication.preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, true));
        // After log out the tab updates in place: the name is cleared and the log-out entry
        // hidden.
        assertEquals("", ((TextView) more.findViewById(R.id.user_name)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.more_login_out).getVisibility());

        // The sign-up and login entries are checked only after logging out.
        more.findViewById(R.id.more_sign).performClick();
        assertEquals(SignUpActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        more.findViewById(R.id.more_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSocialLoginWithoutItsTokenStillLogsOut() throws Exception {
        signIn("Ann", "ann@example.com", "pw1234");
        // The social-login preference is set to its yes value with no token for that service
        // stored, and log out must still clear the login.
        MyApplication.preferences.edit()
                .putString(Constants.PREFERENCES_FACEBOOK, Constants.PREFERENCES_FACEBOOK_YES).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View more = openMoreTab(main);
        more.findViewById(R.id.more_login_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.blt_set_ok_fix).performClick();
        assertFalse(MyApplication.preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, true));
    }
}
