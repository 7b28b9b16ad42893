package android.drm.mobile2;

/**
 * One HTTP request asked for by the native engine: URL, method ("GET" or "POST"), body,
 * extra request header lines ("Name: value", one a line) and the engine's transaction id.
 */
public class HttpConfig implements HttpConstants {
    public String pUrl;
    public String method;
    public byte[] postData;
    public String pSendHeader;
    public int trId;

    public static int getHttpSocketTimeout() {
        return HTTP_SOCKET_TIMEOUT;
    }
}
