/*
 * Keeps a numbered series of text log files in the app cache directory. init prunes old files and
 * picks the next number, and it must run before appendLog, which writes nothing while mLogFile is
 * null. getLogString gathers the remaining files, newest first, into one string for display.
 */
package com.fenvitra.callsnap.support;

import com.fenvitra.callsnap.MyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogHelper {
    MyApplication mApp;
    File mLogFile;
    static final String LOG_PREFIX="log";
    static final int MAX_KEEP=3;
    static final int MIN_LOG_SIZE=1000;
    static final int MAX_LINES=500;

    /**
     * Parses the text after the last dot, so "log.7" gives 7 and a name without a dot gives 0; a
     * non-numeric suffix throws NumberFormatException.
     */
    static int getExt( File file) {
        int ext;
        String name=file.getName();
        int pos=name.lastIndexOf(".");
        if ( pos>=0) {
            String num=name.substring(pos+1);
            ext=Integer.parseInt(num);
        } else {
            ext=0;
        }
        return ext;
    }

    public LogHelper(MyApplication application) {
        mApp =application;
    }

    /**
     * Opens the file in append mode for each call and closes it before returning, adding a line
     * break after the text; failures are printed and ignored.
     */
    public void appendLog(String text) {
        if( mLogFile!=null) {
            if ( !mLogFile.exists()) {
                try {
                    mLogFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(mLogFile, true))) {
                buf.append(text);
                buf.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Files come newest first. Copying stops once 501 lines have been taken in total, and no
     * further file headers are added after that. A read error ends only that file, silently.
     */
    public String getLogString() {
        StringBuffer sbuf=new StringBuffer();
        List<File> files=getLogFiles();
        int count=0;
        for( File file : files) {
            if( count>MAX_LINES) break;
            InputStream in=null;
            sbuf.append("------------------\n");
            sbuf.append(file.getName()).append(":\n");
            try {
                String line;
                in = new FileInputStream(file);
                InputStreamReader ireader=new InputStreamReader(in);
                BufferedReader reader=new BufferedReader(ireader);
                while ( reader.ready() && (line=reader.readLine())!=null) {
                    sbuf.append(line).append("\n");
                    if ( ++count>MAX_LINES) break;
                }
            } catch ( Exception ex) {
                // do nothing
            } finally {
                if ( in!=null) {
                    try {
                        in.close();
                    } catch( Exception ex) {
                        // do nothing
                    }
                }
            }
        }
        return sbuf.toString();
    }

    /**
     * Matches every cache file whose name starts with "log" and orders the files by numeric
     * extension, highest first.
     */
    List<File> getLogFiles() {
        File cacheDir=mApp.getCacheDir();
        File[] filterFiles=cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(LOG_PREFIX);
            }
        });
        // sort descending.
        List<File> fileList = Arrays.asList(filterFiles);
        Collections.sort(fileList, new MyFileComparator());

        return fileList;
    }

    /**
     * Keeps at most three files larger than 1000 bytes, newest first, deleting smaller ones and
     * every file after the third kept. maxExt is read before deleting, so numbering continues past
     * deleted files. Example: log.5 at 2 KB is kept, log.4 at 500 bytes is deleted, log.3 and
     * log.2 are kept, and log.1 is deleted; the result is {5, 3, 5}.
     */
    int[] clearFiles() {
        int kept=0;
        int maxExt=0;
        List<File> fileList = getLogFiles();
        if ( fileList.size()>0) {
            maxExt=getExt(fileList.get(0));
            for (File file: fileList) {
                if( kept>=MAX_KEEP) {
                    file.delete();
                } else if ( file.length()>MIN_LOG_SIZE){
                    kept++;
                } else {
                    file.delete();
                }
            }
        }
        return new int[]{maxExt,kept,fileList.size()};
    }

    public void init() {
        int values[]=clearFiles();
        int maxExt=values[0];
        int kept=values[1];
        int total=values[2];
        // With no log files maxExt is 0, so the first file becomes log.1.
        int nextExt=maxExt+1;
        StringBuffer sbuf=new StringBuffer();
        sbuf.append(LOG_PREFIX).append(".").append(nextExt);
        String nextName=sbuf.toString();
        mLogFile=new File(mApp.getCacheDir().getAbsolutePath() +
            File.separatorChar + nextName);
        if (MyApplication.LOG) {
            appendLog("LOGGER: Kept " + kept + " log files out of " + total + ". MaxExt=" + maxExt);
        }
    }

    /**
     * Puts larger extensions first, the descending order clearFiles relies on when it reads maxExt
     * from the first file.
     */
    public class MyFileComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            int lext=getExt(lhs);
            int rext=getExt(rhs);
            int ret;
            if ( lext<rext) {
                ret=1;
            } else if ( lhs==rhs) {
                ret=0;
            } else {
                ret=-1;
            }
            return ret;
        }
    }

}
