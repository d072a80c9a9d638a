/*
 * Exercises a ride recording on the sports screen with a paired scooter and simulated GPS fixes.
 * Each test pairs the scooter in setUp, marks the link as connected in the preferences and opens
 * the screen through open(), which drains the permission request it starts. Live values come from
 * the scooter's sendLive, positions from LocationManager fixes posted a second apart, and button
 * clicks are followed by Scooter.idle(). The ride clock runs on a real timer, so clock checks poll
 * with real sleeps, and the saved ride is followed into the history list and the summary screen.
 */
package com.velderix.reid.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.scooter.Scooter;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Recording a ride on SportsActivity with the scooter stand-in connected and GPS fixes from LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class SportsActivityTest {

    private Scooter scooter;
    private SportsActivity activity;
    private ActivityController<SportsActivity> controller;

    @Before
    public void setUp() {
        // Every test starts paired with a reid01 scooter; tests needing no link override the
        // connected flag instead.
        scooter = Scooter.install("imoogoo-reid01", "123456");
        Scooter.startService();
        scooter.connectAndPair();
        // VehicleFragment records the link when the scooter's data arrives; SportsActivity reads it on opening
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISCONNECT, true).commit();
    }

    /**
     * Builds a new controller each time, so calling it twice in a test reopens the screen with
     * what the first one saved.
     */
    private void open() {
        controller = Robolectric.buildActivity(SportsActivity.class).setup();
        activity = controller.get();
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the permission request
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Scooter.idle();
    }

    /**
     * Each fix is stamped with the current times so LocationManager treats it as new.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The clock is moved on first, so the elapsed-realtime stamp set next matches the advanced
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS); // updates are asked for once a second
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        Scooter.idle();
    }

    /** Waits (real time: the ride clock is a java.util.Timer) until the clock shows this time. */
    private void waitForClock(String shown) throws InterruptedException {
        // Bounded at 200 rounds of 20 ms, about 4 s of real time.
        for (int i = 0; i < 200 && !text(activity, R.id.home_current_time).equals(shown); i++) {
            Thread.sleep(20);
            Scooter.idle();
        }
        assertEquals(shown, text(activity, R.id.home_current_time));
    }

    private void swipe(View view, float fromY, float toY) {
        // Down and up 50 ms apart with no moves in between, from fromY to toY.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, toY, 0));
        Scooter.idle();
    }

    @Test
    public void rideIsSavedThenListedInHistoryAndOpenedInTheSummaryInTheChosenUnit() throws Exception {
        // MPH is stored before opening so every speed and distance below is in miles.
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_PREFERENCE_UNIT, "MPH").commit();
        open();
        // Live data before start gives the ride a speed from its first second.
        scooter.sendLive(3600, 80, 0, 1000); // 360 km/h: 0.1 km a second
        click(R.id.sports_start);
        fix(48.0, 11.0);
        // Two fixes while riding; the paused one below must not be stored.
        fix(48.01, 11.0);
        waitForClock("00:00:01"); // two seconds ridden
        // Sent again with only the last value two higher; the 0.12 miles shown below correspond to
        // 0.2 km.
        scooter.sendLive(3600, 80, 0, 1002);
        click(R.id.sports_pause);
        fix(48.02, 11.0); // while paused
        // 360 km/h times 0.621 gives the 223.56 shown for both current and average speed.
        assertEquals("223.56MPH", text(activity, R.id.sports_speed_value));
        assertEquals("223.56", text(activity, R.id.sports_show_value04)); // average
        // 0.2 km times 0.621 is 0.1242, shown as 0.12.
        assertEquals("0.12", text(activity, R.id.home_miles)); // 0.2 km
        click(R.id.sports_finish);
        // Save in the finish dialog opens the summary and closes the sports screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.sports_save).performClick();

        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(MotionRecordActivity.class.getName(), summary.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("each fix of the ride once", "[{\"altitude\":0.0,\"longitude\":11.0,\"latitude\":48.0},"
                + "{\"altitude\":0.0,\"longitude\":11.0,\"latitude\":48.01}]", summary.getStringExtra("location"));
        MotionRecordActivity record = Robolectric.buildActivity(MotionRecordActivity.class, summary).setup().get();
        assertEquals("0.1", text(record, R.id.activities_to_history_distance));
        assertEquals("(Miles)", text(record, R.id.activities_to_history_distance_unit));
        assertEquals("00:00:02", text(record, R.id.activities_to_history_time));
        assertEquals("223.56", text(record, R.id.activities_to_history_speed));

        // The store is read from a separate instance, as the history screen would read it.
        GPSInfoService db = new GPSInfoService(activity);
        for (int i = 0; i < 100 && db.select().getCount() == 0; i++)
            Thread.sleep(20); // save() runs on its own thread
        // Exactly one row: the ride is saved once.
        assertEquals("the ride is saved", 1, db.select().getCount());
        HistoryMemoryActivity history = Robolectric.buildActivity(HistoryMemoryActivity.class).setup().get();
        // The history list shows the same 0.12 miles with a miles unit.
        assertEquals("0.12", text(history, R.id.listview_item_distance));
        assertEquals("miles", text(history, R.id.listview_item_distance_unit));
        history.findViewById(R.id.rl_item).performClick();
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(MotionRecordActivity.class.getName(), opened.getComponent().getClassName());
        // The track opened from history holds the second fix, so the stored track is the one
        // passed to the summary.
        assertTrue(opened.getStringExtra("location").contains("48.01"));
        record = Robolectric.buildActivity(MotionRecordActivity.class, opened).setup().get();
        assertEquals("0.1", text(record, R.id.activities_to_history_distance));
    }

    @Test
    public void startWithoutConnectionShowsTheDialogAndRecordsNothing() {
        // Set to not connected before opening, since the screen reads the flag then.
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISCONNECT, false).commit();
        open();
        click(R.id.sports_start);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.disconnect_info), ((TextView) dialog.findViewById(R.id.tv_no_data)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_sports_start).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_sports_pause).getVisibility());
        // No location listener may be registered when start is refused.
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void panelShowsTheChosenValueAndKeepsTheChoice() {
        open();
        scooter.sendLive(200, 64, 0, 1000);
        // Opens the value chooser; picking power shows 64 from the live data in the chosen slot
        // and hides the default value.
        click(R.id.sports_show_value0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewFlipper01).getVisibility());
        click(R.id.selector_sports_power);
        assertEquals("64.0", text(activity, R.id.select_show_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sports_show_value06).getVisibility());
        assertEquals("64.0%", text(activity, R.id.sports_show_value06));
        assertEquals(View.GONE, activity.findViewById(R.id.sports_show_value01).getVisibility());
        // A second of fake time closes the chooser by itself.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.viewFlipper01).getVisibility());

        open(); // the choice is kept
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sports_show_value06).getVisibility());
        // The reopened screen keeps the power slot, with its percent unit.
        assertEquals("%", text(activity, R.id.sports_show_value02));
    }

    @Test
    public void pauseStopsTheClockAndContinueRunsItOn() throws Exception {
        open();
        click(R.id.sports_start);
        waitForClock("00:00:01");
        click(R.id.sports_pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sports_continue_finish).getVisibility());
        // the clock stands while paused: showing the time panel twice gives the same time
        click(R.id.selector_sports_time);
        String paused = text(activity, R.id.select_show_value);
        Thread.sleep(1200);
        Scooter.idle();
        click(R.id.selector_sports_time);
        assertEquals(paused, text(activity, R.id.select_show_value));
        click(R.id.sports_continue);
        assertEquals(View.GONE, activity.findViewById(R.id.sports_continue_finish).getVisibility());
        // After continuing, the clock runs on from where it stood to three seconds.
        waitForClock("00:00:03");
        // Paused at the end so the ride clock's timer is stopped before the test ends.
        click(R.id.sports_pause);
    }

    @Test
    public void lockDisablesTheButtonsUntilTheSlide() {
        open();
        click(R.id.sports_start);
        click(R.id.sports_lock);
        // Locked, the unlock panel shows and other buttons stop taking clicks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewFlipper).getVisibility());
        assertFalse(activity.findViewById(R.id.sports_history_memory).isClickable());
        assertFalse(activity.findViewById(R.id.sports_show_value0).isClickable());
        // An upward swipe from 300 to 100 on the slider unlocks.
        swipe(activity.findViewById(R.id.sports_slide_unlock), 300, 100);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.viewFlipper).getVisibility());
        assertTrue(activity.findViewById(R.id.sports_history_memory).isClickable());
        assertTrue(activity.findViewById(R.id.sports_map).isClickable());
        // Paused at the end so the ride clock's timer is stopped before the test ends.
        click(R.id.sports_pause);
    }

    @Test
    public void finishAndDiscardStoresNothingAndStartsAfresh() throws Exception {
        open();
        scooter.sendLive(200, 80, 0, 1000);
        click(R.id.sports_start);
        fix(48.0, 11.0);
        click(R.id.sports_pause);
        click(R.id.sports_finish);
        // The return button in the finish dialog discards the ride.
        ShadowDialog.getLatestDialog().findViewById(R.id.sports_return).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SportsActivity.class.getName(), next.getComponent().getClassName());
        // Only the fresh sports screen is started; no summary follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After the screen is destroyed no location listener stays registered.
        assertTrue("GPS released", shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        // A short real wait gives any save on another thread time to write before the store is
        // read.
        Thread.sleep(200);
        assertEquals(0, new GPSInfoService(activity).select().getCount());
    }
}
