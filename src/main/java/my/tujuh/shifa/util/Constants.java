/*
 * Holds shared settings as static fields: the stream and stream-info addresses used by
 * MainFragmentAAC, two site links and mail login values.
 */
package my.tujuh.shifa.util;

public class Constants {
    public static String STREAM_URL = "http://radio-cloud.example:8059/stream";
    public static String INFO_URL = "https://radio-stream.example:2199/rpc/station/streaminfo.get";
    public static String FACEBOOK_URL = "http://radio-site.example";
    public static String BLOG_URL = "http://apps.radio-site.example/";
    public static String EMAIL_USER = "null";
    public static String EMAIL_PASS = "null";

}
