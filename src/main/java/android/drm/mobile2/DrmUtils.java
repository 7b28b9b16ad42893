package android.drm.mobile2;

import java.io.File;

public class DrmUtils {
	/**
	 * Returns false when the directory already exists, not only on failure.
	 */
	public static boolean createDir(String filePathName)
	{
		boolean success = false;

		  File file = new File(filePathName);
		  success = file.mkdirs();  

		  return success;  
	}

	/**
	 * A file or a directory both count as existing.
	 */
	public static boolean checkForFileorDirectoryExists(String FilePathName)
	{
	  boolean bexists = false;

	  File file= new File(FilePathName);
	  bexists = file.exists();
	  return bexists;

	}
}
