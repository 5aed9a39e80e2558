/*
 * Base class for the screen tests. Each test gets a fresh RadioServer on a free port, with
 * Constants pointed at it before the test calls open(). The activity and the server are torn down
 * after each test. The helpers read the fragment's views, their visibility and the posted
 * notifications. within() waits by sleeping and idling the main looper, because the server and
 * player run on real threads while the UI runs on Robolectric's paused main looper.
 */
package my.tujuh.shifa.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.function.BooleanSupplier;

import my.tujuh.shifa.MainActivity;
import my.tujuh.shifa.util.Constants;
import radio.RadioServer;

import static org.robolectric.Shadows.shadowOf;

/** MainActivity against the stand-in radio server, for the tests and RadioApp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RadioScreen {
    RadioServer radio;
    ActivityController<MainActivity> controller;
    MainFragmentAAC fragment;

    @Before
    public void startRadio() throws Exception {
        // Port 0 lets the OS pick a free port, and 2 makes the server change track every 2
        // seconds.
        radio = new RadioServer("stubs/radio/playlist.txt", 0, 2);
        // The Constants URLs are static fields, so each test resets them here; a change one test
        // makes lasts only until the next setup.
        Constants.STREAM_URL = radio.url + "/stream";
        Constants.INFO_URL = radio.url + "/rpc/station/streaminfo.get";
    }

    @After
    public void close() {
        // A test may already have destroyed the activity. Every test must call open(), since
        // controller is null until then.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        radio.stop();
    }

    void open() {
        // setup() takes the activity through create, start, resume and visible, so MainActivity
        // has already added the fragment when it is looked up below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        fragment = (MainFragmentAAC) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    View view(int id) {
        // The fragment found by open() must still have its view; the lookup is redone on every
        // call, so views rebuilt after a detach are found.
        return fragment.getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    List<Notification> notifications() {
        return shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Runs the main looper until the condition holds, for tenths of a second at most. */
    static boolean within(int tenths, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every sleep. A condition that already holds returns
        // without idling, so within(100, c) waits at most 10 s.
        for (int i = 0; i < tenths && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
