/*
 * Each test pairs a Scooter with a given car style, starts one settings-related screen through
 * Robolectric and drives its views, sliders and dialogs. Results are checked from both sides: the
 * commands and fields recorded by the scooter, and the state, text and toasts the screen shows
 * after the scooter answers. The main looper is paused, so the helpers advance its fake clock by a
 * fixed amount after each action, and the close hook destroys whichever screen the test last
 * stored. The self-check and slide-show timers run in real time, so those waits pair short real
 * sleeps with fake-clock steps.
 */
package com.velderix.reid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velderix.reid.R;
import com.velderix.reid.bluetooth.LFBluetootService;
import com.velderix.reid.scooter.Scooter;
import com.velderix.reid.ui.ChangePasswordActivity;
import com.velderix.reid.ui.CheckInfoActivity;
import com.velderix.reid.ui.CheckInfoLiangLunActivity;
import com.velderix.reid.ui.ModeSelectActivity;
import com.velderix.reid.ui.SettingActivity;
import com.velderix.reid.ui.SystemInfoActivity;
import com.velderix.reid.utils.Constants;
import com.velderix.reid.utils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Scooter settings, mode presets, self-check, system info and pairing-code change, against the scooter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Set by open() or by tests that build their own setup; the tests read its fields (unit,
     * power, faults and so on) and its received() list.
     */
    private Scooter scooter;
    /**
     * Kept as a wildcard controller so tests that build the screen by hand can store it here too;
     * they then cast get() to Activity.
     */
    private ActivityController<?> screen;

    @After
    public void close() {
        // The null check covers tests that fail before any screen is built.
        if (screen != null) screen.destroy(); // stops the settings screen's picture slide show
    }

    /** A paired scooter of this model, then the screen started as Android starts it. */
    private <T extends Activity> T open(Class<T> type, String carStyle) {
        // The scooter is installed, the service started and the link paired before the activity
        // exists, so the screen's first requests already find a connected scooter.
        scooter = Scooter.install("imoogoo-" + carStyle, "123456");
        Scooter.startService();
        scooter.connectAndPair();
        // commit() rather than apply() writes the car style synchronously, so it is in place
        // before the activity is created below.
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_CAR_STYLE, carStyle).commit();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        this.screen = controller;
        // Half a second of fake time lets the screen's first queries and the scooter's answers run
        // before the test looks at the views.
        idle(500);
        return controller.get();
    }

    /**
     * Advances only the main looper's fake clock; java.util.Timer threads are not affected, which
     * is why the real-time loops below also sleep.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Every click is followed by 500 ms of fake time so any reply from the scooter and the
     * resulting view update have been handled before the next assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(500);
    }

    /**
     * setProgress alone only reports a non-user change; the screen acts when tracking stops, so
     * the registered listener's onStopTrackingTouch is called by hand.
     */
    private static void slide(Activity a, int id, int progress) {
        SeekBar bar = (SeekBar) a.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Clicks a button inside a custom dialog's layout, then lets the resulting send and answer
     * run.
     */
    private static void confirm(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle(500);
    }

    @Test
    public void unitMphIsSentAndTheScootersAnswerIsShown() {
        // Saved before open() so the screen starts with MPH stored, while the scooter's own unit
        // is still 0.
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_PREFERENCE_UNIT, "MPH").commit();
        SettingActivity a = open(SettingActivity.class, "reid01");
        assertTrue(a.findViewById(R.id.setting_km).isSelected()); // the scooter answered +UNIT=0
        click(a, R.id.setting_mile);
        // The unit choice must reach the scooter as a command, change its unit field and be
        // written back to the preferences as MPH.
        assertTrue(scooter.received().contains("+UNIT=1"));
        assertEquals(1, scooter.unit);
        assertTrue(a.findViewById(R.id.setting_mile).isSelected());
        assertFalse(a.findViewById(R.id.setting_km).isSelected());
        // With the unit switched, this label shows 9 in place of its kilometre value.
        assertEquals("9", text(a, R.id.max_speed_tv4));
        assertEquals("MPH", MyApplication.preferences.getString(Constants.PREFERENCES_PREFERENCE_UNIT, null));
    }

    @Test
    public void startModeWalkModeAndCruiseFollowTheScooter() {
        SettingActivity a = open(SettingActivity.class, "reid01");
        // Each of these buttons is checked twice: the scooter's field changed and the button is
        // selected, which follows from the scooter's answer.
        click(a, R.id.startup_non);
        assertEquals(1, scooter.startMode);
        assertTrue(a.findViewById(R.id.startup_non).isSelected());
        assertFalse(a.findViewById(R.id.startup_zero).isSelected());
        click(a, R.id.setting_walk_mode);
        assertEquals(1, scooter.walkMode);
        assertTrue(a.findViewById(R.id.setting_walk_mode).isSelected());
        click(a, R.id.setting_cruising_mode_btn);
        // The cruise switch is sent as this exact frame; the test checks the frame and the
        // scooter's cruise flag.
        assertTrue(scooter.received().contains("AA040601A9BB"));
        assertTrue(scooter.cruise);
        assertTrue(a.findViewById(R.id.setting_cruising_mode_btn).isSelected());
    }

    @Test
    public void walkModeTappedBeforeTheScooterReportsItIsTurnedOn() {
        // Same setup as open(), spelled out so the wait after building the screen can be shorter
        // than the walk-mode query.
        scooter = Scooter.install("imoogoo-reid01", "123456");
        Scooter.startService();
        scooter.connectAndPair();
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_CAR_STYLE, "reid01").commit();
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        idle(100); // the unit is answered, the walk mode not yet asked for (400 ms)
        // The tap lands before the screen has learnt the walk-mode state; it must still turn the
        // mode on rather than off.
        click((Activity) screen.get(), R.id.setting_walk_mode);
        assertEquals(1, scooter.walkMode);
        assertTrue(((Activity) screen.get()).findViewById(R.id.setting_walk_mode).isSelected());
    }

    @Test
    public void maxSpeedPowerAndSensitivityAreSentOnConfirm() throws InterruptedException {
        SettingActivity a = open(SettingActivity.class, "reid04");
        ViewPager pictures = (ViewPager) a.findViewById(R.id.myviewPager);
        // The reid04 style shows four pictures in the slide show.
        assertEquals(4, pictures.getAdapter().getCount());
        // Bounded at 60 rounds of 25 ms, about 1.5 s of real time, since the page change comes
        // from a real-time timer.
        for (int i = 0; i < 60 && pictures.getCurrentItem() == 0; i++) { // the slide show moves after 1 s
            Thread.sleep(25);
            idle(20); // lets the fake clock run the frame that unblocks the queue
        }
        // Proves the slide show advanced before the test moves on.
        assertNotEquals(0, pictures.getCurrentItem());
        slide(a, R.id.seekBar_max, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress 4 is shown as 10.0 km/h and sends 10; later the scooter's answer of 10 puts the
        // bar back at 4, so the mapping is consistent in both directions.
        assertEquals("10.0 km/h", ((TextView) dialog.findViewById(R.id.tv_speed_value)).getText().toString());
        confirm(dialog, R.id.blt_set_ok_fix);
        assertEquals(10, scooter.maxSpeed);
        slide(a, R.id.seekBar_power, 2);
        // Cancelling must leave the scooter's power at its previous 3 even though the bar was
        // moved to 2.
        confirm(ShadowDialog.getLatestDialog(), R.id.blt_set_cancle_fix);
        assertEquals(3, scooter.power);
        slide(a, R.id.seekBar_sensitivity, 8);
        confirm(ShadowDialog.getLatestDialog(), R.id.blt_set_ok_fix);
        assertEquals(8, scooter.sensitivity);
        // the scooter's 0xF6 answer sets the bars: power 3 (the cancelled 2 is undone), speed 10, sensitivity 8
        assertEquals(3, ((SeekBar) a.findViewById(R.id.seekBar_power)).getProgress());
        assertEquals(4, ((SeekBar) a.findViewById(R.id.seekBar_max)).getProgress());
        assertEquals(8, ((SeekBar) a.findViewById(R.id.seekBar_sensitivity)).getProgress());
    }

    @Test
    public void autoPowerOffSendsTheChoiceAndOkKeepsThePreselectedTime() {
        SettingActivity a = open(SettingActivity.class, "reid04");
        click(a, R.id.ll_setting_shutdown_time);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the list is the 90-minute choice, as the scooter's autoOff shows.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(90, scooter.autoOff);
        // pick 30 but cancel; reopened, the dialog preselects the scooter's 90 and OK must send 90
        click(a, R.id.ll_setting_shutdown_time);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Item 1 is picked but cancelled, so nothing should be sent and the scooter keeps 90.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(a, R.id.ll_setting_shutdown_time);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened dialog preselects from the scooter's value, not from the cancelled pick.
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        // Cleared so the first frame recorded afterwards is the one sent by OK.
        scooter.received().clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // OK with no new pick must send exactly this frame, the one for the preselected time.
        assertEquals("AABF5A05BB", scooter.received().get(0));
        assertEquals(90, scooter.autoOff);
    }

    @Test
    public void renameSendsSnPlusTheNameAndRefusesABlankOne() {
        SettingActivity a = open(SettingActivity.class, "reid01");
        click(a, R.id.ll_setting_change_blu_name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bluetooth_new_name)).setText("  ");
        confirm(dialog, R.id.change_name_ok);
        assertEquals(a.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        // The blank name is refused on the screen, so the scooter keeps its installed name.
        assertEquals("imoogoo-reid01", scooter.name);
        click(a, R.id.ll_setting_change_blu_name);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bluetooth_new_name)).setText("Zoom");
        confirm(dialog, R.id.change_name_ok);
        // The new name is sent with an SN+ prefix, and a success toast follows once the scooter
        // has taken it.
        assertTrue(scooter.received().contains("SN+Zoom"));
        assertEquals("Zoom", scooter.name);
        assertEquals(a.getString(R.string.change_name_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAConnectionTheNotConnectedDialogShows() {
        scooter = Scooter.install("imoogoo-reid04", "123456");
        // No connectAndPair here, so every action that needs the scooter should be stopped by the
        // screen.
        Scooter.startService(); // service running, scooter not connected
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_CAR_STYLE, "reid04").commit();
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = (SettingActivity) screen.get();
        idle(500);
        // A switch, the self-check entry and the code-change entry each show the same
        // not-connected dialog, which is dismissed before the next one.
        for (int id : new int[]{R.id.startup_zero, R.id.ll_setting_self_check, R.id.ll_setting_change_blu_pwd}) {
            click(a, id);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(a.getString(R.string.disconnect_info),
                    ((TextView) dialog.findViewById(R.id.tv_no_data)).getText().toString());
            dialog.dismiss();
        }
        // Neither self-check nor the code-change screen may be opened while unconnected.
        assertNull(shadowOf(a).getNextStartedActivity());
        slide(a, R.id.seekBar_power, 5);
        // The power bar is put back to 0 after the slide, as nothing was confirmed by the scooter.
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekBar_power)).getProgress());
    }

    @Test
    public void advancedPresetSetsPowerSpeedAndSensitivity() {
        ModeSelectActivity a = open(ModeSelectActivity.class, "reid04");
        // The advanced preset sends three values at once: power 6, speed 15 and sensitivity 10.
        click(a, R.id.ll_advanced);
        assertEquals(6, scooter.power);
        assertEquals(15, scooter.maxSpeed);
        assertEquals(10, scooter.sensitivity);
        assertTrue(a.findViewById(R.id.mode_advanced).isSelected());
        assertFalse(a.findViewById(R.id.mode_begin).isSelected());
        // The beginner preset sends power 1, speed 6 and sensitivity 3, and its choice is stored
        // as mode 1 in the preferences.
        click(a, R.id.ll_beginner);
        assertEquals(1, scooter.power);
        assertEquals(6, scooter.maxSpeed);
        assertEquals(3, scooter.sensitivity);
        assertTrue(a.findViewById(R.id.tv_mode_begin).isSelected());
        assertEquals(1, MyApplication.preferences.getInt(Constants.PREFERENCES_SELECT_MODE, 0));
    }

    /** Presses start and lets the 5 s progress run finish (the screen's Timer ticks in real time). */
    private static void runSelfCheck(Activity a) throws InterruptedException {
        // Bounded at 400 rounds of 25 ms, about 10 s of real time, for a run that takes 5 s.
        click(a, R.id.check_info_start);
        for (int i = 0; i < 400 && !text(a, R.id.check_progress_rate).equals("100%"); i++) {
            Thread.sleep(25);
            idle(20); // lets the fake clock run the frame that unblocks the queue
        }
        assertEquals("100%", text(a, R.id.check_progress_rate));
        // A further step lets the result handling after 100% reach the views.
        idle(100);
    }

    @Test
    public void selfCheckReid03StartsRunsAndShowsTheFaultyPart() throws Exception {
        CheckInfoActivity a = open(CheckInfoActivity.class, "reid03");
        // Opening the reid03 screen already sends this frame, and with no faults set the second
        // part shows OK.
        assertTrue(scooter.received().contains("AA8F010ABB"));
        assertEquals(a.getString(R.string.check_info_ok), text(a, R.id.self_check02));
        scooter.faults = 0x40; // second of the top four bits
        // Cleared so the start and end frames of the run can be read by position.
        scooter.received().clear();
        runSelfCheck(a);
        // A toast here would mean the start was refused as already checking.
        assertNull(ShadowToast.getLatestToast()); // not refused as "checking"
        // The run sends this frame first and the frame seen on opening last.
        assertEquals("AA8F000BBB", scooter.received().get(0));
        assertEquals("AA8F010ABB", scooter.received().get(scooter.received().size() - 1));
        TextView part = (TextView) a.findViewById(R.id.self_check02);
        assertEquals(a.getString(R.string.check_info_fault), part.getText().toString());
        assertEquals(Color.RED, part.getCurrentTextColor());
        assertEquals(a.getString(R.string.check_info_ok), text(a, R.id.self_check01));
    }

    @Test
    public void selfCheckReid04ShowsEachRowAndTheNextCheckItsOwnResults() throws Exception {
        CheckInfoActivity a = open(CheckInfoActivity.class, "reid04"); // the first check, no faults
        int[] rows = {R.id.check_info_item01, R.id.check_info_item02, R.id.check_info_item03, R.id.check_info_item04,
                R.id.check_info_item05, R.id.check_info_item06, R.id.check_info_item07, R.id.check_info_item08,
                R.id.check_info_item09, R.id.check_info_item10, R.id.check_info_item11};
        for (int row : rows)
            assertEquals(a.getString(R.string.check_info_ok), text(a, row));
        // Bit i marks row i + 1: 1 << 1 is 2 for row 2, 1 << 10 is 1024 for row 11, 1026 together.
        scooter.faults = 1 << 1 | 1 << 10; // rows 2 and 11
        runSelfCheck(a);
        for (int i = 0; i < rows.length; i++) {
            boolean fault = i == 1 || i == 10;
            TextView row = (TextView) a.findViewById(rows[i]);
            assertEquals("row " + (i + 1), a.getString(fault ? R.string.check_info_fault : R.string.check_info_ok),
                    row.getText().toString());
            // Faulty rows turn red, the rest stay white, so the colours prove each row was set
            // from this run rather than left over from the first.
            assertEquals(fault ? Color.RED : Color.WHITE, row.getCurrentTextColor());
        }
    }

    @Test
    public void selfCheckTwoWheelerShowsTheFaultyPartAfterTheRun() throws Exception {
        CheckInfoLiangLunActivity a = open(CheckInfoLiangLunActivity.class, "reid01");
        // The sixth part's row is hidden for this style.
        assertEquals(View.GONE, a.findViewById(R.id.self_check_lianglun06_ll).getVisibility());
        // Bit 0 marks the first part as faulty; the third stays OK.
        scooter.faults = 0x01;
        runSelfCheck(a);
        assertEquals(a.getString(R.string.self_check_lianglun01), text(a, R.id.self_check_lianglun01_tv));
        assertEquals(a.getString(R.string.check_info_fault), text(a, R.id.self_check_lianglun01));
        assertEquals(a.getString(R.string.check_info_ok), text(a, R.id.self_check_lianglun03));
    }

    @Test
    public void selfCheckWithoutTheServiceStillRunsToTheEnd() throws Exception {
        // Creating and destroying the service leaves no running instance, so the screens below
        // find none.
        Robolectric.buildService(LFBluetootService.class).create().destroy(); // no service instance
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_CAR_STYLE, "reid01").commit();
        screen = Robolectric.buildActivity(CheckInfoLiangLunActivity.class).setup();
        // Both self-check screens must reach 100% with no service; the first is destroyed before
        // the second is built.
        runSelfCheck((Activity) screen.get());
        screen.destroy();
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_CAR_STYLE, "reid03").commit();
        screen = Robolectric.buildActivity(CheckInfoActivity.class).setup();
        runSelfCheck((Activity) screen.get());
    }

    @Test
    public void systemInfoShowsTheScootersVersions() {
        SystemInfoActivity a = open(SystemInfoActivity.class, "reid01");
        scooter.software = 23;
        scooter.firmware = 15;
        // Versions arrive with the scooter's self-check data; 23 shows as 2.3 and 15 as 1.5, one
        // digit each side of the point.
        scooter.sendSelfCheck();
        assertEquals("2.3", text(a, R.id.system_info_software));
        assertEquals("1.5", text(a, R.id.system_info_firmware));
    }

    /**
     * Fills the three code fields and presses save, with the usual 500 ms of fake time afterwards.
     */
    private static void enterCodes(Activity a, String old, String fresh, String again) {
        ((EditText) a.findViewById(R.id.enter_old_password)).setText(old);
        ((EditText) a.findViewById(R.id.enter_new_password)).setText(fresh);
        ((EditText) a.findViewById(R.id.confirm_new_password)).setText(again);
        click(a, R.id.change_password_save);
    }

    @Test
    public void pairingCodeChangeChecksTheOldCodeAndPairingThenUsesTheNewOne() {
        ChangePasswordActivity a = open(ChangePasswordActivity.class, "reid01");
        enterCodes(a, "000000", "654321", "654321"); // the default code, but the scooter was paired with 123456
        assertEquals(a.getString(R.string.validation_error_old_password), ShadowToast.getTextOfLatestToast());
        // Right old code but only five digits: refused as too short, and the screen stays open.
        enterCodes(a, "123456", "65432", "65432");
        assertEquals(a.getString(R.string.validation_error_password_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        enterCodes(a, "123456", "654321", "654321");
        // A valid change is sent with an SC+ prefix and closes the screen once the scooter holds
        // the new code.
        assertTrue(scooter.received().contains("SC+654321"));
        assertEquals("654321", scooter.code);
        assertTrue(a.isFinishing());
        // Dropping and renewing the link shows which code the app now pairs with: the first thing
        // sent is the new one.
        scooter.dropLink();
        scooter.received().clear();
        scooter.connectAndPair();
        assertEquals("CODE=654321", scooter.received().get(0));
    }
}
