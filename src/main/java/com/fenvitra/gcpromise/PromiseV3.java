/*
 * Reads rows of the "promises" table into plain objects and can drop that table. The public query
 * orders rows by creation time, newest first, and builds one object per row. For each row it also
 * loads the per-type counts with Count.query and caches their sum. toString prints a one-line
 * summary for logging.
 */
package com.fenvitra.gcpromise;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvitra.tipsupport.common.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The annotation only tells lint which API level this class targets; it does not change behavior
 * when the code runs.
 */
@TargetApi(5)
public class PromiseV3
{
   static final String KEY_ROWID = "_id";
   static final String KEY_CONTACTID = "contactid";
   static final String KEY_PHONE = "phone";
   static final String KEY_LAST_CREATED_TIME = "created_time";
   static final String KEY_NOTIFICATION_TIME = "notification_time";
   static final String KEY_HAS_EXTRA_NOTIFY = "has_extra_notify";
   static final String KEY_DID_NOTIFY = "did_notify";
   static final String KEY_DID_EXTRA_NOTIFY = "did_extra_notify";
   static final String KEY_VIEWED = "viewed";
   static final String KEY_HIGHLIGHT = "highlight";


   static final String  TABLE_PROMISES = "promises";
  
   /**
    * With IF EXISTS, calling this when the table is already gone raises no error.
    */
   public static void destroyTable(SQLiteDatabase db)
   {
      String sql = "DROP TABLE IF EXISTS " + TABLE_PROMISES;
      db.execSQL(sql);
   }
   
   
   
   //------------------------------------------------------------------------------------------
   long                          mId;
   long                          mContactId;
   /**
    * The empty default applies only to objects not filled from the cursor; query overwrites it
    * with the stored column.
    */
   String                        mPhoneNumber = "";
   boolean                       mHasExtraNotify;
   boolean                       mDidExtraNotify;
   boolean                       mDidNotify;
   long                          mLastCreated;
   boolean                       mViewed, mHighlight;
   long                          mNotificationTime;
   String                        mName;
   
   
   /**
    * Per-type counts for this row, loaded by its row id; the no-argument constructor starts with
    * an empty list.
    */
   ArrayList<Count>mCounts;
   /**
    * Sum of mCounts, computed once when the row is loaded and not kept in step with later changes
    * to mCounts.
    */
   int mCountTotal;
   
   
   public PromiseV3()
   {
      super();
      
      mCounts = new ArrayList<Count>();
   }
 
   
 
   
   /**
    * Passes null for the columns, selection and grouping, so every column of every row is read,
    * newest created first; the cursor is closed once all rows are read.
    */
   public static LinkedList<PromiseV3> query(SQLiteDatabase db)
   {
      StringBuilder orderby = new StringBuilder(50);
      
      orderby.append(KEY_LAST_CREATED_TIME).append(" DESC");
      Cursor cursor = db.query(TABLE_PROMISES, null, null, null, null, null, orderby.toString());
      
      LinkedList<PromiseV3> values = query(db,cursor);
      cursor.close();
      
      return values;
   }
   
    
   /**
    * The caller owns the cursor and must close it. Reading starts from the cursor's current
    * position, which is before the first row for a cursor freshly returned by db.query.
    */
   static LinkedList<PromiseV3> query(SQLiteDatabase db, Cursor cursor)
   {
      int idxId, idxContactId, idxPhone, idxLastCreatedDate, idxNotificationTime, idxExtraAlarm, idxDidNotify, idxDidExtraNotify,
          idxViewed, idxHighlight; 
      
      
      LinkedList<PromiseV3> promises = new LinkedList<PromiseV3>();
      
      // Column positions are looked up once by name before the loop, so the order of columns in
      // the table does not matter.
      idxId =  cursor.getColumnIndex(KEY_ROWID);
      idxContactId = cursor.getColumnIndex(KEY_CONTACTID);
      idxPhone = cursor.getColumnIndex(KEY_PHONE);
      idxLastCreatedDate = cursor.getColumnIndex(KEY_LAST_CREATED_TIME);
      idxNotificationTime = cursor.getColumnIndex(KEY_NOTIFICATION_TIME);
      idxExtraAlarm = cursor.getColumnIndex(KEY_HAS_EXTRA_NOTIFY);
      idxDidNotify = cursor.getColumnIndex(KEY_DID_NOTIFY);
      idxDidExtraNotify = cursor.getColumnIndex(KEY_DID_EXTRA_NOTIFY);
      idxViewed = cursor.getColumnIndex(KEY_VIEWED);
      idxHighlight = cursor.getColumnIndex(KEY_HIGHLIGHT);
      
      PromiseV3 promise;
      while (cursor.moveToNext())
      {
         promise = new PromiseV3();
         promise.mId = cursor.getLong(idxId);
         promise.mPhoneNumber =   cursor.getString(idxPhone);
         promise.mContactId =     cursor.getLong(idxContactId);
         promise.mLastCreated =   cursor.getLong(idxLastCreatedDate);
         promise.mNotificationTime = cursor.getLong(idxNotificationTime);
         // Flags are stored as integers, and any nonzero value is read as true.
         promise.mHighlight = (cursor.getInt(idxHighlight)==0 ? false : true);
         promise.mHasExtraNotify = (cursor.getInt(idxExtraAlarm)==0 ? false : true);
         promise.mDidExtraNotify = (cursor.getInt(idxDidExtraNotify)==0 ? false : true);
         promise.mDidNotify = (cursor.getInt(idxDidNotify)==0 ? false : true);
         promise.mViewed = (cursor.getInt(idxViewed)==0 ? false : true);
        
         // Each row runs its own Count query, so loading N promises runs N extra queries.
         promise.mCounts = Count.query(db, promise.mId);
         
         promise.mCountTotal = promise.computeCountTotal();
          
         promises.add(promise);
      }
      return promises;
   }
   
   
   
   /**
    * Adds the per-type counts; for example, counts of 2 and 3 give 5, and an empty list gives 0.
    */
   int computeCountTotal()
   {
      int countTotal = 0;
      for (Count count : mCounts)
         countTotal += count.getCount();
      return countTotal;
   }
   
   
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder(60);
      
      sb.append("Promise[id=").append(mId)
                               .append(",phoneNumber=").append(mPhoneNumber)
                               .append(",device_idx=").append(mContactId)
                               .append(",dateCreated=").append(TimeUtils.GetDateString(mLastCreated))
                               .append(",count=").append(mCountTotal)
                               .append(",highlight=").append(mHighlight)
                               .append(",extranotify=").append(mHasExtraNotify)
                               .append(",didnotify=").append(mDidNotify)
                               .append(",didextranotify=").append(mDidExtraNotify)
                               .append(",notifytime=").append(TimeUtils.GetDateString(mNotificationTime))
                               .append(",viewed=").append(mViewed)
                               .append("]");
      return sb.toString();
   }
}
