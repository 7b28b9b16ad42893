package android.drm.mobile2;

/**
 * Best merged rights of a file, filled in by the native engine (Drm2GetBestMergedRO).
 */
public class DrmBestRights {
}
