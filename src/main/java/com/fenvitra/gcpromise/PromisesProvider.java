/*
 * Lets other apps create promises and read the sorted promise list through a content URI. Insert
 * checks the URI and values, normalises the phone number, looks up the event type and hands them
 * to the application to create the promise. On success it refreshes notifications and tells
 * observers of the new row's URI; every other outcome ends in an SQLException. Query serves only
 * the collection URI, and delete and update change nothing.
 */
package com.fenvitra.gcpromise;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.fenvitra.tipsupport.common.PhoneUtils;

public class PromisesProvider extends ContentProvider 
{   
   /**
    * Maps the collection path to PROMISES and a numeric item path to PROMISE_ID; insert and query
    * accept only PROMISES.
    */
   private static final UriMatcher sUriMatcher;
   
   private static final int PROMISES = 1;
   private static final int PROMISE_ID = 2;
   static final String TAG = "GCPromise-PromisesProvider";
   
   static
   {
      sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      sUriMatcher.addURI(TIPPromises.AUTHORITY, "promises", PROMISES);
      sUriMatcher.addURI(TIPPromises.AUTHORITY, "promises/#", PROMISE_ID);  
   }
   
   @Override
   public boolean onCreate()
   {
      // Nothing is set up here; each call gets the application instance when it needs it.
      return true;
   }

   @Override
   public Uri insert(Uri uri, ContentValues initialValues)
   {
      // Validate the requested uri
      if (sUriMatcher.match(uri) != PROMISES) 
         throw new IllegalArgumentException("Unknown URI " + uri);
      
      if (initialValues == null) 
         throw new IllegalArgumentException("No ContentValues passed to insert");
      
      // At least one of the phone or contact id keys must be present; the other one then keeps its
      // default below.
      if (initialValues.containsKey("phone") == false && initialValues.containsKey("contactId") == false) 
         throw new IllegalArgumentException("ContentValues does not contain Promises.CONTACTID nor Promises.PHONE key");
      
      
      String phone = null;
      // -1 stands for "no contact id" when only a phone number is supplied.
      long contactId = -1;
      PromiseType eventtype = null;
      
      try
      {
         PromiseApplication app = PromiseApplication.Instance();
         if (initialValues.containsKey("phone"))
            phone = PhoneUtils.TrimPhoneNumber(initialValues.getAsString("phone"));
         if (initialValues.containsKey("contactId")) 
            contactId = initialValues.getAsLong("contactId");
         if (initialValues.containsKey("event_type"))
         {
            String type = initialValues.getAsString("event_type");
            // The event type string is resolved through the application; when the key is absent,
            // null is passed on.
            eventtype = app.getType(type);
         }
         
         Promise promise = app.createPromise(contactId, phone, eventtype);
         if (promise != null)
         {
            // Only a promise with a positive row id counts as created.
            if (promise.getRowId() > 0)
            {
               Notifications.promiseUpdate();
               
               Uri promiseUri = ContentUris.withAppendedId(TIPPromises.CONTENT_URI, promise.getRowId());
               // Observers of the new row's URI are notified; a cursor from query registered on
               // the collection URI is also told, because it watches the URIs below it.
               getContext().getContentResolver().notifyChange(promiseUri, null);
               return promiseUri;
            }
         }
      }
      catch (Exception ex)
      {
         Log.e(TAG, "ERROR during insert: " + ex.getMessage());
      }
      
      // If everything worked fine, we would have returned a value
      throw new SQLException("Failed to insert row into " + uri);
   }

   @Override
   public String getType(Uri uri)
   {
      // The same type string is returned for every URI, matched or not.
      return "vnd.fenvitra.promise";
   }
   
   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs)
   {
      // No rows are ever deleted, so the count is always 0.
      return 0;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      Cursor c;
      
      switch (sUriMatcher.match(uri))
      {
         case PROMISES:
            {
               // The projection, selection, arguments and sort order from the caller are ignored;
               // the cursor comes from Promise.getPromisesSorted.
               c = Promise.getPromisesSorted(PromiseApplication.Instance().mInfo.getDB());
               c.setNotificationUri(getContext().getContentResolver(), uri);
               return c;
            }
            
         default:
            throw new IllegalArgumentException("Unknown URI " + uri);
      }
      
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      // No rows are ever updated, so the count is always 0.
      return 0;
   }

}
