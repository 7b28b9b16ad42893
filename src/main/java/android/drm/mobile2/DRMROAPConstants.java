package android.drm.mobile2;

/**
 * ROAP constants shared with the native engine. DRMConstants extends it and OMADRMManager
 * implements it; the package names none of its values yet, so it holds none.
 */
public interface DRMROAPConstants {
}
