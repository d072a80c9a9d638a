/*
 * Exercises the password-change screen against the local server. A helper fills the old, new and
 * confirm fields and presses save, and the tests then read the latest toast and ask the server
 * which passwords log in. The first test makes a good change, which finishes the screen and stores
 * the new password's SHA-256. The second test walks through each local refusal and then a refusal
 * that only the server can give.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.velderix.reid.R;
import com.velderix.reid.ui.AccountChangePwdActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing the account password: the new one logs in next time, the old one no longer does. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends ServerCase {

    /**
     * Builds a fresh screen on each call, so no text from an earlier attempt carries over; the
     * caller checks the outcome.
     */
    private static AccountChangePwdActivity save(String old, String pwd, String confirm) {
        AccountChangePwdActivity a = Robolectric.buildActivity(AccountChangePwdActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.enter_old_password)).setText(old);
        ((EditText) a.findViewById(R.id.enter_new_password)).setText(pwd);
        ((EditText) a.findViewById(R.id.confirm_new_password)).setText(confirm);
        a.findViewById(R.id.change_password_save).performClick();
        return a;
    }

    @Test
    public void changedPasswordWorksAtNextLogin() throws Exception {
        signIn("Ann", "ann@example.com", "old123");
        final AccountChangePwdActivity a = save("old123", "new456", "new456");
        // The screen finishes only after the server answers, hence the polling.
        idleUntil(() -> a.isFinishing());
        assertEquals(text(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        // A status of "0" means the login was accepted and "1" that it was refused.
        assertEquals("0", loginStatus("ann@example.com", "new456"));
        assertEquals("1", loginStatus("ann@example.com", "old123"));
        assertEquals(SystemUtility.sha256("new456"), MyApplication.preferences.getString(Constants.PREFERENCES_PASSWORD, ""));
    }

    @Test
    public void oldPasswordIsChecked() throws Exception {
        signIn("Ann", "ann@example.com", "old123");
        // These four attempts are refused on the device without a request, so the toast is read at
        // once without idling.
        save("", "new456", "new456");
        assertEquals(text(R.string.password_pwd_empty), ShadowToast.getTextOfLatestToast());
        save("wrong", "new456", "new456");
        assertEquals(text(R.string.validation_error_old_password), ShadowToast.getTextOfLatestToast());
        save("old123", "old123", "old123");
        assertEquals(text(R.string.validation_error_old_password_equals_new), ShadowToast.getTextOfLatestToast());
        save("old123", "new456", "new789");
        assertEquals(text(R.string.password_new_pwd_not_match), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the server, since the old password still logs in.
        assertEquals("0", loginStatus("ann@example.com", "old123"));
        // the server checks the old password too: here it was changed elsewhere since this login
        server.call("user.php", "method", "modifyPassword", "id",
                MyApplication.preferences.getString(Constants.PREFERENCES_USERID, ""),
                "oldPassword", "old123", "password", "other9");
        // The app still holds old123 locally, so it passes the local checks; only the server's
        // answer can refuse it now.
        save("old123", "new456", "new456");
        idleUntil(() -> text(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));
        // The password set directly on the server stands, so the app's attempt changed nothing.
        assertEquals("0", loginStatus("ann@example.com", "other9"));
    }
}
