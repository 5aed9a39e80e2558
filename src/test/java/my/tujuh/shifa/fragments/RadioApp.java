/*
 * Drives the screen for 20 s in 0.1 s steps without asserting anything. Whenever the line changes,
 * it prints the labels, the visible buttons and every posted notification.
 */
package my.tujuh.shifa.fragments;

import android.app.Notification;

import org.junit.Test;

import my.tujuh.shifa.R;

/** Runs the app: plays 15 s, printing the screen as it changes, then stops. */
public class RadioApp extends RadioScreen {

    @Test
    public void run() throws Exception {
        open();
        // Holds the last printed line, so a line that has not changed is not printed again.
        String shown = "";
        for (int tenths = 0; tenths < 200; tenths++) {
            String screen = text(R.id.textViewArtist) + " / " + text(R.id.textViewSongName)
                    + (shows(R.id.imageButtonPlay) ? " [Play]" : "") + (shows(R.id.imageButtonStop) ? " [Stop]" : "");
            for (Notification n : notifications()) {
                screen += " notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT);
            }
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
            // tenths % 150 is 0 only at 0 and 150 among the 200 steps. So Play is clicked at the
            // start and Stop 15 s in, and the last 5 s show the stopped screen.
            if (tenths % 150 == 0) {
                view(tenths == 0 ? R.id.imageButtonPlay : R.id.imageButtonStop).performClick();
            }
            // A condition that never holds makes within() sleep 0.1 s and idle the main looper
            // once, which paces the loop.
            within(1, () -> false);
        }
    }
}
