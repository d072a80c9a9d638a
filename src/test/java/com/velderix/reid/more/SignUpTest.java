/*
 * Tests sign-up against the local server. A helper fills the four fields, and another drags the
 * month wheel one step, so the birth date sent can be checked. A good sign-up must finish the
 * screen, start LoginActivity and store the password digest. Logging in there with the same email
 * and password must then succeed. The second test covers a blank field and a mismatch refused on
 * the device, then an occupied email, a malformed email and a stopped server.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velderix.reid.R;
import com.velderix.reid.ui.LoginActivity;
import com.velderix.reid.ui.SignUpActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign up: the account is made on the server with the picked birth date, then the login screen follows. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends ServerCase {
    /** What the app keeps for the password "pw1234": its SHA-256 digest, never the password. */
    private static final String PW1234_SHA256 = "fb72a905a57f81e8358e432b7c699ff6987200697366167e4ba962953b072868";

    /**
     * Fills the fields on a fresh screen without pressing sign up, so each caller decides when to
     * submit.
     */
    private static SignUpActivity fill(String name, String email, String pwd, String rePwd) {
        SignUpActivity sign = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) sign.findViewById(R.id.et_sign_username)).setText(name);
        ((EditText) sign.findViewById(R.id.et_sign_email)).setText(email);
        ((EditText) sign.findViewById(R.id.et_sign_pwd)).setText(pwd);
        ((EditText) sign.findViewById(R.id.et_sign_re_password)).setText(rePwd);
        return sign;
    }

    /** Drags a picker wheel up by one entry and lets go. */
    private static void turnOnce(View picker) {
        // The picker must be laid out; a zero height would make the drag zero.
        int h = picker.getHeight();
        assertTrue(h > 0);
        long t = SystemClock.uptimeMillis();
        // The drag presses at the vertical middle, moves up by a fifth of the height and releases
        // there, all with one timestamp; for a 100-pixel wheel it goes from 50 to 30.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, h / 2f, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, h / 2f - h * 0.2f, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, h / 2f - h * 0.2f, 0));
    }

    @Test
    public void signUpThenLogInWithTheSameEmailAndPassword() throws Exception {
        final SignUpActivity sign = fill("Ann", "ann@example.com", "pw1234", "pw1234");
        // The server later reports 1993/08/15, so only the month wheel changed the date sent.
        turnOnce(sign.findViewById(R.id.mon_pv)); // July, the middle entry, turns to August
        sign.findViewById(R.id.tv_sign_up).performClick();
        // The screen finishes only after the server's answer.
        idleUntil(() -> sign.isFinishing());
        Intent next = shadowOf(sign).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Sign-up alone already stores the digest, before any login.
        assertEquals(PW1234_SHA256, MyApplication.preferences.getString(Constants.PREFERENCES_PASSWORD, ""));

        // Built from the intent the sign-up screen sent, then used to log in through its own
        // fields.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("pw1234");
        login.findViewById(R.id.login_sign_in).performClick();
        // The login flag is set once the server's answer is handled.
        idleUntil(() -> MyApplication.preferences.getBoolean(Constants.PREFERENCES_ISLOGIN, false));
        assertEquals("Ann", MyApplication.preferences.getString(Constants.PREFERENCES_USERNAME, ""));
        assertEquals(PW1234_SHA256, MyApplication.preferences.getString(Constants.PREFERENCES_PASSWORD, ""));
        JSONObject user = new JSONObject(server.call("user.php", "method", "login",
                "email", "ann@example.com", "password", "pw1234"));
        // The month is 08 because of the single turn above.
        assertEquals("1993/08/15", user.getString("age"));
    }

    @Test
    public void emptyFieldMismatchAndServerRefusals() throws Exception {
        // A confirm field holding only a space is refused on the device with the
        // sign_up_email_empty text.
        fill("Ann", "ann@example.com", "pw1234", " ").findViewById(R.id.tv_sign_up).performClick();
        assertEquals(text(R.string.sign_up_email_empty), ShadowToast.getTextOfLatestToast());
        fill("Ann", "ann@example.com", "pw1234", "pw12345").findViewById(R.id.tv_sign_up).performClick();
        assertEquals(text(R.string.password_entries_must_match), ShadowToast.getTextOfLatestToast());
        // Status "1" shows that neither refused attempt created the account.
        assertEquals("nothing was sent", "1", loginStatus("ann@example.com", "pw1234"));

        // Registers this address directly so that the next sign-up collides with it.
        server.call("user.php", "method", "register", "userName", "Bob", "email", "taken@example.com",
                "password", "x");
        fill("Ann", "taken@example.com", "pw1234", "pw1234").findViewById(R.id.tv_sign_up).performClick();
        idleUntil(() -> text(R.string.sign_up_email_occupied).equals(ShadowToast.getTextOfLatestToast()));
        // This refusal is awaited with idleUntil, like the server refusal before it.
        fill("Ann", "not-an-email", "pw1234", "pw1234").findViewById(R.id.tv_sign_up).performClick();
        idleUntil(() -> text(R.string.sign_up_email_error).equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped the request fails and the network toast is expected.
        server.stop();
        fill("Ann", "ann@example.com", "pw1234", "pw1234").findViewById(R.id.tv_sign_up).performClick();
        idleUntil(() -> text(R.string.homefragment_check_network).equals(ShadowToast.getTextOfLatestToast()));
    }
}
