package android.drm.mobile2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Front end for OMA DRM operations. Each call logs, checks its input, then delegates to the rights
 * manager or the ROAP manager, returning a default value when the manager is absent.
 */
public class OMADRMManager implements DRMConstants, DRMROAPConstants {

    /**
     * Callbacks for ROAP progress, results and user consent; the listener is stored as set and may
     * be replaced at any time.
     */
    public interface OnRoapListener {
        public boolean onRoapProgress(int progress, int roapType, int totalWork);

        public boolean onRoapResult(int roap_result, int roapType);

        /**
         * The handle passed here is the value later given back to submitUserConsent.
         */
        public boolean onRoapUserConcent(long reqObj);
    }

    /**
     * Callbacks for downloads; a listener is stored as set.
     */
    public interface OnDownloadListener {
        public boolean onProgressDownload(byte[] Data, int DataLen);

        public boolean onStartDownload(String FullFileName, long FullFileSize);

        public boolean onStopDownload(boolean ErrorCode);
    }

    /**
     * Receives error codes; acquireLicense calls it, when set, if roaming download is blocked.
     */
    public interface OnErrorListener {
        public boolean onError(int error);
    }

    OnRoapListener mOnRoapListener;

    OnDownloadListener mOnDownloadListener;

    OnErrorListener mOnErrorListener;


    private static OMADRMManager OMADRMManagerInstance = null;

    private static Context mContext = null;

    private DrmRoapManager roapManager = null;

    private Drm2RightsManager rightsManager = null;

    private String TAG = "SISODRM";

    /**
     * Private so that instances come only from getInstance; each manager keeps a reference back to
     * this object.
     */
    private OMADRMManager() {

        roapManager = new DrmRoapManager(this);

        rightsManager = new Drm2RightsManager(this);

    }


    /**
     * Lazily creates the single shared instance on first call; both managers are built with it as
     * their owner.
     */
    public static OMADRMManager getInstance() {

        if (OMADRMManagerInstance == null) {

            OMADRMManagerInstance = new OMADRMManager();

        }

        return OMADRMManagerInstance;

    }


    /**
     * This function is use to add drm file to Rights Database.
     *
     * @param drmFile
     * @return boolean true/false based on success and failure.
     * @throws OMADRMException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public boolean addDrmFile(String drmFile) throws OMADRMException, IOException, FileNotFoundException {

        Log.i(TAG, "OMADRMManager : addDrmFile : in : file :" + drmFile);

        // Every file-based method checks existence first, so a missing file throws even when no
        // rights manager is present.
        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(drmFile);

        if (isFileExists == false) {

            Log.i(TAG, "OMADRMManager : addDrmFile : in : file : NULL");

            throw new FileNotFoundException("file is not present");

        }

        boolean result = false;
        // Without a rights manager the method quietly returns false instead of throwing.
        if (rightsManager != null) {

            result = rightsManager.addDrmFile(drmFile);

        }
        Log.i(TAG, "OMADRMManager : addDrmFile : out : result :" + result);

        return result;

    }

    /**
     * This function is use to delete the file, optionally removing its rights
     * as well.
     *
     * @param filePath
     * @param removeRights
     * @return
     * @throws OMADRMException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public boolean deleteDrmFile(String filePath, boolean removeRights) throws OMADRMException, IOException, FileNotFoundException {

        Log.i(TAG, "OMADRMManager : deleteDrmFile : in : file :" + filePath);

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            Log.i(TAG, "OMADRMManager : deleteDrmFile : in : file : NULL");

            throw new FileNotFoundException("file is not present");

        }
        boolean result = false;
        if (rightsManager != null) {

            result = rightsManager.deleteDrmFile(filePath, removeRights);

        }
        Log.i(TAG, "OMADRMManager : deleteDrmFile : out : result :" + result);

        return result;

    }

    /**
     * This function converts DM file to DCF file.
     *
     * @param filePath
     * @return
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String convertDM2DCF(String filePath) throws OMADRMException, FileNotFoundException,
            IOException {

        Log.i(TAG, "OMADRMManager : convertDM2DCF : in : file :" + filePath);
        String cid = null;
        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            Log.i(TAG, "OMADRMManager : convertDM2DCF : in : file :NULL");

            throw new FileNotFoundException("file is not present");

        }
        if (rightsManager != null) {

            cid = rightsManager.convertDM2DCF(filePath);

        }
        Log.i(TAG, "OMADRMManager : convertDM2DCF : out : result :" + cid);

        return cid;

    }

    /**
     * This function is use to Install the Rights.
     *
     * @param byte [] Data of RO
     * @return String result of the rights manager
     * @throws OMADRMException
     * @throws IOException
     */
    public String installDrmRights(byte[] rightData) throws OMADRMException, IOException {

        // Only whether the data is null is logged, never its contents.
        Log.i(TAG, "OMADRMManager : installDrmRights : in : rightdata :" + (rightData == null));
        String result = null;
        if (rightsManager != null) {

            result = rightsManager.installDrmRights(rightData);

        }
        Log.i(TAG, "OMADRMManager : installDrmRights : out : result :" + result);
        return result;

    }

    /**
     * This retrives the FilePath associated with the specified CID.
     *
     * @param ContentId
     * @return
     * @throws OMADRMException
     */
    public String getFilePath(String ContentId) throws OMADRMException {

        Log.i(TAG, "OMADRMManager : getFilePath : in : cid :" + ContentId);
        String filePath = null;

        if (rightsManager != null) {

            // The ID is not checked for existence of a file; null is returned when there is no
            // rights manager.
            filePath = rightsManager.drm2GetAllFilePathByCID(ContentId);

        }
        Log.i(TAG, "OMADRMManager : getFilePath : in : filePath:" + filePath);

        return filePath;

    }

    /**
     * This method will consume the Rights of type of the permission specified by
     * user. Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param filePath   String of file path
     * @param permission INT
     * @return int
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public int consumeDrmRights(String filePath, int permission) throws OMADRMException, FileNotFoundException,
            IOException {

        Log.i(TAG, "OMADRMManager : consumeDrmRights : in : file :" + filePath + " : permission :" + permission);
        // -1 is returned unchanged when there is no rights manager.
        int result = -1;
        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            Log.i(TAG, "OMADRMManager : consumeDrmRights : file : NULL");

            throw new FileNotFoundException("file is not present");

        }

        if (rightsManager != null) {

            result = rightsManager.consumeDrmRights(filePath, permission);

        }

        Log.i(TAG, "OMADRMManager : consumeDrmRights : out : result:" + result);


        return result;

    }

    /**
     * This function will provide the Decrypted data of specified files.
     *
     * @param filePath
     * @param permission
     * @return Byte[] the decrypted data, or null if no rights manager is available.
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public byte[] getDecryptedContent(String filePath, int permission) throws OMADRMException,
            FileNotFoundException, IOException {


        Log.i(TAG, "OMADRMManager : getDecryptedContent : in : file :" + filePath + " : permission :" + permission);

        byte[] decryptedData = null;
        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present");

        }

        // Null is returned when there is no rights manager, the same as some failures inside it.
        if (rightsManager != null) {

            decryptedData = rightsManager.getDecryptedContent(filePath, permission);

        }

        Log.i(TAG, "OMADRMManager : getDecryptedContent : out: result:" + decryptedData);

        return decryptedData;

    }

    /**
     * This method is use to Check If the file is converted FL Type then if it's
     * return true else false.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param filePath
     * @return boolean true/false based on if the file is converted FL.
     * @throws OMADRMException
     * @throws IOException
     */
    public boolean isConvertedFL(String filePath) throws OMADRMException, IOException {

        Log.i(TAG, "isConverteFL file path=" + filePath);

        boolean result = false;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        // This method and getBestRights and getRightsIssuer report a missing file as
        // OMADRMException, while the other file methods throw FileNotFoundException; callers
        // catching only one type will miss the other.
        if (isFileExists == false) {

            throw new OMADRMException("File is not present :" + filePath);

        }
        if (rightsManager != null) {

            result = rightsManager.Drm2IsConvertedFL(filePath);

        } else {

            Log.i(TAG, "rights manager is NUll");

        }

        return result;

    }

    /**
     * This method is use to get the Best rights on the Specified file for the user
     * specified permission. Handling of all the errors bassed on RIGHTS need
     * to be handled at application level.
     *
     * @param String file path
     * @param int    permission type
     * @return DrmBestRights instance of structure
     * @throws OMADRMException
     * @throws IOException
     */
    public DrmBestRights getBestRights(String filePath, int permission) throws OMADRMException, IOException {

        Log.i(TAG, "isConverteFL file path= \n permission=" + filePath + permission);

        DrmBestRights drmBestRightsInfo = null;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new OMADRMException("File is not present :" + filePath);

        }
        if (rightsManager != null) {

            // The result object is created first and filled by the rights manager; on failure it
            // is dropped so callers get null rather than a partly filled structure.
            drmBestRightsInfo = new DrmBestRights();

            boolean result = rightsManager.Drm2GetBestMergedRO(filePath, drmBestRightsInfo, permission);

            if (result == false) {

                drmBestRightsInfo = null;

            }

        } else {

            Log.i(TAG, "rights manager is NUll");

        }

        return drmBestRightsInfo;

    }

    /**
     * This method is used to check validity of the specified permission type on the
     * file.
     * Handling of all the errors bassed on RIGHTS need to be handled at application
     * level.
     *
     * @param String file path
     * @param int    permission type value
     *               <p/>
     *               return int
     * @throws OMADRMException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public int hasValidRights(String filePath, int permission) throws OMADRMException,
            IOException, FileNotFoundException {
        // -1 is returned when no rights manager exists.
        int status = -1;
        Log.i(TAG, "hasValidRights file path= \n permission=" + filePath + permission);

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present :" + filePath);

        }
        if (rightsManager != null) {

            status = rightsManager.Drm2HasValidRight(filePath, permission);

        } else {

            Log.i(TAG, "rights manager is NUll");

        }

        return status;

    }

    /**
     * This method is used to query the permission type of the file.
     * Handling of all the errors bassed on RIGHTS need to be handled at application level.
     *
     * @param filePath
     * @return status
     * @throws OMADRMException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public int GetPermissionType(String filePath) throws OMADRMException,
            IOException, FileNotFoundException {
        // -1 is returned when no rights manager exists.
        int status = -1;

        Log.i(TAG, "GetPermissionType file path= =" + filePath);

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present :" + filePath);

        }
        if (rightsManager != null) {

            status = rightsManager.Drm2GetPermissionTypeFromDrmFile(filePath);

        } else {

            Log.i(TAG, "rights manager is NUll");

        }

        Log.i(TAG, "permission type is: " + status);
        return status;

    }

    /**
     * This method is used to get the constraints for that particular file the
     * application has requested.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param filePath
     * @return OMADRMConstraintsInfo
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */

    public OMADRMConstraintsInfo queryRights(String filePath)
            throws OMADRMException, FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : queryRights : in : file" + filePath);

        OMADRMConstraintsInfo drmConInfo = null;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present :" + filePath);

        }

        if (roapManager != null) {

            // Unlike the other queries, constraints are read through the ROAP manager, not the
            // rights manager. A false result yields null, meaning no rights were found.
            drmConInfo = new OMADRMConstraintsInfo();

            boolean result = roapManager.queryRights(filePath, drmConInfo);

            if (result == false) {

                drmConInfo = null;

                Log.i(TAG, "No Rights are present :" + result);

            }

        }

        Log.i(TAG, "OMADRMManager : queryRights : out");

        return drmConInfo;

    }

    /**
     * This method is used to get RIGHTS issuer URI for that particular file
     * the application has requested. Handling of all the errors bassed on RIGHTS
     * need to be handled at application level.
     *
     * @param filePath
     * @return
     * @throws OMADRMException
     * @throws IOException
     */
    public String getRightsIssuer(String filePath) throws OMADRMException, IOException {

        Log.i(TAG, "OMADRMManager : getRightsIssuer : in : file :" + filePath);

        String rightsURI = null;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new OMADRMException("file is not Present :" + filePath);

        }

        if (rightsManager != null) {

            rightsURI = rightsManager.getRightsIssuer(filePath);

        }

        Log.i(TAG, "OMADRMManager : getRightsIssuer : out : result :" + rightsURI);

        return rightsURI;

    }

    /**
     * This  function is use to retrieve the Mimetype of the file.
     * Handling of all the errors bassed on RIGHTS need to be handled at application
     * level.
     *
     * @param filePath
     * @return String
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String getMimeType(String filePath) throws OMADRMException,
            FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : getMimeType : in : file :" + filePath);

        String mimetype = null;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("file is not present :" + filePath);

        }

        if (rightsManager != null) {

            mimetype = rightsManager.getMimeType(filePath);

        }

        Log.i(TAG, "OMADRMManager : MimeType: out : result :" + mimetype);

        return mimetype;

    }

    /**
     * This function is use to get Metadata associated with file.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param filePath
     * @param metatype
     * @return
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String getMetaData(String filePath, int metatype) throws OMADRMException,
            FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : getMetaData: in : file :" + filePath);

        String metaData = null;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);
        if (isFileExists == false) {

            throw new FileNotFoundException("file is not present :" + filePath);

        }

        if (rightsManager != null) {

            metaData = rightsManager.getMetaData(filePath, metatype);

        }

        Log.i(TAG, "OMADRMManager : MimeType: out : result :" + metaData);
        return metaData;

    }

    /**
     * This function is use to set up Secure clock with specified time.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level
     *
     * @param int value of year to be set
     * @param int value of month to be set
     * @param int value of day to be set
     * @param int Value of hour to be set
     * @param int Value of minutes to be set
     * @param int value of second to be set
     * @return boolean true on  success
     * @throws OMADRMException
     */

    public boolean setSecureClock(int year, int month, int day, int hours,
                                  int minutes, int seconds) throws OMADRMException {


        Log.i(TAG, "OMADRMManager : setSecureClock : in : file :");

        Log.i(TAG, "year :" + year);

        Log.i(TAG, "month :" + month);

        Log.i(TAG, "day :" + day);

        Log.i(TAG, "hours :" + hours);

        Log.i(TAG, "minutes :" + minutes);

        Log.i(TAG, "Seconds :" + seconds);

        boolean result = false;

        // The time fields are passed unchanged, with no range checks here.
        if (rightsManager != null) {

            result = rightsManager.setSecureClock(year, month, day, hours, minutes, seconds);

        }

        Log.i(TAG, "OMADRMManager : setSecureClock: out : result :" + result);


        return result;

    }

    /**
     * This function is use to update the Secure Clock.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param long previous time.
     * @param long new time
     * @return boolean true/false based on success or fail.
     * @throws OMADRMException
     */
    public boolean updateSecureClock(long beforeTime, long afterTime) throws OMADRMException {

        Log.i(TAG, "OMADRMManager : updateSecureClock: out : result :in ");
        Log.i(TAG, "before Time:" + beforeTime);
        Log.i(TAG, "After Time:" + afterTime);

        boolean result = false;
        // Both times are passed unchanged to the rights manager.
        if (rightsManager != null) {

            result = rightsManager.drm2UpdateSecureClock(beforeTime, afterTime);

        }


        Log.i(TAG, "OMADRMManager : updateSecureClock: out : result :" + result);

        return result;
    }

    /**
     * This method is use to acquire the rights Object from the up stream server,
     * either silently or by launching the rights issuer in the browser.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param context
     * @param filePath
     * @param dcfHeader
     * @return
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public boolean acquireLicense(Context context, String filePath, DCFHeaderInfo dcfHeader) throws OMADRMException, FileNotFoundException, IOException {

        boolean result = false;
        // Handling for DRM download roaming
        int dataRoaming = -1;
        // Roaming status is not queried; the device is treated as not roaming.
        boolean roaming = false;
        try {
            ContentResolver cr = context.getContentResolver();
            dataRoaming = Settings.Secure.getInt(cr, "roaming_download");
            System.out.println("Roaming behavior: " + dataRoaming);
            // A roaming_download value of 2 stops acquisition before any path or header checks:
            // the error listener, if set, receives code 13 and the method returns false without
            // throwing.
            if (dataRoaming == 2) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(13);
                }
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            System.out.println ("ROAMING DOWNLOAD Settings not found");
        }

        // Only paths ending in ".dcf" or ".DCF" after trimming pass; a mixed-case ending such as
        // ".Dcf" is rejected. The checks run in this order, so a null path fails before the header
        // is read.
        if (filePath == null || (!filePath.trim().endsWith(".DCF") && !filePath.trim().endsWith(".dcf"))) {

            throw new OMADRMException("Invalid File Path");

        }

        if (dcfHeader == null) {

            throw new OMADRMException("DCF File Header Information Can not be Retrieved");

        }

        // A header with no rights issuer URL is rejected for every DRM version, including those
        // that would use the silent URL, because the browser fallback needs it.
        String rightsIssuer = dcfHeader.rightsIssuerURL;

        if (rightsIssuer == null) {

            throw new OMADRMException("RIGHTS URI is not Found");

        }

        // Version 1 content, version 2 content without a silent header, and any other version all
        // open the rights issuer in the browser and report true as soon as the activity is
        // started, not when rights arrive.
        if (dcfHeader.drmVersion == OMA_DRM_V1) {

            launchRightsIssuer(context, rightsIssuer);

            result = true;

        } else if (dcfHeader.drmVersion == OMA_DRM_V2) {

            if (dcfHeader.hasSilentHeader == true) {

                // Because roaming is always false here, this branch is always taken and the silent
                // URL is used whenever the header has one; the roaming_download value only matters
                // once roaming is actually determined.
                if (!roaming || (roaming && dataRoaming != 1)) {
                    if (roapManager != null) {
                        // Only this path reports the real outcome of a ROAP exchange; if
                        // roapManager were null, result would stay false.
                        result = roapManager.Drm2GoSilentURL(filePath);
                    }
                } else {
                    launchRightsIssuer(context, rightsIssuer);
                    result = true;
                }

            } else {

                launchRightsIssuer(context, rightsIssuer);

                result = true;

            }

        } else {

            launchRightsIssuer(context, rightsIssuer);

            result = true;

        }

        return result;

    }

    private void launchRightsIssuer(Context context, String uri) {

        // With a null context nothing is launched and only an error is logged, yet the caller in
        // acquireLicense still reports true.
        if (context != null) {

            Log.i(TAG, "Browser Application is launched with the RightsURI: " + uri);

            // The URI is passed to Uri.parse unchecked, so any string the header carries becomes
            // the VIEW target.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));

            // FLAG_ACTIVITY_NEW_TASK is required because the context may be an application or
            // service context, from which startActivity without a new task throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);

        } else {

            Log.e(TAG, "Application is passed the Null Context , so Browser can not be launched.");

        }

    }

    /**
     * This method is use to process roap trigger. Handling of all the errors
     * bassed on RIGHTS need to be handled at application level.
     *
     * @param String roapTrigger
     * @param fileName
     * @param fileSize
     * @return boolean result
     * @throws OMADRMException
     */

    public boolean processRoap(String roapTrigger, String fileName, long fileSize) throws OMADRMException {

        boolean roapResult = false;

        Log.i(TAG, "OMADRMManager : ProcessRoap : in : roapTrigger :" + roapTrigger);

        // A trigger that is null, empty or only whitespace is skipped and reported as false
        // without reaching the ROAP manager. The length passed on is that of the untrimmed string.
        if (roapTrigger != null && roapTrigger.trim().length() >= 1) {
            // This call does not check roapManager for null, unlike most other wrappers here.
            roapResult = roapManager.processRoap(roapTrigger, roapTrigger.length(), fileName, fileSize);
        }
        Log.i(TAG, "OMADRMManager : ProcessRoap : out : roapResult :" + roapResult);

        return roapResult;

    }

    /**
     * This method is use to process roap trigger. Handling of all the errors
     * bassed on RIGHTS need to be handled at application level.
     *
     * @param byte roapPdu
     * @return boolean result
     * @throws OMADRMException
     */
    public boolean processRoap(byte[] roapPdu) throws OMADRMException {

        boolean roapResult = false;

        Log.i(TAG, "OMADRMManager : ProcessRoap : in : roapPdu:" + roapPdu);
        // A null or empty PDU returns false without calling the ROAP manager; the length given is
        // the full array length.
        if (roapPdu != null && roapPdu.length >= 1) {
            roapResult = roapManager.processRoap(roapPdu, roapPdu.length);
        }
        Log.i(TAG, "OMADRMManager : ProcessRoap : out : roapResult :" + roapResult);

        return roapResult;

    }

    /**
     * This method is use to cancel roap process
     *
     * @return
     * @throws OMADRMException
     */
    public boolean cancelRoapProcess() throws OMADRMException {

        Log.i(TAG, "OMADRMManager : cancelRoapProcess");

        // This call does not check roapManager for null, unlike submitUserConsent.
        boolean status = roapManager.cancelRoapProcess();

        Log.i(TAG, "OMADRMManager : cancelRoapProcess:" + status);

        return status;

    }

    /**
     * This method is use to move the file to other location.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param srcFile
     * @param destFile
     * @return
     * @throws FileNotFoundException 
     * @throws OMADRMException 
     * @throws IOException 
     */
    public boolean drmMoveFile(String srcFile, String destFile) throws FileNotFoundException, OMADRMException,
            IOException {

        Log.i(TAG, "OMADRMManager : drmMoveFile : in");

        Log.i(TAG, "srcFilePath: " + srcFile);

        Log.i(TAG, "destFilePath: " + destFile);

        boolean result = false;

        if (rightsManager != null) {

            result = rightsManager.drmMoveFile(srcFile, destFile);

        }

        Log.i(TAG, "OMADRMManager : drmMoveFile : out");

        return result;
    }

    /**
     * This method is use to copy the file to other location.
     * Handling of all the errors bassed on RIGHTS need to be handled at
     * application level.
     *
     * @param srcFile
     * @param destFile
     * @return
     * @throws FileNotFoundException
     * @throws OMADRMException 
     * @throws IOException 
     */
    public boolean drmCopyFile(String srcFile, String destFile) throws FileNotFoundException, OMADRMException, IOException {

        Log.i(TAG, "OMADRMManager : drmCopyFile : in");

        Log.i(TAG, "srcFilePath: " + srcFile);

        Log.i(TAG, "destFilePath: " + destFile);

        boolean result = false;

        if (rightsManager != null) {

            result = rightsManager.drmCopyFile(srcFile, destFile);

        }

        Log.i(TAG, "OMADRMManager : drmCopyFile : out");

        return result;

    }

    /**
     * This method is used for the client to inform the DRM agent regarding user
     * consent
     *
     * @param consent
     * @param bcontinue
     * @param bAddToTrustedWhiteList
     */

    public void submitUserConsent(long consent, boolean bcontinue, boolean bAddToTrustedWhiteList) {

        Log.i(TAG, "OMADRMManager : ProcessRoap : out : consent :" + consent + " : bcontinue :" + bcontinue + " : bAddToTrustedWhiteList:" + bAddToTrustedWhiteList);

        // Consent is forwarded only when a ROAP manager exists; otherwise the call does nothing.
        if (roapManager != null) {

            roapManager.SubmitUserConsent(consent, bcontinue, bAddToTrustedWhiteList);

        }

        Log.i(TAG, "OMADRMManager : ProcessRoap : out");

    }

    /**
     * Reads the DCF header of the given file.
     *
     * @param filePath
     * @return the header, or null if it could not be read
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */

    public DCFHeaderInfo getDCFHeaderInfo(String filePath) throws OMADRMException, FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : getDCFHeaderInfo : in");

        DCFHeaderInfo dcfInfo = null;

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("file is not present :" + filePath);

        }

        if (roapManager != null) {

            dcfInfo = roapManager.getDCFHeaderInfo(filePath);

            // Fields are logged only for a non-null header; a null header is returned as is and
            // acquireLicense rejects it.
            if (dcfInfo != null) {

                Log.i(TAG, "dcfHeader.drmVersion :" + dcfInfo.drmVersion);

                Log.i(TAG, "dcfHeader.contentID :" + dcfInfo.contentID);

                Log.i(TAG, "dcfHeader.contentType :" + dcfInfo.contentType);

                Log.i(TAG, "dcfHeader.encMethod :" + dcfInfo.encMethod);

                Log.i(TAG, "dcfHeader.paddingScheme :" + dcfInfo.paddingScheme);

                Log.i(TAG, "dcfHeader.plainTextLength :" + dcfInfo.plainTextLength);

                Log.i(TAG, "dcfHeader.previewPriority :" + dcfInfo.previewPriority);

                Log.i(TAG, "dcfHeader.rightsIssuerURL :" + dcfInfo.rightsIssuerURL);

                Log.i(TAG, "dcfHeader.userDataAuthor :" + dcfInfo.userDataAuthor);

                Log.i(TAG, "dcfHeader.userDataCopyRight :" + dcfInfo.userDataCopyRight);

                Log.i(TAG, "dcfHeader.userDataDescription :" + dcfInfo.userDataDescription);

                Log.i(TAG, "dcfHeader.userDataIconURI :" + dcfInfo.userDataIconURI);

                Log.i(TAG, "dcfHeader.userDataInfoURL :" + dcfInfo.userDataInfoURL);

                Log.i(TAG, "dcfHeader.userDataTitle :" + dcfInfo.userDataTitle);

            }
        }

        Log.i(TAG, "OMADRMManager : getDCFHeaderInfo : out");

        return dcfInfo;
    }

    /**
     * Returns a two-element info array for the file, filled in by the rights manager.
     *
     * @param filePath
     * @return
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */

    public int[] getDrmFileInfo(String filePath) throws OMADRMException, FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : getDrmFileInfo : in");


        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);
        // The array is always two elements and is returned even if no rights manager exists, in
        // which case both entries stay 0.
        int[] drmFileInfo = new int[2];
        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present");

        }

        if (rightsManager != null) {

            // The return value of this call is ignored; the caller only sees what was written into
            // the array.
            rightsManager.getDrmFileInfo(filePath, drmFileInfo);


        }
        Log.i(TAG, "OMADRMManager : getDrmFileInfo : out");
        return drmFileInfo;

    }

    /**
     * Checks by extension whether the file is a DRM file.
     *
     * @param filePath
     * @return
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */


    public boolean IsDrmFileByExt(String filePath) throws OMADRMException, FileNotFoundException, IOException {


        Log.i(TAG, "OMADRMManager : IsDrmFileByExt : in");

        boolean ret = false;
        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present");

        }

        if (rightsManager != null) {

            ret = rightsManager.Drm2IsDrmFileByExt(filePath);


        }
        Log.i(TAG, "OMADRMManager : IsDrmFileByExt : out");
        return ret;

    }

    /**
     * Returns the options available for the file, or null on failure.
     *
     * @param filePath
     * @param permission
     * @return
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public Drm2Options getOptionMenu(String filePath, int permission) throws OMADRMException, FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : GetOptionMenu : in");
        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(filePath);

        Drm2Options options = null;

        if (isFileExists == false) {

            throw new FileNotFoundException("File is not present");

        }

        if (rightsManager != null) {
            // The options object is filled in place; it is returned only when the rights manager
            // reports success, otherwise null.
            options = new Drm2Options();
            if (rightsManager.Drm2GetOptionMenu(filePath, options, permission)) {
                Log.i(TAG, "OMADRMManager :getOptionMenu  : success");

            } else {
                Log.i(TAG, "OMADRMManager :getOptionMenu  : failure");
                options = null;
            }
        }

        Log.i(TAG, "OMADRMManager : GetOptionMenu : out");


        return options;
    }

    /**
     * Not supported; always returns false.
     *
     * @param meteringStatus
     * @return
     */
    public boolean updateMeteringStatus(boolean meteringStatus) {
        // The argument is ignored.
        return false;
    }

    /**
     * Not supported; always returns false.
     *
     * @param autoDownlaod
     * @return
     * @throws OMADRMException
     */
    public boolean audoDownloadLicense(boolean autoDownlaod) throws OMADRMException {
        // The argument is ignored.
        return false;
    }

    /**
     * Initialises the native DRM layer.
     *
     * @param context
     */
    public void initOmaDrm(Context context) {

        Log.i(TAG, "OMADRMManager : initOmaDrm");
        // Native initialisation goes through the ROAP manager; the context argument is not used.
        roapManager.native_drm_init();

    }

    /**
     * This function is to check if the file can be set as ringtone or not
     *
     * @param filePath
     * @return boolean
     * @throws OMADRMException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public boolean canSetAsRingTone(String filePath) throws OMADRMException,
            FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : canSetAsRingTone : in" + filePath);

        boolean result = false;

        // The existence check runs before the rights manager is consulted, so a missing file
        // throws rather than returning false.
        if (DrmUtils.checkForFileorDirectoryExists(filePath) == false) {

            throw new FileNotFoundException(filePath + " is not present ");

        }

        if (rightsManager != null) {

            result = rightsManager.canSetAsRingTone(filePath);

        }

        Log.i(TAG, "OMADRMManager : canSetAsRingTone : out:result :" + result);

        return result;

    }

    /**
     * Unlike canSetAsRingTone, no existence check is made here; a missing file is left to the
     * rights manager.
     */
    public boolean setAsRingTone(Context context, String filePath)
            throws OMADRMException, FileNotFoundException, IOException {

        Log.i(TAG, "OMADRMManager : setAsRingTone : in" + filePath);

        boolean result = false;

        Log.i(TAG, "Call ROAP Manager API to Set file as ringtone");

        if (rightsManager != null) {

            result = rightsManager.setFileAsRingTone(context, filePath);

        }

        Log.i(TAG, "OMADRMManager : setAsRingTone : out:result :" + result);

        return result;
    }

    /**
     * No existence check is made; the path is passed straight to the rights manager.
     */
    public boolean removeAsRingTone(Context context, String filePath) throws OMADRMException,
            FileNotFoundException, IOException {

        Log.i(TAG, "Call ROAP Manager API to Remove file as ringtone");

        boolean result = false;

        if (rightsManager != null) {

            result = rightsManager.removeFileAsRingTone(context, filePath);

        }

        Log.i(TAG, "roapManager.RemoveFileAsRingTone returned");

        return result;

    }

    /**
     * This function is to get the alarm or ringtone information
     *
     * @return int
     * @throws OMADRMException
     */
    public int getDRMRingToneAlarmInfo(Context appcontext) throws OMADRMException {

        Log.i(TAG, "Call ROAP Manager API to Set file as ringtone");

        // 0 is returned when no rights manager exists.
        int result = 0;

        if (rightsManager != null) {
            result = rightsManager.getRTAlarmInfo(appcontext);

        }

        Log.i(TAG, "roapManager.SetFileAsRingTone returned result = " + result);

        return result;

    }

    /**
     * This function is to update alarm information
     *
     * @param appcontext,AlarmID
     * @return int
     * @throws OMADRMException
     */
    public int updateDRMRingToneAlarmInfo(Context appcontext, int AlarmId) throws OMADRMException {

        // 0 is returned when no rights manager exists.
        int result = 0;

        if (rightsManager != null) {

            result = rightsManager.updateRTAlarm(appcontext, AlarmId);
        }

        Log.i(TAG, "roapManager.SetFileAsRingTone returned result = " + result);

        return result;

    }


    /**
     * Checks the ACCESS_DRM permission for the current process and uid through the stored context
     * and throws SecurityException when it is not granted.
     */
    private void checkDRMAccessPerissions() {

        Context localContent = mContext;

        int permission = localContent.checkPermission(
                "android.permission.ACCESS_DRM",
                Process.myPid(), Process.myUid());

        if (permission != PackageManager.PERMISSION_GRANTED) {

            throw new SecurityException(
                    "Permission denied - application missing OMADRM permission");

        }

    }

    /**
     * Turns transfer tracking on or off.
     *
     * @param trackingOn
     */
    public boolean setTransferTracking(boolean trackingOn) {

        Log.i(TAG, "OMADRMManager : setTransferTracking: in : trackingOn :" + trackingOn);
        // This call does not check rightsManager for null.
        boolean settrackRet = rightsManager.setTransferTracking(trackingOn);
        Log.i(TAG, "OMADRMManager : setTransferTracking: out :" + settrackRet);
        return settrackRet;

    }

    public long openDrmFile(String Path, String Mode) throws OMADRMException, IOException, FileNotFoundException {

        // Stays -1 when no rights manager exists, so callers must check for -1 as well as 0 before
        // reading.
        long filehandle = -1;
        Log.i(TAG, "OMADRMManager : openDrmFile : in : file :" + Path);

        boolean isFileExists = DrmUtils.checkForFileorDirectoryExists(Path);

        if (isFileExists == false) {

            Log.i(TAG, "OMADRMManager : openDrmFile : in : file : NULL");

            throw new FileNotFoundException("file is not present");

        }
        if (rightsManager != null) {

            filehandle = rightsManager.openDrmFile(Path, Mode);

        }
        Log.i(TAG, "OMADRMManager : openDrmFile : out : result :" + filehandle);

        return filehandle;


    }

    public long readDrmFile(long fh, byte[] buffer, long len) throws OMADRMException, IOException, FileNotFoundException {

        // -1 is returned when no rights manager exists, which callers cannot tell apart from a
        // read failure reported with the same value.
        long readlen = -1;

        Log.i(TAG, "OMADRMManager : openDrmFile : in : fh :" + fh);
        // A handle of 0 is treated as a null handle and rejected before the rights manager is
        // called; negative handles, such as the -1 returned by a failed open, are passed through.
        if (0l == fh) {
            Log.i(TAG, "OMADRMManager : openDrmFile : in : file : NULL");
            throw new FileNotFoundException("file handle is null");
        }

        if (rightsManager != null) {
            readlen = rightsManager.readDrmFile(fh, buffer, len);
        }

        Log.i(TAG, "OMADRMManager : readDrmFile : out : result :" + readlen);

        return readlen;

    }

    public boolean seekDrmFile(long fh, long position, long origin) throws OMADRMException, IOException, FileNotFoundException {

        boolean result = false;
        Log.i(TAG, "OMADRMManager : seekDrmFile : in : fh :" + fh);
        // Same zero-handle rule as readDrmFile; the position and origin are passed unchanged to
        // the rights manager.
        if (0l == fh) {
            Log.i(TAG, "OMADRMManager : seekDrmFile : in : file : NULL");
            throw new FileNotFoundException("file handle is null");
        }

        if (rightsManager != null) {
            result = rightsManager.seekDrmFile(fh, position, origin);
        }

        Log.i(TAG, "OMADRMManager : seekDrmFile : out : result :" + result);


        return result;

    }

    public long tellDrmFile(long fh) throws OMADRMException, IOException, FileNotFoundException {

        long position = -1;

        Log.i(TAG, "OMADRMManager : tellDrmFile : in : fh :" + fh);

        // Same zero-handle rule; the -1 default doubles as the result when no rights manager
        // exists.
        if (0l == fh) {
            Log.i(TAG, "OMADRMManager : tellDrmFile : in : file : NULL");
            throw new FileNotFoundException("file handle is null");
        }
        if (rightsManager != null) {
            position = rightsManager.tellDrmFile(fh);
        }

        Log.i(TAG, "OMADRMManager : tellDrmFile : out : result :" + position);

        return position;

    }

    public boolean closeDrmFile(long fh) throws OMADRMException, IOException, FileNotFoundException {

        boolean result = false;
        // A zero handle throws instead of returning false, so callers closing in a finally block
        // must guard against 0 themselves.
        if (0l == fh) {
            Log.i(TAG, "OMADRMManager : closeDrmFile : in : handle : NULL");
            throw new FileNotFoundException("filehandle is NULL");
        }

        if (rightsManager != null) {
            result = rightsManager.closeDrmFile(fh);
        }

        Log.i(TAG, "OMADRMManager : closeDrmFile : out : result :" + result);

        return result;
    }

    public boolean clearDrmLicenses() throws OMADRMException {

        Log.i(TAG, "OMADRMManager : clearDrmLicenses : in ");
        boolean result = false;
        // Returns false when no rights manager exists.
        if (rightsManager != null) {
            result = rightsManager.drm2ClearAllRights();
        }

        Log.i(TAG, "OMADRMManager : clearDrmLicenses : out : result : " + result);

        return result;

    }

    /**
     * Setting null removes the listener.
     */
    public void setOnRoapListener(OnRoapListener listener) {
        mOnRoapListener = listener;
    }

    /**
     * Setting null removes the listener.
     */
    public void setOnDownloadListener(OnDownloadListener listener) {
        mOnDownloadListener = listener;
    }

    /**
     * Setting null removes the listener, which acquireLicense relies on when roaming download is
     * blocked.
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

}
