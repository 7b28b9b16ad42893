package android.drm.mobile2;

/**
 * The answer to an HttpConfig request, handed back to the native engine through
 * DrmRoapManager.ProcessHttpResponse: transaction id, HTTP status, content type and body.
 */
public class DrmHttpEvent {
    public int trId;
    public int status;
    public String contentType;
    public byte[] data;
}
