package android.drm.mobile2;

/**
 * Options available for a file, filled in by the native engine (Drm2GetOptionMenu).
 */
public class Drm2Options {
}
