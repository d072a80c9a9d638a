/*
 * Provides the base for the server-backed tests. A fresh AppServer starts before each test and
 * stops after it, so users and mails do not carry between tests. signIn reproduces a finished
 * login without the UI, by registering and logging in on the server and copying the reply into the
 * app's preferences. loginStatus asks the server whether a password works, and idleUntil waits for
 * answers handled off the main thread.
 */
package com.velderix.reid.more;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velderix.reid.server.AppServer;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;
import com.velderix.reid.utils.SystemUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Runs a test against the server replacement; helpers to sign a user in and to wait for answers. */
abstract class ServerCase {
    /**
     * Set by startServer before every test; subclasses call it directly and some stop it early.
     */
    AppServer server;

    @Before
    public void startServer() {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers a user on the server and stores the login in the app's preferences, as LoginActivity does. */
    JSONObject signIn(String name, String email, String password) throws Exception {
        // The fixed birth date 1990/05/01 is what AccountTest's age check rests on.
        server.call("user.php", "method", "register", "userName", name, "email", email,
                "password", password, "age", "1990/05/01");
        JSONObject login = new JSONObject(server.call("user.php", "method", "login", "email", email,
                "password", password));
        // commit() writes synchronously, so activities built next see the login; the password is
        // kept as its SHA-256 digest, as the app keeps it.
        MyApplication.preferences.edit()
                .putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_TOKEN, login.getString("token"))
                .putString(Constants.PREFERENCES_USERID, login.getString("id"))
                .putString(Constants.PREFERENCES_USERNAME, login.getString("nickName"))
                .putString(Constants.PREFERENCES_EMAIL, email)
                .putString(Constants.PREFERENCES_AGE, login.getString("age"))
                .putString(Constants.PREFERENCES_PICTURE_PATH, login.getString("portraitUrl"))
                .putString(Constants.PREFERENCES_PASSWORD, SystemUtility.sha256(password))
                .commit();
        return login;
    }

    /**
     * Only asks the server and leaves preferences alone; tests read "0" as accepted and "1" as
     * refused.
     */
    String loginStatus(String email, String password) throws Exception {
        return new JSONObject(server.call("user.php", "method", "login", "email", email,
                "password", password)).getString("status");
    }

    /**
     * Resolves a string resource, so toasts are compared with the app's own text.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Idles the main looper until the condition holds (HTTP answers arrive on background threads). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The wait allows up to 200 rounds of 25 ms sleeps, about 5 seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            // Idling first runs callbacks already posted by background threads, then the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        // One last check after the loop lets a late answer pass; otherwise the test fails with
        // "timed out waiting".
        assertTrue("timed out waiting", condition.call());
    }
}
