package android.drm.mobile2;

/**
 * Rights constraints of a file, filled in by the native engine (drm2QueryRights).
 */
public class OMADRMConstraintsInfo {
}
