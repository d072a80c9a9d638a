/*
 * Tests the ride history list and the ride summary it opens, over rides written straight into the
 * GPSInfoService store before the screen is built. Three rides on two days are saved in setUp, so
 * each test starts from the same list. The helpers read the list by walking its view tree for
 * shown text views and by collecting the rows that hold the ride item layout, then act on those
 * rows with clicks and synthetic touch events. Ride opening, pull to refresh, deleting through the
 * store and deleting by long press are each checked against the texts the list shows afterwards.
 */
package com.velderix.reid.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velderix.reid.R;
import com.velderix.reid.utils.ChangeToHour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Ride history (saved rides by day, pull to refresh, open, long-press delete) and the ride summary it opens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMemoryActivityTest {

    /**
     * Two days apart; the third ride below is saved 7200 s, two hours, after the first, so it
     * falls on the same day.
     */
    private static final long MAR_5_NOON = 1709640000L, MAR_7_NOON = 1709812800L; // seconds, UTC

    private HistoryMemoryActivity activity;

    @Before
    public void setUp() {
        // Distance and seconds give the speeds checked later: 3.0 over 900 s is 12 km/h, 1.5 over
        // 600 s is 9, 10.0 over 3600 s is 10.
        save(MAR_5_NOON, "3.0", "900");
        save(MAR_5_NOON + 7200, "1.5", "600");
        save(MAR_7_NOON, "10.0", "3600");
        // Built after the saves so the list loads all three rides when it starts.
        activity = Robolectric.buildActivity(HistoryMemoryActivity.class).setup().get();
    }

    private static void save(long start, String distance, String seconds) {
        // Each ride has a one-point track; the fields after the time and distance are the seconds,
        // then 250 and 12.0 for every ride.
        new GPSInfoService(RuntimeEnvironment.getApplication()).insert(new GPSInfo(
                "[{\"altitude\":0.0,\"longitude\":11.0,\"latitude\":48.0}]", start + "", distance, seconds, "250", "12.0"));
    }

    private View list() {
        return activity.findViewById(R.id.listView);
    }

    /** Texts of the shown views with this id (any TextView for 0), top to bottom. */
    private static List<String> shown(View view, int id, List<String> out) {
        // The height check leaves out views that are attached but laid out with no height, so only
        // text the user could see is collected.
        if ((id == 0 ? view instanceof TextView : view.getId() == id) && view.isShown() && view.getHeight() > 0)
            out.add(((TextView) view).getText().toString());
        // Depth-first over the children in order, which gives the texts top to bottom.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown(((ViewGroup) view).getChildAt(i), id, out);
        return out;
    }

    private List<String> shown(int id) {
        return shown(list(), id, new ArrayList<String>());
    }

    /**
     * Only children holding the ride item layout count, so day headers and other rows are skipped
     * and index 0 is the first ride.
     */
    private View ride(int index) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list()).getChildCount(); i++) {
            View row = ((ViewGroup) list()).getChildAt(i).findViewById(R.id.rl_item);
            if (row != null)
                rows.add(row);
        }
        return rows.get(index);
    }

    private static void touch(View view, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same; x is fixed at 10, only y varies, and the meta
        // state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    @Test
    public void ridesAreListedByDayUnderDayHeadersAndOpenInTheSummary() {
        // Two day headers for three rides: the two rides of the first day share one.
        assertEquals(Arrays.asList("Mar 5 2024", "Mar 7 2024"), shown(R.id.listview_item_date));
        assertEquals(Arrays.asList("Tue", "Thu"), shown(R.id.listview_item_week));
        assertEquals(Arrays.asList("3.00", "1.50", "10.00"), shown(R.id.listview_item_distance));
        assertEquals(Arrays.asList("12.00", "9.00", "10.00"), shown(R.id.listview_item_speed));

        // Index 2 is the third ride, the 10.0 km one on the second day.
        ride(2).performClick();
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(MotionRecordActivity.class.getName(), summary.getComponent().getClassName());
        // The summary is built from the intent the list started, so it sees the same extras as on
        // a device.
        Activity record = Robolectric.buildActivity(MotionRecordActivity.class, summary).setup().get();
        assertEquals("asks for location", Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(record).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        assertEquals("10.0", ((TextView) record.findViewById(R.id.activities_to_history_distance)).getText().toString());
        assertEquals("01:00:00", ((TextView) record.findViewById(R.id.activities_to_history_time)).getText().toString());
        assertEquals("10.00", ((TextView) record.findViewById(R.id.activities_to_history_speed)).getText().toString());
        // Compared with the app's own date format so the test does not depend on the format's
        // wording.
        assertEquals("the ride's date, not today's", ChangeToHour.changeTimeToDetailDate(MAR_7_NOON * 1000),
                ((TextView) record.findViewById(R.id.activities_to_history_detail_date)).getText().toString());
    }

    @Test
    public void pullToRefreshShowsRidesSavedMeanwhile() {
        String refreshing = activity.getString(R.string.sports_list_refreshing);
        // The pull-to-refresh header is not visible before any pull.
        assertFalse(shown(0).contains(activity.getString(R.string.sports_list_pull_refresh)));
        // Saved after the list loaded, so only a refresh can make it appear.
        save(MAR_7_NOON + 3600, "2.0", "600");
        touch(list(), MotionEvent.ACTION_DOWN, 20);
        // A drag from y 20 to 480 in steps of 60, long enough to reach the refreshing state on
        // release.
        for (int y = 60; y <= 480; y += 60)
            touch(list(), MotionEvent.ACTION_MOVE, y);
        touch(list(), MotionEvent.ACTION_UP, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(0).contains(refreshing));

        // Three seconds of fake time let the refresh finish and hide its header.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse(shown(0).contains(refreshing));
        ListView listView = (ListView) list();
        // Scrolls to the last ride, skipping the footer rows, since the new ride sorts last and
        // may be off screen.
        listView.setSelection(listView.getCount() - 1 - listView.getFooterViewsCount()); // the last ride
        shadowOf(Looper.getMainLooper()).idle();
        List<String> distances = shown(R.id.listview_item_distance);
        // The ride saved meanwhile, 2.0 km, is now the last distance shown.
        assertEquals("2.00", distances.get(distances.size() - 1));
    }

    @Test
    public void oneStoreSavesAndDeletesInTurnAndARideWithNoTrackOpensWithAnEmptyOne() {
        GPSInfoService store = new GPSInfoService(activity);
        store.insert(new GPSInfo("[]", MAR_7_NOON + 60 + "", "1.0", "60", "0", "0"));
        // Id 3 is the third ride saved in setUp, the 10.0 km one, so the list below shows the
        // other rides plus the new 1.0 km one.
        store.delete(3); // the same store after its save
        assertNull(store.find(3));
        // A new activity is built because the open one still shows the old list.
        activity = Robolectric.buildActivity(HistoryMemoryActivity.class).setup().get();
        assertEquals(Arrays.asList("3.00", "1.50", "1.00"), shown(R.id.listview_item_distance));
        ride(2).performClick();
        // The ride saved with an empty track is passed to the summary as an empty JSON array.
        assertEquals("[]", shadowOf(activity).getNextStartedActivity().getStringExtra("location"));
    }

    @Test
    public void longPressDeletesTheRide() {
        // Index 1 is the second ride, the 1.5 km one.
        View ride = ride(1);
        touch(ride, MotionEvent.ACTION_DOWN, 5);
        // Holding for a second of fake time passes the long-press timeout before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        touch(ride, MotionEvent.ACTION_UP, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the long press does not open the ride", shadowOf(activity).getNextStartedActivity());

        // The delete button sits in the dialog the long press opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_record).performClick();
        // After deleting, the list screen starts itself again; the test builds it from that intent
        // to read the new list.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryMemoryActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(HistoryMemoryActivity.class, next).setup().get();
        // The 1.50 ride is gone and the others keep their order.
        assertEquals(Arrays.asList("3.00", "10.00"), shown(R.id.listview_item_distance));
    }
}
