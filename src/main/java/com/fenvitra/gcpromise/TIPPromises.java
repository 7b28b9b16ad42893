package com.fenvitra.gcpromise;

import android.net.Uri;

/**
 * The address other apps use to reach PromisesProvider.
 */
public class TIPPromises
{
   public static final String AUTHORITY = "com.fenvitra.gcpromise.promisesprovider";
   public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/promises");
}
