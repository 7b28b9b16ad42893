/*
 * A plain stand-in for the device's native DRM engine (libdrm2_jni) behind DrmRoapManager's
 * native methods, for Robolectric runs; it shares ShadowDrm2RightsManager's files and rights.
 * No ROAP protocol is spoken: a silent acquisition fetches the URL of the file's "Silent" header
 * ("Silent: on-demand;URL") through the app's own HTTP path (callback 0, HttpManager), installs the
 * answer as a rights object and reports the result (callback 8).
 * Native methods not written here answer 0/null/false (Robolectric's default).
 */
package android.drm.mobile2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(DrmRoapManager.class)
public class ShadowDrmRoapManager {

    @RealObject
    private DrmRoapManager realManager;

    private static int lastTrId = 0;

    @Implementation
    protected DCFHeaderInfo dcfHeaderInfo(String dcfUri) {
        ShadowDrm2RightsManager.Dcf d = ShadowDrm2RightsManager.readDcf(dcfUri);
        if (d == null) {
            return null;
        }
        DCFHeaderInfo h = new DCFHeaderInfo();
        h.drmVersion = d.version;
        h.contentID = d.contentId;
        h.contentType = d.contentType;
        h.plainTextLength = d.data.length;
        h.rightsIssuerURL = d.headers.get("Rights-Issuer");
        h.encMethod = d.headers.get("Encryption-Method");
        h.hasSilentHeader = d.headers.containsKey("Silent");
        h.userDataTitle = d.headers.get("Content-Name");
        h.userDataDescription = d.headers.get("Content-Description");
        h.userDataAuthor = d.headers.get("Content-Vendor");
        h.userDataIconURI = d.headers.get("Icon-URI");
        return h;
    }

    @Implementation
    protected boolean drm2QueryRights(String uri, OMADRMConstraintsInfo contentInfo) {
        return ShadowDrm2RightsManager.checkRights(uri, DRMConstants.DRM_PERMISSION_ANY)
                == DRMConstants.SISO_DRM_RESULT_SUCCESS;
    }

    @Implementation
    protected boolean Drm2GoSilentURL(String urlToFetchRo) {
        ShadowDrm2RightsManager.Dcf d = ShadowDrm2RightsManager.readDcf(urlToFetchRo);
        String silent = d == null ? null : d.headers.get("Silent");
        if (silent == null) {
            return false;
        }
        HttpConfig config = new HttpConfig();
        config.pUrl = silent.substring(silent.indexOf(';') + 1).trim();
        config.method = "GET";
        config.postData = new byte[0];
        config.trId = ++lastTrId;
        realManager.postCallBackfromNative(0, 0, 0, config, 0);
        return true;
    }

    @Implementation
    protected void ProcessHttpResponse(DrmHttpEvent event) {
        String cid = event.status == 200 && event.data != null
                ? ShadowDrm2RightsManager.installRights(event.data, event.data.length) : null;
        int result = cid != null ? DRMConstants.SISO_DRM_RESULT_SUCCESS : DRMConstants.SISO_DRM_RESULT_PARSING_ERROR;
        realManager.postCallBackfromNative(8, result, 0, null, 0);
    }
}
