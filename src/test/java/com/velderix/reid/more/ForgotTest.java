/*
 * Tests the forgotten-password screen against the local server, whose sent mails are recorded as
 * text. On a known address the screen must finish and start CheckEmailActivity. The mailed
 * password must log in, and the old one must be refused. A blank address, an unknown address or a
 * stopped server must each show their toast, keep the screen open and send no mail.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.velderix.reid.R;
import com.velderix.reid.ui.CheckEmailActivity;
import com.velderix.reid.ui.ForgotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password: the server mails a new password, which then logs in; CheckEmailActivity follows. */
@RunWith(RobolectricTestRunner.class)
public class ForgotTest extends ServerCase {

    /**
     * Sets the email field on a fresh screen and presses send; the caller waits for or reads the
     * result.
     */
    private static ForgotActivity send(String email) {
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.forgot_email)).setText(email);
        forgot.findViewById(R.id.forgot_send).performClick();
        return forgot;
    }

    @Test
    public void mailedPasswordLogsIn() throws Exception {
        server.call("user.php", "method", "register", "userName", "Ann", "email", "ann@example.com",
                "password", "old123");
        // The surrounding spaces are given on purpose: the request must still match the registered
        // address.
        final ForgotActivity forgot = send(" ann@example.com ");
        idleUntil(() -> forgot.isFinishing());
        assertEquals(CheckEmailActivity.class.getName(),
                shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        // Exactly one mail must have been sent.
        assertEquals(1, server.mails().size());
        String mail = server.mails().get(0);
        assertTrue(mail.startsWith("To: ann@example.com"));
        // "password is: " is 13 characters long, so index plus 13 lands on the first character of
        // the new password; trim drops any line ending.
        String newPassword = mail.substring(mail.indexOf("password is: ") + 13).trim();
        assertEquals("0", loginStatus("ann@example.com", newPassword));
        assertEquals("1", loginStatus("ann@example.com", "old123"));
    }

    @Test
    public void emptyOrUnknownEmail() throws Exception {
        // A blank address is refused before any request, so the toast is read directly.
        send("  ");
        assertEquals(text(R.string.login_email_empty), ShadowToast.getTextOfLatestToast());
        final ForgotActivity forgot = send("nobody@example.com");
        idleUntil(() -> text(R.string.forgot_password_email_error).equals(ShadowToast.getTextOfLatestToast()));
        // An unknown address keeps the screen open.
        assertFalse(forgot.isFinishing());
        assertTrue(server.mails().isEmpty());
    }

    @Test
    public void unreachableServerIsToldAndNoMailIsClaimed() throws Exception {
        // The server is stopped before sending so the request fails; the @After stop still runs
        // afterwards.
        server.stop();
        final ForgotActivity forgot = send("ann@example.com");
        idleUntil(() -> text(R.string.homefragment_check_network).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());
        // No follow-up screen was started.
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }
}
