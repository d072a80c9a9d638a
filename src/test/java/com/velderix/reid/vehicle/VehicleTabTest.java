package com.velderix.reid.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.DiscoverActivity;
import com.velderix.reid.fragments.VehicleFragment;
import com.velderix.reid.scooter.Scooter;
import com.velderix.reid.server.AppServer;
import com.velderix.reid.sports.SportsActivity;
import com.velderix.reid.ui.ModeSelectActivity;
import com.velderix.reid.ui.SettingActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The Vehicle tab against the scooter's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTabTest {
    /**
     * Both are optional per test; close checks each for null before tearing it down.
     */
    private Home home;
    private AppServer server;

    @After
    public void close() {
        if (home != null) home.close();
        if (server != null) server.stop();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void iconsOpenTheirScreens() {
        home = Home.open("imoogoo-reid04").pair();
        // icons and screens are parallel; Home.started reads the next started intent, so each
        // tap's screen is checked right after that tap.
        int[] icons = {R.id.vehicle_bluetooth, R.id.vehicle_setting, R.id.vehicle_map, R.id.vehicle_havocplus_mode_fl};
        Class<?>[] screens = {DiscoverActivity.class, SettingActivity.class, SportsActivity.class,
                ModeSelectActivity.class};
        for (int i = 0; i < icons.length; i++) {
            home.click(icons[i]);
            assertEquals(screens[i].getName(), Home.started());
        }
        // The enjoy icon opens a dialog that its OK button must close.
        home.click(R.id.vehicle_enjoy);
        Dialog enjoy = ShadowDialog.getLatestDialog();
        assertTrue(enjoy.isShowing());
        enjoy.findViewById(R.id.enjoy_ok).performClick();
        assertFalse(enjoy.isShowing());
    }

    @Test
    public void liveFramesShowAndAFrameWithABadXorDoesNot() {
        home = Home.open("imoogoo-reid02").pair();
        // Speed, trip and odometer come in tenths: 123 shows as 12.3, 45 as 4.5 and 12345 as
        // 1234.5; battery 67 shows as "67%".
        home.scooter.sendLive(123, 67, 45, 12345);
        assertEquals("12.3", home.text(R.id.vehicle_speed));
        assertEquals("67%", home.text(R.id.vehicle_battery_tv));
        assertEquals("4.5", home.text(R.id.vehicle_trip));
        assertEquals("1234.5", home.text(R.id.vehicle_odo));

        // Byte 8 is the frame's check byte; flipping its low bit corrupts one frame of each kind,
        // 0xA1 and 0xA2, and all four readings must keep their earlier values.
        byte[] bad = Scooter.frame(0xA1, 0, 20, 0, 250, 0, 1);
        bad[8] ^= 1;
        home.scooter.notifyFrame(bad);
        byte[] badTrip = Scooter.frame(0xA2, 0, 0, 99, 0, 0, 99);
        badTrip[8] ^= 1;
        home.scooter.notifyFrame(badTrip);
        assertEquals("12.3", home.text(R.id.vehicle_speed));
        assertEquals("67%", home.text(R.id.vehicle_battery_tv));
        assertEquals("4.5", home.text(R.id.vehicle_trip));
        assertEquals("1234.5", home.text(R.id.vehicle_odo));
    }

    @Test
    public void lockSendsTheCommandAndShowsTheScootersAnswerButNotWhileRidingOrUnconnected() {
        // Not paired yet: a lock tap must show the disconnect dialog, which is dismissed so a
        // later dialog check sees a new one.
        home = Home.open("imoogoo-reid02");
        home.click(R.id.vehicle_l1_lock_btn);
        assertEquals(string(R.string.disconnect_info), Home.dialog());
        ShadowDialog.getLatestDialog().dismiss();

        home.pair();
        assertEquals(string(R.string.vehicle_lock), home.text(R.id.vehicle_l1_lock_btn));
        home.scooter.received().clear();
        // One tap sends exactly a set then a query, in that order; the button text and selected
        // state follow the scooter's answer.
        home.click(R.id.vehicle_l1_lock_btn);
        assertEquals(Arrays.asList("+LOCK=1", "+LOCK=?"), home.scooter.received());
        assertEquals(1, home.scooter.lock);
        assertEquals(string(R.string.vehicle_unlock), home.text(R.id.vehicle_l1_lock_btn));
        assertTrue(home.view(R.id.vehicle_l1_lock_btn).isSelected());
        home.click(R.id.vehicle_l1_lock_btn);
        assertEquals(0, home.scooter.lock);
        assertEquals(string(R.string.vehicle_lock), home.text(R.id.vehicle_l1_lock_btn));

        // A speed of 50 (5.0) counts as riding, so the tap must show the riding tips and send
        // nothing.
        home.scooter.sendLive(50, 80, 0, 0);
        home.scooter.received().clear();
        home.click(R.id.vehicle_l1_lock_btn);
        assertEquals(string(R.string.riding_tips), Home.dialog());
        assertTrue(home.scooter.received().isEmpty());
    }

    @Test
    public void boostHeadlightAndSpeedModeFollowTheScooter() {
        home = Home.open("imoogoo-reid07");
        // Set before pairing, so a selected button afterwards proves the tab queried the headlight
        // while connecting.
        home.scooter.headlight = 1;
        home.pair();
        assertEquals(View.VISIBLE, home.view(R.id.boost_mode_ll).getVisibility());
        assertTrue("asked on connecting", home.view(R.id.boost_headlight_btn).isSelected());
        home.scooter.received().clear();
        home.click(R.id.boost_headlight_btn);
        assertEquals(Arrays.asList("HLGT=0", "HLGT=?"), home.scooter.received());
        assertEquals(0, home.scooter.headlight);
        assertFalse(home.view(R.id.boost_headlight_btn).isSelected());

        home.click(R.id.boost_mode_btn);
        assertEquals(2, home.scooter.speedMode);
        ImageView mode = home.view(R.id.boost_mode_btn);
        assertEquals(R.mipmap.boost_mode_2, shadowOf(mode.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void havocPlusPowersOnAndGoesToStandby() {
        home = Home.open("imoogoo-reid04").pair();
        home.scooter.received().clear();
        // Two taps send two different raw frames in order and leave the scooter in standby; a
        // third tap powers it back on and changes the label.
        home.click(R.id.vehicle_havocplus_standby_fl);
        home.click(R.id.vehicle_havocplus_standby_fl);
        assertEquals(Arrays.asList("AA0F010BBB", "AA0F000CBB"), home.scooter.received());
        assertFalse(home.scooter.poweredOn);
        assertEquals(string(R.string.vehicle_standby), home.text(R.id.vehicle_havocplus_standby));
        home.click(R.id.vehicle_havocplus_standby_fl);
        assertTrue(home.scooter.poweredOn);
        assertEquals(string(R.string.vehicle_poweron), home.text(R.id.vehicle_havocplus_standby));
    }

    @Test
    public void theReportedModelSetsTheCarStyleAndTheUnitIsAsked() {
        home = Home.open("imoogoo-reid04");
        // Unit 1 is set before pairing, so the tab must query it and label speed "MPH".
        home.scooter.unit = 1;
        home.pair();
        assertEquals("reid04", MyApplication.preferences.getString(Constants.PREFERENCES_CAR_STYLE, null));
        assertEquals(View.VISIBLE, home.view(R.id.vehicle_avocplus_mode_ll).getVisibility());
        assertEquals(View.GONE, home.view(R.id.start_mode_ll).getVisibility());
        assertTrue(home.scooter.received().containsAll(Arrays.asList("+UNIT=?", "+LOCK=?")));
        assertEquals("MPH", home.text(R.id.vehicle_speed_style));
        // 100 is 10.0 km/h, shown as 6.2 in miles (10 / 1.609 ≈ 6.21); the needle is expected at
        // 6.2 × 9.0625 ≈ 56.19 degrees.
        home.scooter.sendLive(100, 50, 0, 0);
        assertEquals("6.2", home.text(R.id.vehicle_speed));
        assertEquals("the needle at 6.2 too", 6.2f * 9.0625f, home.view(R.id.vehicle_pin).getRotation(), 0.01);
    }

    @Test
    public void ninetySecondsOfRidingAreUploadedWithTheModel() throws Exception {
        // Registers and logs in a user, creates a challenge with that token, and stores the login
        // flag and token so the tab uploads the ride.
        server = AppServer.start();
        server.call("user.php", "method", "register", "userName", "Ann", "age", "1993/06/15",
                "email", "ann@example.com", "password", "secret1");
        JSONObject user = new JSONObject(server.call("user.php", "method", "login",
                "email", "ann@example.com", "password", "secret1"));
        String cid = new JSONObject(server.call("challenge.php", "method", "createChallenge",
                "token", user.getString("token"), "challengeType", "daily distance", "longTime", "1", "uid", "[]"))
                .getString("challengeId");
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_TOKEN, user.getString("token")).commit();

        home = Home.open("imoogoo-reid02").pair();
        home.tab(R.id.main_lights);
        home.tab(R.id.main_vehicle); // the tab reads its settings again
        ride90s(0); // standing: nothing to upload
        ride90s(200); // 20.0 km/h

        JSONObject top = null;
        // Polls getTopInfo up to 100 times 20 ms apart until mileage appears, idling the looper
        // each round.
        for (int i = 0; i < 100; i++) {
            top = new JSONObject(server.call("user.php", "method", "getTopInfo", "id", user.getString("id")));
            if (top.getDouble("totalMileage") > 0) break;
            Thread.sleep(20);
            Home.idle(0);
        }
        // 20 km/h is about 5.556 m/s, times 90 s is 500 m; the tolerance is 10 m.
        assertEquals(500, top.getDouble("totalMileage"), 10); // 20 km/h for 90 s, in metres
        // Top speed is expected in metres per second: 20 / 3.6 ≈ 5.556.
        assertEquals(20 / 3.6, top.getDouble("topSpeed"), 0.01);
        JSONObject row = new JSONObject(server.call("challenge.php", "method", "challengeScore", "cid", cid))
                .getJSONArray("userArr").getJSONObject(0);
        // The uploaded row must carry the paired model's display name.
        assertEquals("REID E4-PLUS", row.getString("carNumber"));
    }

    /**
     * Waits for the tab's once-a-second check (a real Timer) to open a 90 s window; the scooter reports the
     * speed; then the test stands in for the window's 10 ms Timer: its 9000 ticks go to the tab's handler.
     */
    private void ride90s(int speed) throws Exception {
        VehicleFragment tab = home.fragment(VehicleFragment.class);
        Field isSend = VehicleFragment.class.getDeclaredField("isSend");
        isSend.setAccessible(true);
        // Polls isSend up to 300 times 10 ms apart, about 3 s; the test takes its turning false as
        // the window opening.
        for (int i = 0; i < 300 && (boolean) isSend.get(tab); i++)
            Thread.sleep(10);
        assertFalse("the window opened", (boolean) isSend.get(tab));
        // The speed is reported only after the window opens.
        home.scooter.sendLive(speed, 80, 0, 0);
        Field handler = VehicleFragment.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // Sends five more messages with what value 10 than the window's 9000 ticks; the idle below
        // runs them.
        for (int i = 0; i < 9005; i++)
            ((Handler) handler.get(tab)).sendEmptyMessage(10);
        Home.idle(0);
    }

    @Test
    public void anUploadAnswerThatIsNotJsonStillLetsTheNextWindowOpen() throws Exception {
        // Binds to loopback on port 0 so the system picks a free port; every path answers 200 with
        // an HTML body that is not JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] body = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        page.start();
        // The static URL is swapped here and restored in finally, so later tests reach the real
        // address.
        String url = Constants.CHALLENGE_URL;
        Constants.CHALLENGE_URL = "http://127.0.0.1:" + page.getAddress().getPort() + "/challenge.php";
        try {
            MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true).commit();
            home = Home.open("imoogoo-reid02").pair();
            ride90s(200);
            VehicleFragment tab = home.fragment(VehicleFragment.class);
            // challengeTime holds the current window's timer; a different object appearing, polled
            // up to 150 times 20 ms apart, shows a new window opened after the unparseable answer.
            Field timer = VehicleFragment.class.getDeclaredField("challengeTime");
            timer.setAccessible(true);
            Object window = timer.get(tab);
            for (int i = 0; i < 150 && timer.get(tab) == window; i++) {
                Thread.sleep(20);
                Home.idle(0);
            }
            assertTrue("a new window opened", timer.get(tab) != window);
        } finally {
            Constants.CHALLENGE_URL = url;
            page.stop(0);
        }
    }
}
