/*
 * Names, locates, copies and prunes the app's photo, audio and stock picture files, and maps
 * between file extensions, MediaRecorder output formats and MIME types. Each generated name holds
 * a per-day counter that is read and reset from the MyApplication instance and advanced separately
 * by incCounter, so a caller is expected to generate a name and then call incCounter before asking
 * for the next one. Taken pictures and audio go to a folder under the public Pictures directory
 * when external storage is mounted, or to the app cache directory otherwise. Stock images are
 * copied from raw resources into an internal "stock" folder once, then pruned by age from a
 * preference.
 */
package com.fenvitra.callsnap.support;

import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.format.Time;

import com.fenvitra.callsnap.MyApplication;
import com.fenvitra.callsnap.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileHelper {
    static final String TAG = "CallSnap";
    static final Boolean LOG = MyApplication.LOG;

    /**
     * Generated names begin with these roots, and clearCacheFiles deletes internal files by
     * matching the picture root as a name prefix.
     */
    static final String ROOT_PICTURE_FILE = "CallSnap";  //prefix for internal file
    static final String ROOT_AUDIO_FILE = "VoiceSnap";  //prefix for internal file
    static final String ROOT_GALLERY_FILE = "GallerySnap";  //prefix for internal file

    static final String DIR_PICTURE = "CallSnap";
    static final String DIR_AUDIO = "VoiceSnap";
    public static final String DIR_STOCK_CAMERA = "stock"; // directory with stockCameraFiles
    public static final String PICTURE_EXT=".jpeg";
    public static final String SUFFIX_PROMISE="-promise";
    public static final String AUDIO_AMR=".amr";
    public static final String VIDEO_MP4=".mp4";
    public static final String VIDEO_3GP=".3gp";
    public static final String PREPROCESSED_PICTURE_FILE = "Picture" + PICTURE_EXT;
    public static final String PREPROCESSED_GALLERY_FILE = "Gallery" + PICTURE_EXT;
    public static final String PREPROCESSED_SELFIE_FILE1 = "SelfiePre" + PICTURE_EXT;
    public static final String PREPROCESSED_SELFIE_FILE2 = "SelfiePre" + PICTURE_EXT;

    MyApplication mApp;

    static public class StockItem {
        public int resId;
        public String name;

        StockItem(int res, String n) {
            resId = res;
            name = n;
        }
    }

    /**
     * Indexes 0 to 5 of mOverlays are the passive ones that clipToPassiveFiles limits the selector
     * to.
     */
    static final int PASSIVE_OVERLAY_COUNT = 6; // first 6 overlays are "passive"

    static final int mOverlays[] = {
                    R.raw.call_back,
                    R.raw.hello2,
                    R.raw.hello3,
                    R.raw.look1,
                    R.raw.look2,
                    R.raw.check_out,
                    R.raw.cant_talk,
                    R.raw.im_busy,
                    R.raw.im_busy2
    };

    /**
     * Each name is the target file name inside the stock directory, and resId is the raw resource
     * copied there; these names end in .jpg, which isPictureFile and getFilesTaken, checking
     * .jpeg, do not match.
     */
    public final StockItem[] mStockCamera = new StockItem[]{
            new StockItem(R.raw.sms_meeting, "sms_meeting.jpg"),
            new StockItem(R.raw.sms_eating, "sms_eating.jpg"),
            new StockItem(R.raw.sms_family, "sms_family.jpg"),
            new StockItem(R.raw.sms_working, "sms_working.jpg"),
            new StockItem(R.raw.sms_exercizing, "sms_exercizing.jpg"),
            new StockItem(R.raw.sms_out, "sms_out.jpg"),
            new StockItem(R.raw.sms_cooking, "sms_cooking.jpg"),
            new StockItem(R.raw.sms_studying, "sms_studying.jpg"),
            new StockItem(R.raw.sms_driving, "sms_driving.jpg"),
            new StockItem(R.raw.sms_watching, "sms_watching.jpg"),
            new StockItem(R.raw.sms_stop, "sms_stop.jpg"),
            new StockItem(R.raw.sms_phone, "sms_phone.jpg"),
            new StockItem(R.raw.sms_concert, "sms_concert.jpg"),
            new StockItem(R.raw.sms_commuting, "sms_commuting.jpg"),
            new StockItem(R.raw.sms_date, "sms_date.jpg"),
            new StockItem(R.raw.sms_gaming, "sms_gaming.jpg"),
            new StockItem(R.raw.sms_hegettingready, "sms_hegettingready.jpg"),
            new StockItem(R.raw.sms_shegettingready, "sms_shegettingready.jpg"),
            new StockItem(R.raw.sms_outeat, "sms_outeat.jpg"),
            new StockItem(R.raw.sms_shopping, "sms_shopping.jpg"),
            new StockItem(R.raw.sms_sleep, "sms_sleep.jpg"),
            new StockItem(R.raw.sms_travelling, "sms_travelling.jpg"),
            new StockItem(R.raw.sms_vacation, "sms_vacation.jpg"),
            new StockItem(R.raw.sms_sightseeing, "sms_sightseeing.jpg"),
    };
    /**
     * All three resolve to the public Pictures directory, so audio and video also land under it.
     */
    static final String ENV_AUDIO = Environment.DIRECTORY_PICTURES;
    static final String ENV_PICTURE = Environment.DIRECTORY_PICTURES;
    static final String ENV_VIDEO = Environment.DIRECTORY_PICTURES;

    /**
     * Lists raw resource names that start with "sms_" by reflecting over R.raw; the names come
     * back without any file extension.
     */
    public static ArrayList<String> getSmsImages(MyApplication myApp) {
        ArrayList<String> stringList = new ArrayList<String>();
        Field[] fields = R.raw.class.getFields();
        for (Field field : fields) {
            String fileName = field.getName();
            if (fileName.startsWith("sms_")){
                stringList.add(fileName);
            }
        }
        return stringList;
    }

    /**
     * Precondition: the string must contain "cg_" or "sms_" and a later dot, or substring throws.
     * Example: "pics/cg_eating.jpg" becomes "pics/sms_eating.jpg" and returns "sms_eating", cut
     * from the last "sms_" up to the last dot.
     */
    public static String getFileNameToSend(MyApplication myApp, int resId) {
                String s = myApp.getString(resId);
                String smsPath = s.replace("cg_", "sms_");
                int startPos = smsPath.lastIndexOf("sms_");
                int lastPos = smsPath.lastIndexOf(".");
                String substring = smsPath.substring(startPos,lastPos);
        return substring;
    }

    /**
     * Returns the text from the last "GallerySnap-" up to the last "-cg", e.g.
     * "/d/GallerySnap-photo-cg_x.jpeg" gives "GallerySnap-photo"; substring throws if either
     * marker is absent or they are out of order.
     */
    public static String getFileNameForPromise(MyApplication myApp, String fileName){
        int startPos = fileName.lastIndexOf("GallerySnap-");
        int lastPos = fileName.lastIndexOf("-cg");
        String substring = fileName.substring(startPos,lastPos);
        return substring;
    }

    public FileHelper(MyApplication app) {
        mApp = app;
    }

    /**
     * Plain case-sensitive suffix test, so ".JPEG" does not match PICTURE_EXT.
     */
    static boolean hasExt(File f, String x) {
        return f.getName().endsWith(x);
    }

    public static boolean isVideo(File f) {
        return hasExt(f, VIDEO_3GP) || hasExt(f, VIDEO_MP4);
    }

    public static boolean isPictureFile(File f) {
        return hasExt(f, PICTURE_EXT);
    }

    public static boolean is3GP(File f) {
        return hasExt(f, VIDEO_3GP);
    }

    /**
     * The result keeps the dot: "a.b.mp4" gives ".mp4", and a name with no dot gives "".
     */
    public static String getExt(File f) {
        int pos=f.getName().lastIndexOf('.');
        if(pos>=0){
            return f.getName().substring(pos);
        }else{
            return "";
        }
    }


    /**
     * Negative input means a picture and gives image/jpeg. Any other value not listed, including
     * 0, falls through the default label into THREE_GPP and gives video/3gpp.
     */
    public static String convertOutputFormatToMimeType(int outputFileFormat){
        if(outputFileFormat>=0){
            switch(outputFileFormat){
                case MediaRecorder.OutputFormat.MPEG_4:
                    return "video/mp4";
                case MediaRecorder.OutputFormat.AMR_NB:
                case MediaRecorder.OutputFormat.AMR_WB:
                    return "audio/amr";
                default:
                case MediaRecorder.OutputFormat.THREE_GPP:
                    return "video/3gpp";
            }
        }else{
            return "image/jpeg";
        }
    }

    public static String convertOutputFormatToSendMimeType(int outputFileFormat){
        if (outputFileFormat>0){
            switch (outputFileFormat){
                case MediaRecorder.OutputFormat.AMR_NB:
                case MediaRecorder.OutputFormat.AMR_WB:
                    return "audio/*";
            }
            return "video/*";
        }else{
            return "image/jpeg";
        }
    }

    public static int convertFileExtToOutputFormat(File f){
        // A dot at position 0, as in ".mp4", is treated like no extension and gives 0. Any
        // extension other than .mp4, .amr or .3gp, including .jpeg, also yields 0.
        int lastPos=f.getName().lastIndexOf('.');
        if(lastPos<=0){
            return 0;
        }else{
            String ext=f.getName().substring(lastPos);
            if(VIDEO_MP4.equals(ext)){
                return MediaRecorder.OutputFormat.MPEG_4;
            }
            if(AUDIO_AMR.equals(ext)){
                return MediaRecorder.OutputFormat.AMR_NB;
            }
            if(VIDEO_3GP.equals(ext)){
                return MediaRecorder.OutputFormat.THREE_GPP;
            }
        }
        return 0;
    }

    /**
     * Every value that is not MPEG_4 or AMR, including 0, maps to .3gp.
     */
    static String convertOutputFormatToFileExt(int outputFileFormat){
        if(outputFileFormat==MediaRecorder.OutputFormat.MPEG_4){
            return VIDEO_MP4;

        }else if(outputFileFormat==MediaRecorder.OutputFormat.AMR_NB || outputFileFormat==MediaRecorder.OutputFormat.AMR_WB){
            return AUDIO_AMR;

        }else{
            return VIDEO_3GP;

        }
    }

    /**
     * Only .mp4 and .3gp are told apart; every other extension goes to the -1 branch and is
     * reported as image/jpeg.
     */
    public static String getContentType(File f) {
        if (hasExt(f, VIDEO_MP4)) {
            return convertOutputFormatToMimeType(MediaRecorder.OutputFormat.MPEG_4);
        } else if (hasExt(f, VIDEO_3GP)) {
            return convertOutputFormatToMimeType(MediaRecorder.OutputFormat.THREE_GPP);
        } else {
            return convertOutputFormatToMimeType(-1); // jpeg
        }
    }

    /**
     * Example: "a/b/c.jpeg" gives "c.jpeg"; a path with no slash comes back unchanged.
     */
    public static String getTail(String filePath) {
        int pos = filePath.lastIndexOf("/");
        return pos >= 0 ? filePath.substring(pos + 1) : filePath;
    }

    public void clearCacheFiles() {
        clearFiles(mApp.getFilesDir(), ROOT_PICTURE_FILE);
    }

    /**
     * Deletes every entry in the directory whose name starts with fileFilter, whatever its age.
     */
    void clearFiles(File dirToClear, final String fileFilter) {
        File[] files = dirToClear.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return filename.startsWith(fileFilter);
            }
        });
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Deletes every entry regardless of age; a null listing (missing or unreadable dir) does
     * nothing, and non-empty subdirectories are not removed by File.delete.
     */
    void clearGallery(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Unlike clearGalleryStockFiles, this keeps stock files younger than the configured number of
     * days.
     */
    public void clearStockFiles() {
        clearFiles(getStockCameraDir());
    }

    public void clearGalleryStockFiles() {
        clearGallery(getStockCameraDir());
    }

    /**
     * Steps the selector down by the passive count until it points at a passive overlay. Example
     * with 9 overlays: 7 gives index 7, so 7-6=1 and index 1 is kept; 17 gives index 8, so 11
     * gives index 2 and 11 is stored through setFrameSelector.
     */
    public void clipToPassiveFiles() {
        int overlay = mApp.getFrameOverlaySelector();
        int i = overlay % mOverlays.length;
        while (i >= PASSIVE_OVERLAY_COUNT) {
            overlay = overlay - PASSIVE_OVERLAY_COUNT;
            i = overlay % mOverlays.length;
        }
        mApp.setFrameSelector(overlay);
    }

    void clearFiles(File dirToClear) {
        File[] files = dirToClear.listFiles();
        if (files != null) {
            // Keep-days preference, 30 by default: negative keeps everything, 0 deletes
            // everything, and otherwise only files strictly older than that many whole days are
            // deleted. With 30, a file 30 days and 23 hours old (daysOld 30) is kept and one 31
            // days old is deleted.
            int ndays = mApp.getPrefHelper().getInt(PrefHelper.PREF_KEEP_FILE_DAYS, 30);
            if(ndays<0){
                return;
            }
            for (File f : files) {
                if(ndays==0 || daysOld(f)>ndays){
                     f.delete();
                }
            }
        }
    }

    /**
     * Whole days since last modification, truncated by integer division. lastModified returns 0
     * for a missing file, which makes it count as very old.
     */
    int daysOld(File f){
        long timeMod=f.lastModified();
        long timeNow=System.currentTimeMillis();
        long timeDiffDays= (timeNow-timeMod)/(1000*3600*24);
        return (int)timeDiffDays;
    }

    /**
     * The streams are closed again after the inner copy has already closed them, and the source
     * also when the destination cannot be opened. Any failure is reported and yields false.
     */
    public boolean fileCopy(File fileSrc, File fileDst) {

            // Stays false when opening either stream throws; otherwise it is whatever the stream
            // copy returns.
            boolean ret = false;
            try (FileInputStream fin = new FileInputStream(fileSrc);
                 FileOutputStream fout = new FileOutputStream(fileDst)) {
                ret = fileCopy(fin, fout);
            } catch (Exception ex) {
                mApp.err(ex.getMessage());
            }
        return ret;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Both streams are closed only when the copy
     * succeeds; after an IOException they are left for the caller, and the result is false.
     */
    public boolean fileCopy(InputStream fin, OutputStream fout) {
        int result = 0;
        try {
            byte[] bdata = new byte[1024];
            while (result != -1) {
                result = fin.read(bdata);
                if(result!=-1) {
                    fout.write(bdata,0,result);
                }
            }
            fin.close();
            fout.close();
            return true;
        } catch (IOException ex) {
            mApp.err(ex.getMessage());
        }
        return false;
    }

    /**
     * The output format is first turned into an extension, so an unknown format produces a .3gp
     * name.
     */
    public String genNextTakenFileAudio(int fileFormat) {
        return genNextTakenFileAudio(convertOutputFormatToFileExt(fileFormat));
    }

    public String genNextTakenFileAudio(String fileExt) {
        return genNextTakenFile(ROOT_AUDIO_FILE, null, 0, fileExt);
    }

    /**
     * Builds root[-prefix][-suffix]-yyyy_MM_dd-NN plus fileExt, e.g. "VoiceSnap-<date>-03.amr" for
     * counter 3; %02d pads to at least two digits, so 100 prints as "100". The counter is reset to
     * 0 when the stored time falls on a different local calendar day, but it is not incremented
     * here, so two calls without incCounter return the same name.
     */
    public String genNextTakenFile(String rootFile, String prefix, int suffix, String fileExt) {

        long prevCounterTime = mApp.getCounterTime();
        long counter = mApp.getCounterValue();
        Time now = new Time();
        now.setToNow();
        if (prevCounterTime != 0) {
            Time prev = new Time();
            prev.set(prevCounterTime);
            if (prev.year != now.year || prev.yearDay != now.yearDay) {
                counter = 0;
                mApp.setCounterValue(counter);
            }
        }
        // The stored time is refreshed on every call, so the day comparison is always against the
        // most recent generation.
        mApp.setCounterTime(now.toMillis(false));

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        String nowStr = fmt.format(new Date());
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(rootFile);
        if (prefix != null) {
            sbuf.append("-");
            sbuf.append(prefix);
        }
        if(suffix > 0){
            sbuf.append("-");
            sbuf.append(suffix);
        }
        sbuf.append("-");
        sbuf.append(nowStr);
        sbuf.append("-");
        sbuf.append(String.format("%02d", counter));
        sbuf.append(fileExt);
        return sbuf.toString();
    }

    public String genNextTakenFileGallery(String fileName, int suffix) {
        // Returns a full path in the picture directory, with fileName as the prefix segment and
        // suffix added only when positive.
        String filename = genNextTakenFile(ROOT_GALLERY_FILE, fileName, suffix, PICTURE_EXT);
        return getFullPath(getDirPicture(), filename);
    }

    public String genNextTakenFilePicture() {
        return genNextTakenFile(ROOT_PICTURE_FILE, null, 0, PICTURE_EXT);
    }

    /**
     * Uses a subfolder of the public directory when external storage is mounted and the folder
     * exists or can be created. Otherwise it returns the cache directory itself, so files then go
     * straight into the cache root without internalDir.
     */
    File getDir(String envDir, String internalDir) {
        //See if sdCard is available
        String state = Environment.getExternalStorageState();
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdDir = Environment.getExternalStoragePublicDirectory(envDir);
            dir = new File(sdDir, internalDir);
            if (!dir.exists() && !dir.mkdirs()) {
                dir = null;
            }
        }
        if (dir == null) {
            dir = mApp.getCacheDir();
        }
        return dir;
    }

    public File getDirPicture() {
        return getDir(ENV_PICTURE, DIR_PICTURE);
    }

    /**
     * Only .jpeg files are kept. listFiles can return null for an unreadable directory, which
     * gives an empty list.
     */
    public ArrayList<File> getFilesTaken() {
        ArrayList<File> fileList = new ArrayList<File>();
        File dir = getDirPicture();
        File[] allFiles = dir.listFiles();
        for (File f : allFiles != null ? allFiles : new File[0]) {
            if (hasExt(f, PICTURE_EXT)) {
                fileList.add(f);
            }
        }
        return fileList;
    }

    /**
     * The selector wraps around the overlay list, e.g. selector 10 with 9 overlays picks index 1.
     */
    public int getFrameOverlayResource() {
        int overlay = mApp.getFrameOverlaySelector();
        int i = overlay % mOverlays.length;
        return mOverlays[i];
    }

    public static int getNumOverlays() {
        return mOverlays.length;
    }

    String getFullPath(File dir, String filename) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(dir.getAbsolutePath());
        sbuf.append(File.separator);
        sbuf.append(filename);
        return sbuf.toString();
    }

    public String getFullPathAudio(String filename){
        return getFullPath(getDirAudio(), filename);
    }

    public String getFullPathPicture(String filename) {
        return getFullPath(getDirPicture(), filename);
    }

    public File getPrivateFile(String filename) {
        // Built by concatenating the internal files directory path, a separator and the name;
        // nothing is created on disk.
        File f = new File(mApp.getFilesDir() + File.separator + filename);
        return f;
    }

    /**
     * Returns the first entry of the stock directory, or null when it is empty or cannot be
     * listed; File.list gives no guaranteed order, so which file that is can vary.
     */
    public String getSampleStockFilename() {
        File dir = getStockCameraDir();
        String[] files = dir.list();
        if (files != null && files.length > 0) {
            String tailname = files[0];
            String fullname = dir.getAbsolutePath() + File.separator + tailname;
            return fullname;
        } else {
            return null;
        }
    }

    /**
     * Path inside the cache "saved" folder, built the same way as getTmpDirFullPath.
     */
    public String getSavedPictureFullPath(String fileName){
        StringBuffer fullPathSb=new StringBuffer();
        fullPathSb.append(getTmpDir().getAbsolutePath());
        fullPathSb.append(File.separator);
        fullPathSb.append(fileName);
        return fullPathSb.toString();
    }

    /**
     * Returns null when the stock folder does not exist and cannot be created, so callers that use
     * the result must handle null.
     */
    public File getStockCameraDir() {
        String stockCameraDirNs = getStockCameraDirname();//= internal filesDir/stock
        File dirStock = new File(stockCameraDirNs);
        if (!dirStock.exists() && !dirStock.mkdirs()) {
            dirStock = null;
        }
        return dirStock;
    }

    public String getStockCameraDirname() {
        File filesDir = mApp.getFilesDir();//= internal filesDir
        String stockCameraDirNs = filesDir.getAbsolutePath() + File.separator + DIR_STOCK_CAMERA;
        return stockCameraDirNs;
    }

    /**
     * mkdirs does nothing when the folder already exists, so it can run on every call; the File is
     * returned even if creation failed.
     */
    File getTmpDir() {
        File cacheDir = mApp.getCacheDir();
        String strCacheDir = cacheDir.getAbsolutePath() + File.separator + "saved";// dir for saved files
        File cacheSavedDir = new File(strCacheDir);
        cacheSavedDir.mkdirs();
        return cacheSavedDir;
    }

    public String getTmpDirFullPath(String filename){
        StringBuffer fullPathSb=new StringBuffer();
        fullPathSb.append(getTmpDir().getAbsolutePath());
        fullPathSb.append(File.separator);
        fullPathSb.append(filename);
        return fullPathSb.toString();
    }

    /**
     * Advances the stored counter that genNextTakenFile embeds in names; the daily reset happens
     * only inside genNextTakenFile.
     */
    public void incCounter() {
        long counter = mApp.getCounterValue();
        mApp.setCounterValue(counter + 1);
    }

    /**
     * The buffer is sized from fin.available() and filled with a single read. The input stream is
     * not closed here; initStockFiles2 closes it after this returns.
     */
    void initFile(File fileTo, InputStream fin) {
        try {
            byte[] bdata = new byte[fin.available()];
            fin.read(bdata);
            FileOutputStream fout = new FileOutputStream(fileTo);
            fout.write(bdata);
            fout.close();
            if (LOG) {
                mApp.log("initFile(" + fileTo.getName() + ") written to " + fileTo.getAbsolutePath());
            }
        } catch (IOException ex) {
            MyApplication.Err("initFile()", ex);
        }
    }

    // Initializes the stock dir with the given files, if the dir is empty
    public void initStockFiles() {
        initStockFiles(getStockCameraDir(), mStockCamera);
    }

    /**
     * Copies only when the folder is empty or cannot be listed, so a folder that already holds any
     * file is left alone.
     */
    public void initStockFiles(File tgtStockDir, final StockItem[] stockList) {
        if (tgtStockDir == null) {
            mApp.err("initStockFiles(): could not create internal stock directory");
        } else {
            String[] files = tgtStockDir.list();
            if (files == null || files.length == 0) { //stock files have not been initialized yet
                initStockFiles2(tgtStockDir, stockList);
            }
        }
    }

    public void initStockFiles2() {
        initStockFiles2(getStockCameraDir(), mStockCamera);
    }

    /**
     * Writes each stock item whose file is missing and skips ones that exist, so it can top up a
     * partly filled folder without overwriting.
     */
    public void initStockFiles2(File tgtStockDir, final StockItem[] stockList) {
        Resources res = mApp.getResources();
        for (StockItem item : stockList) {
            File tgtFile = new File(tgtStockDir.getAbsolutePath() + File.separator + item.name);
            if (!tgtFile.exists()) {
                try {
                    InputStream fin = res.openRawResource(item.resId);
                    initFile(tgtFile, fin);
                    fin.close();

                } catch (IOException ex) {
                    MyApplication.Err("initStockFiles()", ex);
                }
            }
        }
    }

    /**
     * Resolves to a VoiceSnap folder under the public Pictures directory, or the cache directory
     * as a fallback.
     */
    public File getDirAudio(){
        return getDir(ENV_AUDIO, DIR_AUDIO);
    }
}
