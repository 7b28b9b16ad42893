/*
 * Static helpers over java.io.File that create directory trees or test whether a path exists.
 */
package android.drm.mobile2;

import java.io.File;

public class DrmUtils {
	public static boolean createDir(String filePathName)
	{
		  File file = new File(filePathName);
		  return file.mkdirs();  
	}

	public static boolean checkForFileorDirectoryExists(String filePathName)
	{
	  File file= new File(filePathName);
	  return file.exists();

	}
}
