package com.velderix.reid.vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velderix.reid.R;
import com.velderix.reid.scooter.Scooter;
import com.velderix.reid.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The home screen (Vehicle tab first) with the scooter's stand-in and the Bluetooth service. */
final class Home {
    final Scooter scooter;
    private final ActivityController<? extends FragmentActivity> controller;

    private Home(Scooter scooter) {
        this.scooter = scooter;
        Scooter.startService(); // the host's startService: Robolectric does not create the service
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // idle(0) runs work already due without moving the clock.
        idle(0);
    }

    static Home open(String model) {
        return new Home(Scooter.install(model, "123456"));
    }

    /** Pairs as DiscoverActivity does, then lets the tab's delayed queries and their answers run. */
    Home pair() {
        scooter.connectAndPair();
        idle(700);
        return this;
    }

    void tab(int radioButton) {
        controller.get().findViewById(radioButton).performClick();
        // 300 ms lets the tab's follow-up queries and the scooter's answers run.
        idle(300);
    }

    /** A view of the tab on screen. */
    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // Only visible fragments are searched, so a view on a hidden tab is never returned. The
        // first match wins.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView().findViewById(id) != null)
                return (T) f.getView().findViewById(id);
        }
        throw new AssertionError("no view " + id);
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Unlike view, this also returns hidden fragments.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        throw new AssertionError("no " + type);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view and lets the follow-up query (200 ms later) and the scooter's answer run. */
    void click(int id) {
        view(id).performClick();
        idle(300);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String started() {
        // This reads the application's queue, so it sees a start from any activity. It returns
        // null when there is none.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Text of the last dialog_no_login dialog, if it is showing. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is dismissed.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tv_no_data)).getText().toString();
    }

    void close() {
        // The full pause, stop, destroy cycle is what the music-thread test relies on to end the
        // thread.
        controller.pause().stop().destroy();
    }
}
