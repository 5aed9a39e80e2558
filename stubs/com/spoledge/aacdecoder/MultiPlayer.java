/*
 * Stand-in for the player of aacdecoder-android, which no registry serves. It reads the stream;
 * no AAC decoder or sound device: once the buffer is full, what no longer fits counts as played.
 */
package com.spoledge.aacdecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MultiPlayer {
    static final int BUFFER_CAPACITY = 8192;
    private final PlayerCallback callback;
    private volatile Thread reader;

    public MultiPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    /** Returns at once; a thread of its own plays until stop(), a failure or the next playAsync. */
    public void playAsync(final String url) {
        reader = new Thread() {
            @Override
            public void run() {
                play(url);
            }
        };
        reader.start();
    }

    /** The player ends at the stream's next bytes. */
    public void stop() {
        reader = null;
    }

    /**
     * The stub only ever calls playerStarted, playerPCMFeedBuffer, playerException and
     * playerStopped. The library's player also reports stream metadata through playerMetadata and
     * its AudioTrack through playerAudioTrackCreated.
     */
    private void play(String url) {
        int buffered = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            callback.playerStarted();
            byte[] chunk = new byte[1024];
            while (reader == Thread.currentThread()) {
                int n = in.read(chunk);
                if (n < 0) {
                    throw new EOFException("The stream ended");
                }
                buffered = Math.min(BUFFER_CAPACITY, buffered + n);
                callback.playerPCMFeedBuffer(buffered == BUFFER_CAPACITY, buffered, BUFFER_CAPACITY);
            }
        } catch (IOException e) {
            if (reader == Thread.currentThread()) {
                callback.playerException(e);
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (reader == null || reader == Thread.currentThread()) {
            callback.playerStopped(buffered * 100 / BUFFER_CAPACITY);
        }
    }
}
