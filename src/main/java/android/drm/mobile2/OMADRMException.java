package android.drm.mobile2;

/**
 * Thrown by the DRM front end and the native engine when a DRM operation cannot be done.
 */
public class OMADRMException extends Exception {

    public OMADRMException(String message) {
        super(message);
    }
}
