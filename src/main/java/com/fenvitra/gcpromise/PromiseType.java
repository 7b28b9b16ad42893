/*
 * Describes one kind of promise: its type string, description and icon resources, the string
 * resources used for notification text, and a numeric offset unique within the process. The
 * notification-text getters fall back to shared default strings when no resource specific to the
 * type has been set, and verify looks each one up so that a missing resource shows up at once.
 */
package com.fenvitra.gcpromise;

import android.content.Context;

public class PromiseType
{
   final int      mIdOffset;
   final String   mType; 
   final int      mDescriptionRes;
   final int      mSmallIconRes;
   final int      mLargeIconRes;
   /**
    * Static counter shared by all instances; each constructor increments it first, so the first
    * type built gets offset 1, the next 2, and so on, for the life of the process.
    */
   static int     mIdBase;
   int            mNotifyWhom, mNotifyNum, mNotifyNumWhom;                                                   
   int            mNotifyOne, mNotifyOneWhom, mNotifyOneWhomRemind;
   int            mNotifyResLong, mNotifyResMedium, mNotifyResShort;
   
   public PromiseType(String type, int description, int smallIcon, int largeIcon)
   {
      mType = type;
      mIdOffset = ++mIdBase;
      mDescriptionRes = description;
      mSmallIconRes = smallIcon;
      mLargeIconRes = largeIcon;
   }
   
   public String getDescription(Context context)
   {
      return  context.getString(mDescriptionRes);
   }
   
   public int getIDOffset()
   {
      return mIdOffset;
   }
   
   public int getLargeIconRes()
   {
      return  mLargeIconRes;
   }
   
   /**
    * A value of 0 means no resource was set, so the shared plural default is returned; the other
    * notification-text getters that fall back do the same.
    */
   public int getNotifyNum()
   {
      return (mNotifyNum == 0 ? R.string.pending_promises_num : mNotifyNum);
   }
   
   public int getNotifyNumWhom()
   {
      return (mNotifyNumWhom == 0 ? R.string.pending_promises_num_whom : mNotifyNumWhom);
   }
   
   public int getNotifyOne()
   {
      return ( mNotifyOne == 0 ? R.string.pending_promise_num : mNotifyOne);
   }
   
   public int getNotifyOneWhom()
   {
      return (mNotifyOneWhom == 0 ? R.string.pending_promise_num_whom : mNotifyOneWhom);
   }
   
   /**
    * Falls back in two steps: the remind-again resource, then the one-with-recipient resource,
    * then the shared default.
    */
   public int getNotifyOneWhomRemindAgain()
   {
      return (mNotifyOneWhomRemind == 0 ? getNotifyOneWhom() : mNotifyOneWhomRemind);
   }
   
   public int getNotifyResLong()
   {
      return mNotifyResLong;
   }
   
   public int getNotifyResMedium()
   {
      return mNotifyResMedium;
   }
   
   public int getNotifyResShort()
   {
      return mNotifyResShort;
   }
   
   /**
    * Unlike the getters above, this one has no default and returns 0 when nothing was set.
    */
   public int  getNotifyWhom()
   {
      return mNotifyWhom;
   }
   
   public int  getSmallIconRes()
   {
      return  mSmallIconRes;
   }
   
   public String getType()
   {
      return mType;
   }
   
   public void setNotifyNum(int res)
   {
      mNotifyNum = res;
   }
   
   public void setNotifyNumWhom(int res)
   {
      mNotifyNumWhom = res;
   }
   
   public void setNotifyOne(int res)
   {
      mNotifyOne = res;
   }
   
   public void setNotifyOneWhom(int res)
   {
      mNotifyOneWhom = res;
   }
   
   public void setNotifyOneWhomReminder(int res)
   {
      mNotifyOneWhomRemind = res;
   }
   
   public void setNotifyWhom(int res)
   {
      mNotifyWhom = res;
   }
   
   /**
    * Sets the long, medium and short word resources together; until this is called, their getters
    * return 0.
    */
   public void setTypeString(int wordLong, int wordMedium, int wordShort)
   {
      mNotifyResLong = wordLong;
      mNotifyResMedium = wordMedium;
      mNotifyResShort = wordShort;
   }
   
   /**
    * Runs the lookup on the resolved getter values, so unset fields check the shared defaults;
    * verifyString skips a 0 value such as an unset recipient resource.
    */
   public void verify(Context context)
   {
      verifyString(context, getNotifyNum());
      verifyString(context, getNotifyNumWhom());
      verifyString(context, getNotifyOne());
      verifyString(context, getNotifyOneWhom());
      verifyString(context, getNotifyNum());
      verifyString(context, getNotifyWhom());
   }
   
   // looking up the resource throws if it is missing
   void verifyString(Context context, int id)
   {
      if (id != 0)
         context.getString(id);
   }
   
};
