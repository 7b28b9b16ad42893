package android.drm.mobile2;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Runs the HTTP exchanges of ROAP for the native engine with HttpURLConnection. The answer goes
 * to the given handler as a message whose obj is a DrmHttpEvent.
 */
public class HttpManager implements HttpConstants {

    private static volatile HttpURLConnection sConnection = null;

    /**
     * Sends one request and posts its answer to the handler; returns the HTTP status.
     * event may be null (a new one is made); a timeout of 0 means HTTP_SOCKET_TIMEOUT.
     * The body is sent only when postData is not empty.
     */
    static int httpConnection(DrmHttpEvent event, int trId, String url, String method,
            boolean isProxySet, String proxyHost, int proxyPort, String postData,
            String sendHeader, int connectTimeout, int readTimeout, Handler handler) throws IOException {

        Proxy proxy = isProxySet ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort))
                : Proxy.NO_PROXY;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        sConnection = conn;
        try {
            conn.setConnectTimeout(connectTimeout > 0 ? connectTimeout : HTTP_SOCKET_TIMEOUT);
            conn.setReadTimeout(readTimeout > 0 ? readTimeout : HTTP_SOCKET_TIMEOUT);
            conn.setRequestMethod(method == null ? "GET" : method);
            if (sendHeader != null) {
                for (String line : sendHeader.split("\r?\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        conn.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            if (postData != null && postData.length() > 0) {
                byte[] body = postData.getBytes();
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }

            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    data.write(buf, 0, n);
                }
                in.close();
            }

            if (event == null) {
                event = new DrmHttpEvent();
            }
            event.trId = trId;
            event.status = status;
            event.contentType = conn.getContentType();
            event.data = data.toByteArray();
            Message.obtain(handler, 0, event).sendToTarget();
            return status;
        } finally {
            conn.disconnect();
            if (sConnection == conn) {
                sConnection = null;
            }
        }
    }

    /**
     * Drops the connection in progress; returns false when none was open.
     */
    static boolean closeHttpConnection() {
        HttpURLConnection conn = sConnection;
        sConnection = null;
        if (conn == null) {
            return false;
        }
        conn.disconnect();
        return true;
    }
}
