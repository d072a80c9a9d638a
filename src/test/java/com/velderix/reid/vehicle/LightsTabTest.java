package com.velderix.reid.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.velderix.reid.R;
import com.velderix.reid.fragments.LightsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The Lights tab against the scooter's stand-in, per model. The stand-in keeps a light frame only if its checksum is right. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the colour wheel's pixels
public class LightsTabTest {
    /**
     * Set by lights; close tears the activity down after each test and skips when it is null.
     */
    private Home home;

    @After
    public void close() {
        if (home != null) home.close();
    }

    /** Paired with the scooter on the Vehicle tab, then on the Lights tab. */
    private void lights(String model) {
        home = Home.open(model).pair();
        // Clearing after pairing makes index 0 the first command the Lights tab itself sends.
        home.scooter.received().clear();
        home.tab(R.id.main_lights);
    }

    private void slide(int id, int progress) {
        SeekBar bar = home.view(id);
        bar.setProgress(progress);
        // setProgress alone is not a user drag, so the test calls the listener's
        // onStopTrackingTouch, as a lifted finger would, and then idles 300 ms for the scooter's
        // answer.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Home.idle(300);
    }

    @Test
    public void headlightAndBeamOnTwoWheelModels() {
        lights("imoogoo-reid02");
        // On a two-wheel model the tab's first command is a headlight query.
        assertEquals("HLGT=?", home.scooter.received().get(0));
        assertEquals(View.VISIBLE, home.view(R.id.light_lianglun).getVisibility());
        // Each tap toggles the headlight; the selected state is checked after the answer, so it
        // follows what the scooter reports.
        home.click(R.id.lianglun_head_lights_btn);
        assertEquals(1, home.scooter.headlight);
        assertTrue("the scooter's answer", home.view(R.id.lianglun_head_lights_btn).isSelected());
        home.click(R.id.lianglun_head_lights_btn);
        assertEquals(0, home.scooter.headlight);
        assertFalse(home.view(R.id.lianglun_head_lights_btn).isSelected());

        home.click(R.id.lianglun_beam_lights_btn); // on at start
        // The beam string is read after each tap and compared with the expected value for that
        // step.
        assertEquals("FF00000000", home.scooter.beam);
        home.click(R.id.lianglun_beam_lights_btn);
        assertEquals("FF0500ff00", home.scooter.beam); // red, sent G,R,B on this model
        home.click(R.id.lianglun_h_green);
        assertEquals("FF05ff0000", home.scooter.beam);
        slide(R.id.light_beam_seekBar_bright, 128);
        assertEquals("FF05800000", home.scooter.beam);
    }

    @Test
    public void ambientLightOnBoostModels() {
        lights("imoogoo-reid07");
        // On boost models the tab's first command is "+EVLT=?" and the ambient light section is
        // shown.
        assertEquals("+EVLT=?", home.scooter.received().get(0));
        assertEquals(View.VISIBLE, home.view(R.id.boost_light_layout).getVisibility());
        home.click(R.id.boost_light_btn);
        assertEquals(1, home.scooter.ambientLight);
        assertTrue(home.view(R.id.boost_light_icon).isSelected());
        home.click(R.id.boost_light_btn);
        assertEquals(0, home.scooter.ambientLight);
        assertFalse(home.view(R.id.boost_light_btn).isSelected());
    }

    @Test
    public void aColourPickedOnTheWheelReachesTheScooterAsItsFrame() {
        lights("imoogoo-reid04");
        ImageView wheel = home.view(R.id.light_color);
        Bitmap bitmap = ((BitmapDrawable) wheel.getDrawable()).getBitmap();
        // c is half the bitmap's width and is used as the centre on both axes; for a width of 400,
        // c is 200 and the touch lands at (300, 250).
        int c = bitmap.getWidth() / 2;
        int x = c + c / 2, y = c + c / 4; // lower right of the centre: blues
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is dispatched, with no preceding down event.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Home.idle(700);
        // The pixel is read from the same bitmap at the touched point, and it must be fully blue.
        int pixel = bitmap.getPixel(x, y);
        assertEquals(255, Color.blue(pixel));
        // The expected hex is built in blue, green, red order; only the first 16 hex digits are
        // compared, leaving out the check and tail bytes, which vary with the colour.
        String bgr = String.format("%02X%02X%02X", Color.blue(pixel), Color.green(pixel), Color.red(pixel));
        assertEquals("AA33A105" + bgr + "FF", home.scooter.lightFrame.substring(0, 16));
        // Rotation expected is the angle of the offset (c/2, c/4) from the centre plus 90; that
        // ratio is 0.5 for any c, so about 26.57 + 90 = 116.57 degrees, within 1 degree.
        assertEquals(Math.toDegrees(Math.atan2(c / 4.0, c / 2.0)) + 90,
                home.view(R.id.light_pin).getRotation(), 1);
    }

    @Test
    public void presetColourAndBrightness() {
        lights("imoogoo-reid04");
        // The blue preset must send this exact frame and turn the pin to 120 degrees.
        home.click(R.id.h_blue);
        assertEquals("AA33A105FF0000FF1FBB", home.scooter.lightFrame);
        assertEquals(120f, home.view(R.id.light_pin).getRotation(), 0.1f);
        slide(R.id.light_seekBar_bright, 128);
        assertEquals("AA33FFFFFF0000801BBB", home.scooter.lightFrame);
    }

    @Test
    public void lightOnOffAndEffects() {
        lights("imoogoo-reid04");
        home.scooter.lightsOn = true;
        home.click(R.id.lights_color_on);
        assertFalse(home.scooter.lightsOn);
        home.tab(R.id.main_vehicle);
        home.tab(R.id.main_lights);
        assertFalse("still off on return", home.view(R.id.lights_color_on).isSelected());
        home.click(R.id.lights_color_on);
        assertTrue(home.scooter.lightsOn);

        // The effect list opens on tapping the selector; picking random hides it, sends a frame
        // and puts the effect's name on the selector.
        home.click(R.id.light_solid_select);
        assertEquals(View.VISIBLE, home.view(R.id.ll_solid_select).getVisibility());
        home.click(R.id.lights_random);
        assertEquals(View.GONE, home.view(R.id.ll_solid_select).getVisibility());
        assertEquals("AA33A205FF0000FF1FBB", home.scooter.lightFrame);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lights_random),
                home.text(R.id.light_solid_select_tv));
        home.click(R.id.light_solid_select);
        // Music mode shows the music views and hides the colour wheel but keeps the on/off button.
        home.click(R.id.lights_music);
        assertEquals("AA33A505FF0000FF1EBB", home.scooter.lightFrame);
        assertTrue(home.view(R.id.ll_light_music).isShown());
        assertTrue(home.view(R.id.light_music_logo).isShown());
        assertTrue("on/off stays", home.view(R.id.lights_color_on).isShown());
        assertFalse(home.view(R.id.light_color).isShown());
        home.click(R.id.light_solid_select);
        assertTrue(home.view(R.id.lights_stealth).isShown());
        // Stealth sends its frame and restores the wheel while hiding the music views.
        home.click(R.id.lights_stealth);
        assertEquals("AA33A405FF0000FF1FBB", home.scooter.lightFrame);
        assertTrue("the wheel is back", home.view(R.id.light_color).isShown());
        assertFalse(home.view(R.id.ll_light_music).isShown());
        assertFalse(home.view(R.id.light_music_logo).isShown());
    }

    @Test
    public void theMusicThreadEndsWithTheScreen() throws Exception {
        // Threads alive before opening are snapshotted; new ones whose stack mentions
        // LightsFragment are counted, and exactly one must be found.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        lights("imoogoo-reid04");
        List<Thread> music = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && Arrays.toString(t.getStackTrace()).contains(LightsFragment.class.getName()))
                music.add(t);
        }
        assertEquals(1, music.size());
        // close destroys the activity; home is nulled so the @After method does not close it
        // twice.
        home.close();
        home = null;
        // Waits up to 2 s for the thread to end before checking it is dead.
        music.get(0).join(2000);
        assertFalse(music.get(0).isAlive());
    }
}
