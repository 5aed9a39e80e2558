/*
 * Drives the radio screen through the RadioScreen helpers against a live RadioServer that changes
 * track every 2 seconds. The tests check labels, button visibility, notifications, the server's
 * listener count and the fragment's count field. The @Before hook points Constants at the server,
 * so a test that changes a URL must do so before calling open(). track() is the shared check that
 * what is displayed came from the server: it maps the text back to a playlist index and compares
 * the album art with that index's colour.
 */
package my.tujuh.shifa.fragments;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import my.tujuh.shifa.R;
import my.tujuh.shifa.util.Constants;
import my.tujuh.shifa.util.JsonHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What a user does on the radio screen. */
public class MainFragmentAACTest extends RadioScreen {
    /**
     * Nothing is expected to listen on port 1 of the loopback address, so connections here are
     * refused at once. The tests use it to make the info server or the stream unreachable.
     */
    static final String DOWN = "http://127.0.0.1:1/";

    /**
     * The drawable must be a BitmapDrawable, or the cast throws. For a 1×1 bitmap the centre is
     * pixel (0,0), since 1/2 = 0.
     */
    int artColour() {
        Bitmap art = ((BitmapDrawable) ((ImageView) view(R.id.imageViewAlbumArt)).getDrawable()).getBitmap();
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    /** The track shown, which must be a playlist line, after its art, of the server's colour. */
    String track() throws Exception {
        String line = text(R.id.textViewArtist) + " - " + text(R.id.textViewSongName);
        // This reads the same file RadioServer was built from, relative to the working directory.
        // indexOf gives -1 for text that is not a playlist line, and the assert below then fails.
        int track = Files.readAllLines(Paths.get("stubs/radio/playlist.txt")).indexOf(line);
        int art = java.awt.Color.HSBtoRGB(track / 4f, 0.7f, 0.9f);
        // track >= 0 is checked first, so the art is not awaited for unknown text. The art may
        // then take up to 10 s to arrive. Only red and blue are compared, and their summed
        // difference must stay below 9; green is ignored.
        assertTrue(line, track >= 0 && within(100, () -> Math.abs(Color.red(artColour()) - Color.red(art))
                + Math.abs(Color.blue(artColour()) - Color.blue(art)) < 9));
        return line;
    }

    @Test
    public void opensWithTheAppNameAndPollsAtOnce() throws Exception {
        // From here on every AsyncTask the app executes goes into this list instead of running.
        // The test can then count what open() queued and run it by hand.
        List<Runnable> polls = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(polls::add);
        open();
        assertEquals("Shifa Radio", text(R.id.textViewArtist));
        assertEquals("Shifa Radio", text(R.id.textViewSongName));
        // Before any server answer the art shows this default colour.
        assertEquals(0xFF2E7D32, artColour());
        assertTrue(shows(R.id.imageButtonPlay));
        assertFalse(shows(R.id.imageButtonStop) || shows(R.id.progressBarLoading));
        // Exactly one task was queued by open(). None has run yet, which is why the labels above
        // still show the app name.
        assertEquals(1, polls.size());
        polls.get(0).run();
        // Running the queued task fetches the info. Its result reaches the labels only when
        // within() idles the main looper.
        assertTrue(within(100, () -> !text(R.id.textViewArtist).equals("Shifa Radio")));
        track();
    }

    @Test
    public void playShowsNowPlayingUntilStop() throws Exception {
        open();
        view(R.id.imageButtonPlay).performClick();
        // A second click must not open a second stream connection, which the listener count of 1
        // below checks.
        view(R.id.imageButtonPlay).performClick();
        assertTrue(within(100, () -> shows(R.id.imageButtonStop) && !shows(R.id.imageButtonPlay)));
        assertTrue(within(100, () -> radio.listeners.get() == 1));
        assertTrue(within(100, () -> notifications().size() == 1));
        Notification shown = notifications().get(0);
        String first = track();
        // The notification's title and text must join into the same "Artist - Title" line as the
        // screen.
        assertEquals(first, shown.extras.get(Notification.EXTRA_TITLE) + " - " + shown.extras.get(Notification.EXTRA_TEXT));
        // The server moves to the next line every 2 seconds. Within 6 s a new Notification object
        // must replace the first, with still only one posted.
        assertTrue(within(60, () -> notifications().get(0) != shown) && notifications().size() == 1);
        assertFalse(first.equals(track()));

        // Calls the fragment's player callback directly with an empty buffer of zero capacity. The
        // Stop click below must still work after it.
        fragment.playerPCMFeedBuffer(false, 0, 0);
        view(R.id.imageButtonStop).performClick();
        assertTrue(within(100, () -> shows(R.id.imageButtonPlay) && !shows(R.id.imageButtonStop)));
        assertTrue(notifications().isEmpty());
        assertTrue(within(100, () -> radio.listeners.get() == 0));
        // After Stop, the fragment's count must stay unchanged for 6 s, which spans three of the
        // server's 2-second track changes.
        int polls = fragment.count;
        assertFalse(within(60, () -> fragment.count != polls));
    }

    @Test
    public void closingStopsThePlayerAndRemovesTheNotification() throws Exception {
        open();
        view(R.id.imageButtonPlay).performClick();
        assertTrue(within(100, () -> notifications().size() == 1));
        // The full pause, stop and destroy sequence must remove the notification at once and close
        // the stream connection within 10 s.
        controller.pause().stop().destroy();
        assertTrue(notifications().isEmpty());
        assertTrue(within(100, () -> radio.listeners.get() == 0));
        // No late callback from the player thread may post the notification again within the next
        // 6 s.
        assertFalse(within(60, () -> !notifications().isEmpty()));
    }

    @Test
    public void comingBackWhilePlayingKeepsStopShown() throws Exception {
        open();
        view(R.id.imageButtonPlay).performClick();
        // Wait until the fragment's isPlaying flag is set by the player.
        assertTrue(within(100, () -> fragment.isPlaying));
        FragmentManager manager = fragment.getFragmentManager();
        // Detaching and re-attaching destroys and rebuilds the fragment's view while the fragment
        // object survives. The rebuilt view must show Stop, not the Play that a fresh screen
        // shows.
        manager.beginTransaction().detach(fragment).commit();
        manager.beginTransaction().attach(fragment).commit();
        // Runs both commits now, so the view checked below is the rebuilt one.
        manager.executePendingTransactions();
        assertTrue(shows(R.id.imageButtonStop) && !shows(R.id.imageButtonPlay));
    }

    @Test
    public void infoServerMistakesLeaveTheScreenWorking() throws Exception {
        // The art path answers with a PNG, not JSON, so parsing fails. getFromServer then returns
        // an object whose fields are null instead of throwing.
        assertNull(JsonHelper.getFromServer(radio.url + "/art/0.png").getSongTitle());
        // Set after startRadio and before open(), so the fragment's first fetch goes to the
        // refused port.
        Constants.INFO_URL = DOWN;
        open();
        // A failed fetch must still set the art, to this colour, and leave the artist label empty.
        assertTrue(within(100, () -> artColour() == 0xFF6A1B9A));
        assertEquals("", text(R.id.textViewArtist));
    }

    @Test
    public void anUnreachableStreamLeavesPlayShown() throws Exception {
        // The info URL still points at the server; only the stream connection is refused.
        Constants.STREAM_URL = DOWN;
        open();
        view(R.id.imageButtonPlay).performClick();
        // For 2 s, Play must stay shown and Stop hidden.
        assertFalse(within(20, () -> shows(R.id.imageButtonStop) || !shows(R.id.imageButtonPlay)));
        // The count must then stay unchanged for a further 6 s.
        int polls = fragment.count;
        assertFalse(within(60, () -> fragment.count != polls));
    }
}
