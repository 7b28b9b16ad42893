package android.drm.mobile2;

/**
 * Settings of the HTTP transport that carries ROAP messages for the native engine.
 */
public interface HttpConstants {

    /**
     * Connect and read timeout in milliseconds, used when a request gives none.
     */
    public static final int HTTP_SOCKET_TIMEOUT = 30000;
}
