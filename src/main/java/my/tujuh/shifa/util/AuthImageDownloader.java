/*
 * Extends Universal Image Loader's downloader, which opens every connection through
 * createConnection here. Plain http connections pass through unchanged. Https ones get a TLS
 * socket factory whose trust manager raises no error for any server chain, and a host-name
 * verifier that returns true for every host. The class comment says the panel's own certificate;
 * going by the code, any certificate and any host are accepted.
 */
package my.tujuh.shifa.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Fetches the album art; over https it accepts the panel's own certificate. */
public class AuthImageDownloader extends BaseImageDownloader {

    /**
     * The timeouts go to BaseImageDownloader, which applies them to the connections it creates.
     */
    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected HttpURLConnection createConnection(String url) throws IOException {
        // The base class builds the connection unconnected, so its settings are kept and only the
        // https settings change below. HttpsURLConnection accepts them only before it connects.
        HttpURLConnection connection = super.createConnection(url);
        if (connection instanceof HttpsURLConnection) {
            try {
                // A new TLS context is built for each connection. The two nulls select the default
                // key material and random source.
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    // A trust manager accepts a chain by returning without an exception, so every
                    // server chain passes this check.
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
            } catch (Exception e) {
                // Any failure getting or initialising the TLS context surfaces as an IOException,
                // the only checked exception createConnection may throw.
                throw new IOException(e);
            }
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        return connection;
    }
}
