/*
 * A plain stand-in for the device's native DRM engine (libdrm2_jni) behind Drm2RightsManager's
 * native methods, for Robolectric runs. It does no cryptography: it keeps registered files and
 * installed rights in memory and hands a file's content through unchanged.
 * - A DCF file is read in the OMA DRM v1 container layout (version byte, content type, content URI,
 *   textual headers "Name: value", data). The version byte is reported as drmVersion.
 * - A rights object is OMA DRM v1 rights XML: each asset's uid gets the permissions the object
 *   names (play, display, execute, print); constraints are not kept.
 * Native methods not written here answer 0/null/false (Robolectric's default).
 */
package android.drm.mobile2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@DoNotInstrument
@Implements(Drm2RightsManager.class)
public class ShadowDrm2RightsManager {

    /** Registered files: path to header. */
    static final Map<String, Dcf> files = new HashMap<>();
    /** Installed rights: content id to DRM_PERMISSION_* bits. */
    static final Map<String, Integer> rights = new HashMap<>();

    private static final String[] PERMISSIONS = {"play", "display", "execute", "print"};
    private static final Pattern ASSET_UID = Pattern.compile(
            "<(?:[\\w-]+:)?asset[\\s>].*?<(?:[\\w-]+:)?uid>\\s*([^<]*?)\\s*<", Pattern.DOTALL);

    static class Dcf {
        int version;
        String contentType;
        String contentId;
        Map<String, String> headers = new HashMap<>();
        byte[] data;
    }

    /** Reads a DCF file, or null when it is missing or not in that layout. */
    static Dcf readDcf(String path) {
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            Dcf d = new Dcf();
            d.version = in.get() & 0xff;
            int typeLen = in.get() & 0xff;
            int uriLen = in.get() & 0xff;
            d.contentType = text(in, typeLen);
            d.contentId = text(in, uriLen);
            int headersLen = (int) uintvar(in);
            int dataLen = (int) uintvar(in);
            for (String line : text(in, headersLen).split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    d.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            d.data = new byte[dataLen];
            in.get(d.data);
            return d.version == DRMConstants.OMA_DRM_V1 || d.version == DRMConstants.OMA_DRM_V2 ? d : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String text(ByteBuffer in, int len) {
        byte[] b = new byte[len];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static long uintvar(ByteBuffer in) {
        long v = 0;
        int b;
        do {
            b = in.get() & 0xff;
            v = (v << 7) | (b & 0x7f);
        } while ((b & 0x80) != 0);
        return v;
    }

    /** Installs a rights object; returns the first content id it gives rights to, or null. */
    static String installRights(byte[] ro, int len) {
        String xml = new String(ro, 0, len, StandardCharsets.UTF_8);
        int perms = 0;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (Pattern.compile("<(?:[\\w-]+:)?" + PERMISSIONS[i] + "[\\s/>]").matcher(xml).find()) {
                perms |= 1 << i;
            }
        }
        String first = null;
        Matcher m = ASSET_UID.matcher(xml);
        while (perms != 0 && m.find()) {
            rights.merge(m.group(1), perms, (a, b) -> a | b);
            if (first == null) {
                first = m.group(1);
            }
        }
        return first;
    }

    /** SISO result for using a registered file with the permission (DRM_PERMISSION_ANY for any). */
    static int checkRights(String path, int permission) {
        Dcf d = files.get(path);
        if (d == null) {
            return DRMConstants.SISO_DRM_RESULT_FILE_ERROR;
        }
        Integer granted = rights.get(d.contentId);
        if (granted == null || (permission != DRMConstants.DRM_PERMISSION_ANY && (granted & permission) == 0)) {
            return DRMConstants.SISO_DRM_RESULT_VALID_NORIGHTS;
        }
        return DRMConstants.SISO_DRM_RESULT_SUCCESS;
    }

    @Implementation
    protected boolean Drm2RegisterFile(String filename) {
        Dcf d = readDcf(filename);
        if (d == null) {
            return false;
        }
        d.data = null;
        files.put(filename, d);
        return true;
    }

    @Implementation
    protected boolean Drm2UnRegisterFile(String filename, boolean removeRights) {
        Dcf d = files.remove(filename);
        if (d != null && removeRights) {
            rights.remove(d.contentId);
        }
        return d != null;
    }

    @Implementation
    protected String Drm2GetMimeType(String filename) {
        Dcf d = files.get(filename);
        return d == null ? null : d.contentType;
    }

    @Implementation
    protected String Drm2GetNthRightUrlOfDcf(String filePath) {
        Dcf d = files.get(filePath);
        return d == null ? null : d.headers.get("Rights-Issuer");
    }

    @Implementation
    protected String drm2GetAllFilePathByCID(String contentID) {
        for (Map.Entry<String, Dcf> e : files.entrySet()) {
            if (e.getValue().contentId.equals(contentID)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Implementation
    protected String Drm2RegisterRO(int roLen, byte[] roBuff) {
        return installRights(roBuff, roLen);
    }

    @Implementation
    protected int Drm2HasValidRight(String path, int permission) {
        return checkRights(path, permission);
    }

    @Implementation
    protected int Drm2ConsumeRights(String filePath, int permission) {
        return checkRights(filePath, permission);
    }

    @Implementation
    protected byte[] Drm2DecryptContent(String filename, int permission, long fileLength, long readLen) {
        if (checkRights(filename, permission) != DRMConstants.SISO_DRM_RESULT_SUCCESS) {
            return null;
        }
        Dcf d = readDcf(filename);
        return d == null ? null : d.data;
    }

    @Implementation
    protected boolean Drm2IsDrmFileByExt(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".dcf") || p.endsWith(".dm");
    }

    @Implementation
    protected boolean drm2ClearAllRights() {
        rights.clear();
        return true;
    }
}
