package android.drm.mobile2;

/**
 * Ringtone alarm data filled in by the native engine: the alarm id, the rights expiry time in
 * seconds since the epoch, and whether a popup is due instead of a next alarm (non-zero).
 */
public class Drm2RingToneInfo {
    public int rtAlarmID;
    public long time;
    public int rtAlarmPopup;
}
