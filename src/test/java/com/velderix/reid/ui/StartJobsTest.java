/*
 * Robolectric tests walk the app's start-up screens in order: the launcher, the model chooser, the
 * first-run guide, the login screen and the home screen's five tabs. Each test builds an activity,
 * taps views by id, runs the main looper, and reads which screen was started through next, which
 * drains the activity shadow's queue of started intents. Steps share MyApplication.preferences, so
 * a test's later checks depend on what its earlier taps stored. The login test runs an AppServer,
 * registers accounts through it, and uses waitFor because the result is not ready when the click
 * returns.
 */
package com.velderix.reid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.fragments.ChallengeFragment;
import com.velderix.reid.fragments.FriendsFragment;
import com.velderix.reid.fragments.LightsFragment;
import com.velderix.reid.fragments.MoreFragment;
import com.velderix.reid.fragments.VehicleFragment;
import com.velderix.reid.scooter.Scooter;
import com.velderix.reid.server.AppServer;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The start jobs: launch, model choice, log in, skip, and the home screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Set only by the login test and null in the others, which is why stopServer checks before
     * stopping it.
     */
    private AppServer server;

    /**
     * Runs after every test so a started AppServer does not outlive the test that started it.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Polls up to 100 times with 20 ms sleeps, about 2 s in all, and idles the main looper each
     * round so callbacks posted from background work can run. It returns without failing on
     * timeout, so callers assert the state themselves afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each sleep, so one that already holds returns at once.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen the activity started (the permission dialog's intent is skipped). */
    private static String next(Activity activity) {
        Intent intent;
        // Each call removes intents from the shadow's queue, so a second call yields the start
        // after this one, or null once none is left.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void launchGoesOnToSelectCarAfterTheFade() {
        long t0 = SystemClock.uptimeMillis();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // idleFor moves the looper's clock forward 3 s, which lets the launcher's delayed start
        // run; the uptime check below then confirms at least 2000 ms passed on that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(SystemClock.uptimeMillis() - t0 >= 2000);
        assertEquals(SelectCarActivity.class.getName(), next(launcher));
        // The second read must be empty, proving SelectCarActivity was started only once.
        assertNull("started once", next(launcher));
        assertTrue(launcher.isFinishing());

        // Second round: with all four permissions granted up front the launcher is rebuilt, and it
        // must still start SelectCarActivity exactly once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(SelectCarActivity.class.getName(), next(launcher));
        assertNull("all granted: still started once", next(launcher));
    }

    @Test
    public void modelChoiceLeadsToGuideThenLoginOrHome() {
        // The steps below depend on their order: the first confirm runs while the first-run flag
        // is unset, the guide clears it, and the later confirms see it cleared.
        SharedPreferences prefs = MyApplication.preferences;
        Activity select = Robolectric.buildActivity(SelectCarActivity.class).setup().get();
        // Tapping the boost model before confirming is what makes the stored style "reid07".
        select.findViewById(R.id.select_car_boost_ll).performClick();
        select.findViewById(R.id.confirm_ll).performClick();
        assertEquals("reid07", prefs.getString(Constants.PREFERENCES_CAR_STYLE, null));
        assertEquals("first run", NewHandActivity.class.getName(), next(select));

        Activity guide = Robolectric.buildActivity(NewHandActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.enjoy).performClick();
        assertEquals(LoginActivity.class.getName(), next(guide));
        // The default passed is true, so reading false proves the guide stored false.
        assertFalse(prefs.getBoolean(Constants.PREFERENCES_FIRST_IN, true));

        // No model is tapped this time; the final check shows a confirm without a choice stores
        // "reid01".
        select = Robolectric.buildActivity(SelectCarActivity.class).setup().get();
        select.findViewById(R.id.confirm_ll).performClick();
        assertEquals("not logged in", LoginActivity.class.getName(), next(select));

        // commit writes synchronously, so the activity built next already reads the logged-in
        // flag.
        prefs.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true).commit();
        select = Robolectric.buildActivity(SelectCarActivity.class).setup().get();
        select.findViewById(R.id.confirm_ll).performClick();
        assertEquals("logged in", MainActivity.class.getName(), next(select));
        assertEquals("reid01", prefs.getString(Constants.PREFERENCES_CAR_STYLE, null));
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPasswordThenStoresTheAccount() throws Exception {
        server = AppServer.start();
        server.call("user.php", "method", "register", "userName", "Ann", "age", "1993/06/15",
                "email", "ann@example.com", "password", "secret1");
        // A second account with an empty password exists so that, had the app posted the empty
        // field, the server would let it in; a login screen still open after the wait shows the
        // client refused on its own.
        server.call("user.php", "method", "register", "userName", "Bo", "age", "1990/01/01",
                "email", "blank@example.com", "password", "");
        SharedPreferences prefs = MyApplication.preferences;
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.login_email);
        EditText password = login.findViewById(R.id.login_password);

        // Only the email is filled; the password field is still empty here.
        email.setText("blank@example.com");
        login.findViewById(R.id.login_sign_in).performClick();
        assertEquals(text(R.string.login_email_empty), ShadowToast.getTextOfLatestToast());
        // Waits the full 2 s for a finish that must not happen.
        waitFor(login::isFinishing);
        assertFalse("nothing posted: the server would let this user in", login.isFinishing());

        email.setText("ann@example.com");
        password.setText("wrong");
        login.findViewById(R.id.login_sign_in).performClick();
        // Wrong password: waits until the failure toast appears, then checks no screen was started
        // and the login flag stayed false.
        waitFor(() -> text(R.string.start_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text(R.string.start_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
        assertFalse(prefs.getBoolean(Constants.PREFERENCES_ISLOGIN, false));

        password.setText("secret1");
        login.findViewById(R.id.login_sign_in).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), next(login));
        // The server's own login answer supplies the token and id the app is expected to have
        // stored.
        JSONObject account = new JSONObject(server.call("user.php", "method", "login",
                "email", "ann@example.com", "password", "secret1"));
        assertTrue(prefs.getBoolean(Constants.PREFERENCES_ISLOGIN, false));
        assertEquals(account.getString("token"), prefs.getString(Constants.PREFERENCES_TOKEN, ""));
        assertEquals(account.getString("id"), prefs.getString(Constants.PREFERENCES_USERID, ""));
        assertEquals("Ann", prefs.getString(Constants.PREFERENCES_USERNAME, ""));
    }

    @Test
    public void skipGoesHome() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Skip must set the skip flag, start MainActivity and finish the login screen.
        login.findViewById(R.id.login_skip).performClick();
        assertTrue(MyApplication.preferences.getBoolean(Constants.PREFERENCES_SKIP, false));
        assertEquals(MainActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void homeShowsEachTabsFragmentAndRefreshesItOnReturn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building MainActivity must request LFBluetootService; the test then calls
        // Scooter.startService itself, because Robolectric does not create the service.
        assertEquals(LFBluetootService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Scooter.startService();
        // tabs and shown are parallel arrays: tapping tabs[i] must leave shown[i] visible.
        int[] tabs = {R.id.main_vehicle, R.id.main_lights, R.id.main_challenge, R.id.main_friends, R.id.main_more};
        Class<?>[] shown = {VehicleFragment.class, LightsFragment.class, ChallengeFragment.class,
                FriendsFragment.class, MoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Every fragment of the five listed types must be hidden except the tapped tab's;
            // fragments of other types are ignored, and tabs not yet created are simply absent
            // from the list.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                for (Class<?> c : shown) {
                    if (c.isInstance(f)) assertEquals(f + " on tab " + i, c == shown[i], f.isVisible());
                }
            }
        }
        // After login data is written, the detour through Vehicle makes More hide and show again,
        // which must refresh the shown user name to "Ann".
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_USERNAME, "Ann").commit();
        main.findViewById(R.id.main_vehicle).performClick();
        main.findViewById(R.id.main_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", ((android.widget.TextView) main.findViewById(R.id.user_name)).getText().toString());
    }
}
