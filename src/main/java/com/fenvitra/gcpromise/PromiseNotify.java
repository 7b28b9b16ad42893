/*
 * Turns the promises stored in the app's database into notification lines, records which ones have
 * fired, and finds the time for the next alarm. The constructor loads the promises once into
 * mList, and every other method walks that same list. buildNotification must run first: it fills
 * the per-promise lines, the optional summary line, the total count and the queues of promises due
 * now. update then saves the "did notify" flags in one transaction before it posts the lines, and
 * getNextAlarmTime and scheduleAlarm give the earliest future main or extra alarm to the
 * application. visitedPage clears the notification state of promises once the user has seen them.
 */
package com.fenvitra.gcpromise;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvitra.tipsupport.common.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class PromiseNotify
{
   static final String TAG = "GCPromise.Notify";
   /**
    * While false, the Log.d calls guarded by this flag in scheduleAlarm and visitedPage do not
    * run.
    */
   static final Boolean LOG = false;
   
   final PromiseApplication mApp;                        
   /**
    * Filled once by the constructor from the database, and nothing in this class reloads it, so
    * every build and alarm lookup works on that snapshot.
    */
   final List<Promise>      mList;
   /**
    * Set by buildNotification when at least one due promise still needs its main or extra
    * notification; update posts nothing while it is false.
    */
   boolean                  mShouldNotify;
   /**
    * Latest notification time among the per-promise lines added in the current build, or 0 when
    * none was added.
    */
   long                     mNotifyTime;
   /**
    * Sum of the per-type counts across the promises counted in the last build (all of them, or
    * only the unviewed ones when that display setting is on).
    */
   int                      mCountTotal;
   /**
    * Promises whose main notification fires in this round; setNotifyFlags marks them notified in
    * the database and then empties this list.
    */
   ArrayList<Promise>       mNotifyList = new ArrayList<Promise>();
   /**
    * Promises whose extra notification fires in this round; setNotifyFlags marks them
    * extra-notified and then empties this list.
    */
   ArrayList<Promise>       mExtraNotifyList = new ArrayList<Promise>();
   ArrayList<INotifyLine>   mNotifyLines = new ArrayList<INotifyLine>(); 
   /**
    * Summary line for due promises that are unviewed and have no line of their own; null unless
    * the last build created one.
    */
   SingleNotifyLine         mSingleLine;
   /**
    * Cached earliest alarm time; 0 means it is not computed yet or there is no alarm, so
    * getNextAlarmTime recomputes it whenever it is 0.
    */
   long                     mNextAlarmTime;
   
   /**
    * One line of a posted notification. It is either a line for a single promise or a summary
    * line, and getPromise returns null for the summary line.
    */
   public interface INotifyLine
   {
      public   Promise getPromise();
      public   int getCount();
      public   String getMessage(); 
      public   PromiseType getPromiseType(); 
      public   boolean  isCallback(); 
      public   long  getTime(); 
   }
   
   /**
    * Line tied to one promise. Count and time are read from the promise on each call rather than
    * stored, and the type is resolved through the enclosing instance's application.
    */
   public class NotifyLine implements INotifyLine
   {
      Promise     mPromise;
      String      mMessage;
      
      public NotifyLine(Promise promise, String message)
      {
         mPromise = promise;
         mMessage = message;
      }
      
      @Override
      public int getCount()
      {
         return  mPromise.getCount();
      }
      
      @Override
      public String getMessage()
      {
         return mMessage;
      }
      
      @Override
      public Promise getPromise()
      {
         return mPromise;
      }
      
      @Override
      public PromiseType getPromiseType()
      {
         return mApp.getPrimaryType(mPromise);
      }
      
      @Override
      public long getTime()
      {
         return mPromise.getNotificationTime();
      }
      
      @Override
      public boolean isCallback()
      {
         return true;
      }
      
      @Override
      public String toString()
      {
         StringBuffer sbuf = new StringBuffer();
         sbuf.append("[");   sbuf.append(mMessage);
         sbuf.append(",");   sbuf.append(mPromise.toString());
         sbuf.append("]");
         return sbuf.toString();
      }
   }
   
   /**
    * Summary line with no promise behind it; its message, count, type and time are fixed when
    * buildNotification creates it.
    */
   public class SingleNotifyLine implements INotifyLine
   {
      int mCount; 
      String mMessage; 
      PromiseType mPromiseType; 
      long mTime;
      
      public SingleNotifyLine(String message, int count, PromiseType type, long time)
      {
         mMessage = message;
         mCount = count;
         mPromiseType = type;
         mTime = time;
      }
      
      @Override
      public int getCount()
      {
         return  mCount;
      }
      
      @Override
      public String getMessage()
      {
         return mMessage;
      }
      
      @Override
      public Promise getPromise()
      {
         return null;
      }
      
      @Override
      public PromiseType getPromiseType()
      {
         return mPromiseType;
      }
      
      @Override
      public long getTime()
      {
         return mTime;
      }
      
      @Override
      public boolean isCallback()
      {
         return false;
      }
      
   }
   
   
   public  PromiseNotify(PromiseApplication app)
   {
      mApp = app;
      // Promise.query reads every stored promise here, and this is the only place mList is filled.
      mList = Promise.query(mApp.getDB());
   }

   
   
   
   /**
    * Appends a line and keeps mNotifyTime at the maximum seen so far; for example, notification
    * times 100 and 250 leave it at 250.
    */
   void addNotifyPromise(String message, Promise promise)
   {
      mNotifyLines.add(new NotifyLine(promise,message));
      long time = promise.getNotificationTime();
      if (time > mNotifyTime)
         mNotifyTime = time;  
   }
   
   /*
    * build the main notification, and one line if appropriate
    */
   public void buildNotification()
   {
      // One Count per type, merged over all counted promises, later used to choose the primary
      // type and decide between single-type and multi-type wording.
      ArrayList<Count> counts = new ArrayList<Count>();
      boolean hasOtherCount = false;
      // Newest creation time among the due, unviewed promises that get no line of their own; it
      // becomes the summary line's time.
      long otherLastCreated = 0;
      long curTime = System.currentTimeMillis();
      
      Count subCount;
      String message;
      int id;
      
      // Clearing the cache makes the next getNextAlarmTime call recompute from the current flags.
      mNextAlarmTime = 0;
      
      // All output state is reset, so repeated builds never keep lines, counts or queued promises
      // from an earlier run.
      mNotifyLines.clear();
      mNotifyTime = 0;
      mCountTotal = 0;
      mSingleLine = null;
      mShouldNotify = false;
      mNotifyList.clear();
      mExtraNotifyList.clear();
      for (Promise promise : mList)
      {
         // Only promises whose main or extra alarm time has passed get lines or join the notify
         // queues; the count totals below still include every promise.
         if (isPastNotifyTime(promise, curTime))
         {
            // With call snap active, every due promise gets a callback line with the contact's
            // name, whatever its remind-again or initial-create flags.
            if (mApp.mInfo.isCallSnapActive())
            {
               String format = mApp.mCtx.getString(R.string.callback);
               String name = promise.getName(mApp.getContext());
               // If the contact name cannot be resolved, the stored phone number takes its place
               // in the message.
               if (name == null)
                  name = promise.getPhoneNumber();
               message = String.format(format,name);
               addNotifyPromise(message,promise);
            }
            else if (promise.isRemindAgain() || promise.isInitialCreate())
            {
               int count = promise.getCount();
               String whom = promise.getWhom(mApp.mCtx);
               PromiseType type  = mApp.getPrimaryType(promise);
               // A single item uses a one-argument format with only the recipient. A remind-again
               // promise of one type gets the type's remind-again wording.
               if (count == 1)
               {
                  if (promise.hasMultipleTypes())
                     id = R.string.pending_promise_num_whom;
                  else if (promise.isRemindAgain())
                     id = type.getNotifyOneWhomRemindAgain();
                  else
                     id = type.getNotifyOneWhom();
                  String format = mApp.mCtx.getString(id);
                  message = String.format(format,whom);
               }
               else
               {
                  // For several items the format takes the count and then the recipient; for
                  // example, count 3 gives String.format(format, 3, whom).
                  if (promise.hasMultipleTypes())
                     id = R.string.pending_promises_num_whom;
                  else
                     id = type.getNotifyNumWhom();
                  String format = mApp.mCtx.getString(id);
                  message = String.format(format,count,whom);
               }
               addNotifyPromise(message,promise);
            }
            else if (!promise.wasViewed())
            {
               // no notification, but should be counted
               hasOtherCount = true;
               if (promise.getLastCreated() > otherLastCreated)
                  otherLastCreated = promise.getLastCreated();
            }
            
            // This runs for every due promise whichever branch above produced its line. It also
            // queues the promise for setNotifyFlags, so it must run only once per promise per
            // build.
            if (shouldNotify(promise, curTime))
               mShouldNotify = true;
         }
         
         // With the unviewed-only display setting on, viewed promises are left out of the totals,
         // including promises that are not due.
         if (mApp.mInfo.isDisplayCountOfUnviewedOnly() && promise.wasViewed())
            continue;
         
         // get count totals here ...
         for (Count count : promise.mCounts)
         {
            // Count.getCount finds the entry of the same type already in the list; a type seen for
            // the first time is added as a new Count, and a type seen again adds to the existing
            // total.
            subCount = Count.getCount(counts, count.mType);
            if (subCount == null)
               counts.add(new Count(count));
            else
               subCount.mCount += count.getCount();
            
            mCountTotal += count.getCount();
         }
      }
      
      
      // A summary line appears only when some due promise was unviewed without its own line and
      // the total count is above zero.
      if (hasOtherCount && mCountTotal > 0)
      {
         PromiseType  primaryType;
         String       totalToShow;
         
         primaryType = mApp.getPrimaryType(counts);
         
         // the single-count strings are shown as they are, without formatting
         if (Count.hasMultipleTypes(counts)) {
            id = (mCountTotal==1 ? R.string.pending_promise_num : R.string.pending_promises_num);
            String format = mApp.mCtx.getString(id);
            // A total of 1 uses the string as it is; otherwise the total is formatted in, so a
            // total of 4 gives String.format(format, 4).
            totalToShow = (mCountTotal==1 ? format : String.format(format,mCountTotal));
         }
         else {
            id = (mCountTotal==1 ? primaryType.getNotifyOne() : primaryType.getNotifyNum());
            String format = mApp.mCtx.getString(id);
            totalToShow = (mCountTotal==1 ? format : String.format(format,mCountTotal));
         }
         
         mSingleLine = new SingleNotifyLine(totalToShow, mCountTotal, primaryType, otherLastCreated);
      }
      
   }

   public long getNextAlarmTime() 
   {
      // The result is cached until the next buildNotification resets it, so later calls return the
      // same value without walking the list again.
      if (mNextAlarmTime == 0)
      {
         long curTime = System.currentTimeMillis();
         long nextAlarm;
         
         for (Promise promise : mList)
         {
            nextAlarm = promise.getNotificationTime();
            if (nextAlarm != 0)
            {
               boolean hasAlarm = false;
               // A main alarm counts only while it is in the future and has not fired. Otherwise
               // the extra alarm is the candidate, and only if it has not fired and is still in
               // the future.
               if (nextAlarm > curTime && !promise.didNotify())
                  hasAlarm = true;
               else if (promise.hasExtraNotify() && !promise.didExtraNotify())
               { 
                  nextAlarm = promise.getExtraAlarmTime(mApp);
                  if (nextAlarm != 0 && nextAlarm > curTime)
                     hasAlarm = true;
               }
               // Keeps the earliest candidate; for example, candidates at 9:00 and 8:30 leave
               // 8:30.
               if (hasAlarm && (mNextAlarmTime == 0 || nextAlarm < mNextAlarmTime))
                  mNextAlarmTime = nextAlarm;
            }
         }
      }
      return mNextAlarmTime;
   }
   
   
   /**
    * Returns a new list with the per-promise lines first and the summary line, if any, last;
    * update gives each line its position in this order as its offset.
    */
   ArrayList<INotifyLine> getNotifyLines()
   {
      ArrayList<INotifyLine> lines = new ArrayList<INotifyLine>();
      
      lines.addAll(mNotifyLines);
      
      if (mSingleLine != null)
         lines.add(mSingleLine);
      
      return lines;
   }
   
   
   public long getNotifyTime() 
   {
      return mNotifyTime;
   }
   
   /**
    * Number of promises loaded when this object was built.
    */
   public int getNumCallChecks()
   {
      return mList.size();
   }
    
   

   boolean isPastNotifyTime(Promise promise, long curTime)
   {
      long notifyTime;
      boolean  hasAlarm = false;
      
      // A promise with no notification time or with a count of zero is never due.
      if ((notifyTime = promise.getNotificationTime()) != 0 && promise.getCount() > 0)
      {
         if (notifyTime <= curTime)
         {
            hasAlarm = true;
         }
         else if (promise.hasExtraNotify())
         {
            notifyTime = promise.getExtraAlarmTime(mApp);
            if (notifyTime != 0 && notifyTime <= curTime)
               hasAlarm = true;
         }
      }
      return hasAlarm;
   }
   
   
   
   
   public void scheduleAlarm() 
   {
      // Any earlier alarm is cancelled first, so when getNextAlarmTime returns 0 this method only
      // cancels.
      mApp.scheduledPromiseAlarmCancel();
      
      long next = getNextAlarmTime();
      if (next != 0)
      {
         if (LOG) Log.d(TAG, "scheduleAlarm(), ATTIME=" + Promise.getNotificationTimeString(mApp.mCtx, next)  + ", CURTIME=" + Promise.getNotificationTimeString(mApp.mCtx, System.currentTimeMillis()));
         mApp.schedulePromiseAlarm(next);
      }
      else
      {
         if (LOG) Log.d(TAG, "NO NEXT PROMISE ALARM");
      }
   }
   
   
   
   /**
    * Writes the queued flags in one transaction. If any step throws, the error is logged, the
    * transaction is not marked successful, and endTransaction rolls back all the writes.
    */
   void setNotifyFlags()
   {
      SQLiteDatabase db = mApp.getDB();
      
      try
      { 
         db.beginTransaction();
         
         for (Promise promise : mNotifyList)
         {
            promise.setDidNotify(true);
            promise.updateNotification(db);
         }
         
         for (Promise promise : mExtraNotifyList)
         {
            promise.setDidExtraNotify(true);
            promise.updateNotification(db);
         }
         
         // The queues are emptied only after every write, so a later call does not apply the same
         // flags again.
         mNotifyList.clear();
         mExtraNotifyList.clear();
         
         db.setTransactionSuccessful();
      }
      catch (Exception ex)
      {
         PromiseApplication.error(ex.getMessage());
      }
      finally
      {
         db.endTransaction();
      }
   }
   
   
   /*
    * called for a promise after it is determined that notificationTime has passed
    */
   boolean shouldNotify(Promise promise, long time)
   {
      boolean shouldNotify = false;
      long notifyTime;
      if (!promise.didNotify())
      {
         shouldNotify = true;
         mNotifyList.add(promise);
      }
      
      // now check extra alarm time
      else if (promise.hasExtraNotify() && (notifyTime = promise.getExtraAlarmTime(mApp)) != 0 && notifyTime <= time)
      {
         if (!promise.didExtraNotify())
         {
            shouldNotify = true;
            mExtraNotifyList.add(promise);
         }
      }
      return shouldNotify;
   }
   
   
   @Override
   public String toString()
   {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("[COUNT="); sbuf.append(mCountTotal);
      sbuf.append(",TIME="); sbuf.append(TimeUtils.GetDateString(mNotifyTime));
      for (INotifyLine line : mNotifyLines)
      {
         sbuf.append(","); 
         sbuf.append(line.toString());
      }
      sbuf.append("]");
      return sbuf.toString();
   }
   
   
   /*
    * to reset data for calling from Promises List to update                    
    */
   void  update()
   {
      // buildNotification must run first because setNotifyFlags and getNotifyLines read the queues
      // and lines it fills. The flags are saved before posting, and the offset counts up from 0
      // across the lines.
      buildNotification();
      int offset = 0;
      if (mShouldNotify)
      {
         setNotifyFlags();
         for (INotifyLine line : getNotifyLines())
            Notifications.promiseNotify(line,offset++);
      }
   }
   
   
   /** 
    * called when promises notified and then app is visited afterwards
    */
   public void visitedPage()
   {
      if (LOG) Log.d(TAG, "visitedPage()" );
      
      long curTime;
      long notifyTime;
      boolean  clearNotify;
      SQLiteDatabase db = mApp.getDB();
      
      try
      {
         db.beginTransaction();
         
         curTime = System.currentTimeMillis();
         
         for (Promise promise : mList)
         {
            notifyTime = promise.getNotificationTime();
            // State is cleared for a promise whose notification time has passed, or for any
            // promise that is not remind-again; a remind-again promise whose time is zero or still
            // ahead keeps its state.
            if (notifyTime != 0 && notifyTime <= curTime)
               clearNotify = true;
            else if (!promise.isRemindAgain())
               clearNotify = true;
            else
               clearNotify = false;
            
            if (clearNotify)
            {
               // Clearing sets the time to zero and the extra, initial-create and viewed flags, so
               // the promise is no longer due and no longer counts as unviewed; the in-memory
               // promise is changed and then saved.
               promise.setNotificationTime(0);
               promise.setExtraNotify(false); 
               promise.setInitialCreate(false);
               promise.setViewed(true);
               promise.updateNotification(db);
            }
         }
         
         db.setTransactionSuccessful();
      }
      catch (Exception ex)
      {
         PromiseApplication.error(ex.getMessage());
      }
      finally
      {
         db.endTransaction();
      }
      
   }

};
