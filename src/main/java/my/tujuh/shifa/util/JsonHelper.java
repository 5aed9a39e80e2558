/*
 * Fetches a URL, reads the whole body as one string and copies the first data entry's track fields
 * into a StreamInfo.
 */
package my.tujuh.shifa.util;

import android.util.Log;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

public class JsonHelper {

    /** Reads a Centova Cast panel's streaminfo.get answer; never null, empty where it failed. */
    public static StreamInfo getFromServer(String url) {
        StreamInfo info = new StreamInfo();
        // Closing the scanner at the end of the block also closes the URL's stream.
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body. An empty body makes next() throw, and the catch below absorbs it.
            JSONObject track = new JSONObject(scanner.useDelimiter("\\A").next())
                    .getJSONArray("data").getJSONObject(0).getJSONObject("track");
            // optString gives an empty string for a missing key and never throws. So either all
            // three fields are set or, after an earlier failure, all stay null.
            info.artist = track.optString("artist");
            info.songTitle = track.optString("title");
            info.albumArtUrl = track.optString("imageurl");
        } catch (Exception e) {
            Log.w("JsonHelper", "No stream info from " + url, e);
        }
        return info;
    }
}
