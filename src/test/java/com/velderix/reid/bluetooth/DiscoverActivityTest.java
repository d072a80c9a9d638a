/*
 * Robolectric tests of the scan-and-pair screen against fake scooters. Each test installs one
 * scooter with its pairing code, starts the service and builds the activity. The helpers then
 * click a scanned row, read the dialog the click opens and type a code into it. Assertions check
 * what the scooter received, its paired flag, the service's connected address, toasts and saved
 * preferences. Scooter.idle() follows each action whose effect is checked next.
 */
package com.velderix.reid.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {

    private Scooter scooter;
    private LFBluetootService service;
    private DiscoverActivity activity;

    @Before
    public void setUp() {
        // The second argument is the code this scooter accepts: 123456 pairs, 654321 is refused.
        scooter = Scooter.install("imoogoo-reid01", "123456");
        service = Scooter.startService();
        activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
    }

    private AlertDialog pickScooter() {
        return pick(0);
    }

    /**
     * populateItems makes the row views before the click; the latest alert dialog is then taken as
     * the code prompt that the click opened.
     */
    private AlertDialog pick(int row) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(row);
        Scooter.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private String rowName(int row) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Asks the adapter for a fresh row view, so the name is read without laying out the list.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.ble_item_name)).getText().toString();
    }

    /**
     * The dialog's own view is the code field; clicking the positive button submits whatever it
     * holds, including an empty string.
     */
    private void enterCode(AlertDialog dialog, String code) {
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Scooter.idle();
    }

    @Test
    public void scanListsTheScooterByName() {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("imoogoo-reid01", rowName(0));
        assertTrue(service.isScanning());
    }

    @Test
    public void twoScootersAreListedAndThePickedOnePairsWithItsOwnCode() {
        // Installed after setUp's scan already ran, so it is listed only once the scan is
        // restarted below.
        Scooter second = Scooter.install("imoogoo-reid04", "654321");
        activity.findViewById(R.id.top_action_tv).performClick(); // stop the scan
        activity.findViewById(R.id.top_action_tv).performClick(); // and scan again
        Scooter.idle();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the scan order, so the second scooter's row is found by name.
        int row = rowName(0).equals("imoogoo-reid04") ? 0 : 1;
        assertEquals("imoogoo-reid04", rowName(row));
        assertEquals("imoogoo-reid01", rowName(1 - row));
        enterCode(pick(row), "654321");
        assertEquals(second.address, service.getConnectedAddress());
        assertTrue(second.paired);
        assertFalse(scooter.paired);
        // Each command a scooter got is logged as a string; only the picked scooter got the code,
        // and only once.
        assertEquals(Arrays.asList("CODE=654321"), second.received());
        assertTrue(scooter.received().isEmpty());
    }

    @Test
    public void withoutBluetoothLeTheScreenClosesAndGoesAwayCleanly() {
        // BLE is switched off before a second activity is built; destroying it must then go
        // through without error.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<DiscoverActivity> noBle = Robolectric.buildActivity(DiscoverActivity.class).setup();
        assertTrue(noBle.get().isFinishing());
        noBle.destroy();
    }

    @Test
    public void aCancelledLocationRequestWithNoResultsIsIgnored() {
        // Request code 18 with empty permission and result arrays, as when the request is
        // cancelled; the screen must stay open.
        activity.onRequestPermissionsResult(18, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickingTheScooterConnectsAndAsksForTheCode() {
        AlertDialog dialog = pickScooter();
        assertTrue(dialog.isShowing());
        // Clicking a row connects first, and the code is asked for while the connection is up.
        assertEquals(Scooter.ADDRESS, service.getConnectedAddress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.discover_connecting).getVisibility());
    }

    @Test
    public void emptyCodeGetsTheToastAndSendsNothing() {
        enterCode(pickScooter(), "");
        assertEquals(activity.getString(R.string.validation_error_password_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(scooter.received().isEmpty());
    }

    @Test
    public void wrongCodeIsAskedForAgain() {
        AlertDialog first = pickScooter();
        enterCode(first, "654321");
        assertEquals(Arrays.asList("CODE=654321"), scooter.received());
        assertEquals(activity.getString(R.string.bluetooth_alert_connect_error1_message), ShadowToast.getTextOfLatestToast());
        // The refusal opens a fresh prompt rather than reusing the first dialog.
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertFalse(scooter.paired);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rightCodePairsClosesTheScreenAndIsRemembered() {
        enterCode(pickScooter(), "123456");
        assertTrue(scooter.paired);
        assertTrue(activity.isFinishing());
        // The accepted code is saved under the password key.
        assertEquals("123456", MyApplication.preferences.getString(Constants.PREFERENCES_BLUETOOTH_PASSWORD, null));

        // next time the service pairs with the remembered code without asking
        scooter.dropLink();
        assertNull(service.getConnectedAddress());
        scooter.received().clear();
        // Reconnecting sends the saved code by itself; no dialog is used here.
        service.connect(Scooter.ADDRESS);
        Scooter.idle();
        assertTrue(scooter.paired);
        assertEquals(Arrays.asList("CODE=123456"), scooter.received());
    }

    @Test
    public void cancellingTheCodeDropsTheConnection() {
        AlertDialog dialog = pickScooter();
        // With the negative button the service drops the link, so no address is connected.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Scooter.idle();
        assertNull(service.getConnectedAddress());
    }

    @Test
    public void notificationReachesReceiversWithItsBytesUnchanged() {
        scooter.connectAndPair();
        final List<byte[]> got = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getByteArrayExtra(LFBluetootService.EXTRA_DATA));
            }
        }, new IntentFilter(LFBluetootService.ACTION_DATA_AVAILABLE), Context.RECEIVER_NOT_EXPORTED);
        // The frame is compared element by element with what the receiver got, so a change to any
        // byte fails.
        byte[] frame = Scooter.frame(0xA1, 0, 0x64, 0x00, 0xC8, 0, 0x01);
        scooter.notifyFrame(frame);
        assertEquals(1, got.size());
        assertArrayEquals(frame, got.get(0));
    }

    @Test
    public void commandsInABurstAllReachTheScooterAndLowerCaseHexIsRead() {
        scooter.connectAndPair();
        scooter.received().clear();
        // Two commands are sent back to back; the log shows the hex in upper case, and both took
        // effect, as power and unit read 1.
        service.sendHexString("aa5f0109bb");
        service.sendString("+UNIT=1");
        Scooter.idle();
        assertEquals(Arrays.asList("AA5F0109BB", "+UNIT=1"), scooter.received());
        assertEquals(1, scooter.power);
        assertEquals(1, scooter.unit);
    }
}
