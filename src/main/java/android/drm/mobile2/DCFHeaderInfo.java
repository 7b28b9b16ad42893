package android.drm.mobile2;

/**
 * Header of a DCF file as read by the native engine. drmVersion is 1 or 2 (OMA DRM v1/v2);
 * hasSilentHeader tells that rights can be fetched silently by ROAP.
 */
public class DCFHeaderInfo {
    public int drmVersion;
    public boolean hasSilentHeader;
    public String rightsIssuerURL;
    public String contentID;
    public String contentType;
    public String encMethod;
    public String paddingScheme;
    public long plainTextLength;
    public int previewPriority;
    public String userDataAuthor;
    public String userDataCopyRight;
    public String userDataDescription;
    public String userDataIconURI;
    public String userDataInfoURL;
    public String userDataTitle;
}
