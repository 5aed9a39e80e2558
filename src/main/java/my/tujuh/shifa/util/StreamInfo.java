/*
 * Holds the three on-air fields, set directly by JsonHelper in the same package. They are all null
 * when the fetch failed.
 */
package my.tujuh.shifa.util;

/** What is on air, as JsonHelper read it. */
public class StreamInfo {
    String artist;
    String songTitle;
    String albumArtUrl;

    public String getArtist() {
        return artist;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }
}
