/*
 * Maps one row of the tip_contact table, which stores a per-contact call check flag and a pending
 * server update state, keyed by contactid. Static helpers create and query the table and set the
 * call check flag directly. An instance holds one contact in memory, loads its flags with fill,
 * writes them back with update, and is passed between components as a Parcelable. contactid is not
 * declared unique, so both write paths keep one row per contact by updating first and inserting
 * only when no row matched.
 */
package com.fenvitra.callsnap.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvitra.callsnap.MyApplication;

import java.util.ArrayList;

public class Contact extends Table implements Parcelable
{
	// table tip_contact
	static final String KEY_ROWID = "_id";
	static final String KEY_CONTACTID = "contactid";
    static final String KEY_MUSIC = "music";
    static final String KEY_CUSTOM_GOTCALL = "custom_gotcall";
    static final String KEY_CUSTOM_HOLDON = "custom_holdon";
    static final String KEY_CUSTOM_CARMODE = "custom_carmode";
    static final String KEY_IS_CC = "cc_active";
    static final String KEY_UPDATE_SERVER = "update_server";
    
	static final String TABLE_CONTACT = "tip_contact";

	static final String TAG = "CallSnap.dbcontact";

	/**
	 * The call check default is fixed by MyApplication.CC_PER_CONTACT_DEFAULT at the moment the
	 * table is created, and update_server defaults to the ordinal of None, which is 0.
	 */
	static final String TABLE_CONTACT_CREATE =
		"create table "+TABLE_CONTACT+"("+KEY_ROWID+" integer primary key autoincrement, "+KEY_CONTACTID+" integer not null, " +
		KEY_MUSIC+" text default null, "+
		KEY_CUSTOM_GOTCALL+" bit default 0, "+
		KEY_CUSTOM_HOLDON+" bit default 0, "+
		KEY_CUSTOM_CARMODE+" bit default 0, "+
		KEY_IS_CC+" bit default "+
			(MyApplication.CC_PER_CONTACT_DEFAULT ? "1" : "0")+", "+
		KEY_UPDATE_SERVER+" tinyint default "+Contact.SendToServer.None.ordinal()+")";

	public static void create(SQLiteDatabase db) throws SQLException {
		db.execSQL(TABLE_CONTACT_CREATE);
	}

	public static void deleteAll(SQLiteDatabase mDb) {
		mDb.delete(TABLE_CONTACT, null, null);
	}
	
    public static ArrayList<Long> getCallCheckContacts(SQLiteDatabase mDb) {
    	ArrayList<Long> ccContacts = new ArrayList<Long>();

    	// Only contacts that have a row with cc_active set to 1 are returned; contacts without a
    	// row are absent whatever the column default is.
    	Cursor c = mDb.query(TABLE_CONTACT, new String[]{KEY_CONTACTID}, KEY_IS_CC+"=1", null, null, null, null);
		int idx = c.getColumnIndex(KEY_CONTACTID);
		while (c.moveToNext()) {
			ccContacts.add(c.getLong(idx));
		}
		c.close();
		return ccContacts;
    }
    
    /**
     * Pairs a contactid with its pending server action, as read by getSendToServer.
     */
    public static class SendToServerPacket {
    	final long mContactId;
    	final SendToServer mSendToServer;
    	public SendToServerPacket(long id, SendToServer flag) {
    		mContactId = id; mSendToServer = flag;
    	}
    	public long getId() { return mContactId; }
    	public SendToServer getFlag() { return mSendToServer; }
    	
    } // SendToServerPacket
    /**
     * What still has to be sent to the server for a contact
     */
    public static enum SendToServer
    {
    	None,
    	UpdateFile,
    	UpdateFlag;
    	/**
    	 * Stored values are ordinals, so reordering the constants changes what existing rows mean;
    	 * from(2) gives UpdateFlag, and an unknown value such as 7 falls back to None.
    	 */
    	public static SendToServer from(int ord) {
    		for (SendToServer op : SendToServer.values()) {
    			if (op.ordinal() == ord) return op;
    		}
    		return None;
    	}
    }
    
    public static ArrayList<Contact.SendToServerPacket> getSendToServer(SQLiteDatabase mDb) {

    	ArrayList<SendToServerPacket> contacts = new ArrayList<SendToServerPacket>();

    	// Selects every row whose pending action is not None, that is, update_server != 0.
    	final String selection = KEY_UPDATE_SERVER+"!="+Integer.toString(SendToServer.None.ordinal());
    	Cursor cursor = mDb.query(TABLE_CONTACT, new String[]{KEY_CONTACTID, KEY_UPDATE_SERVER}, selection, null, null, null, null);
		int idxId = cursor.getColumnIndex(KEY_CONTACTID);
		int idxFlag = cursor.getColumnIndex(KEY_UPDATE_SERVER);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(idxId);
			SendToServer flag = SendToServer.from(cursor.getInt(idxFlag));
			SendToServerPacket pkt = new SendToServerPacket(id, flag);
			contacts.add(pkt);
		}
		cursor.close();
		return contacts;
    } // getSendToServer()

	public static String getTableName() {
		return TABLE_CONTACT;
	}
	
    /**
     * Returns the number of rows updated, so the result is 0 both when a new row was inserted and
     * when an exception was logged.
     */
    public static int updateCC(SQLiteDatabase mDb, long id, boolean isOn) {
    	int result = 0;
    	mDb.beginTransaction();
    	try {
	        // If exists, update
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(Contact.KEY_IS_CC, (isOn ? 1 : 0));
	        
	    	result = mDb.update(Contact.TABLE_CONTACT, 
	    		initialValues, KEY_CONTACTID+"=?", new String[]{ Long.valueOf(id).toString() });
	    	
	    	// otherwise, create
	    	if (result == 0) {
	            // The insert reuses the values that already hold cc_active and adds the contactid;
	            // update_server takes its column default.
	            initialValues.put(Contact.KEY_CONTACTID, id);
	            mDb.insert(Contact.TABLE_CONTACT, null, initialValues);
	    	}
	    	
	    	// Without this call, endTransaction rolls back, which is what happens when the update
	    	// or insert throws.
	    	mDb.setTransactionSuccessful();
    	} catch (Exception ex) {
    		android.util.Log.e(TAG, "error:"+ex.getMessage());
    	} finally {
    		mDb.endTransaction();
    	}
		return result;
    } // updateCC()
    
	
    
    long mId = -1;
    String mName;
    String mNumber;
    String mGotCallMediaUrlNameOnly;
    boolean mIsCCEnabled;
    Contact.SendToServer mSendToServer = Contact.SendToServer.None;
    
    public Contact(long id) {
    	mId = id;
    }
    public Contact(long id, String name, String number) {
    	mId = id;
    	mName = name;
    	// A null number is stored as an empty string, so getNumber never returns null for contacts
    	// built this way.
    	mNumber = (number == null ? "" : number);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    public Contact(Parcel in) {
    	mId = in.readLong();
    	mName = in.readString();
    	mNumber = in.readString();
    	mGotCallMediaUrlNameOnly = in.readString();
    	mIsCCEnabled = (in.readByte() != 0);
    	mSendToServer = SendToServer.from(in.readByte());
    }
    
    @Override
	public int describeContents() {
		return 0;
	}
    
    /**
     * Loads only the call check and server flags; when no row exists for the id, the fields keep
     * their current values.
     */
    public void fill(SQLiteDatabase mDb) {
  	  	Cursor c = mDb.query(TABLE_CONTACT, null, 
  	  		KEY_CONTACTID+"=?", new String[]{ Long.valueOf(this.getId()).toString() }, null, null, null);
  	  	
  	  	if (c.moveToFirst()) {
  	  		mIsCCEnabled = (c.getInt(c.getColumnIndex(KEY_IS_CC)) == 1);
  	  		mSendToServer = SendToServer.from(c.getInt(c.getColumnIndex(KEY_UPDATE_SERVER)));
  	  	}
  		c.close();
	}
    
    public long getId() { return mId; }
    
    public String getMediaUrlGotCallNameOnly() { return mGotCallMediaUrlNameOnly; }
    
    public String getName() { return mName; }
    
    public String getNumber() { return mNumber; }

    public long getRealId(SQLiteDatabase mDb) { return ContactId.getRealId(mDb, mId); }
    
    public boolean isCCEnabled() { return mIsCCEnabled; }
    
	public SendToServer getSendToServer() { return mSendToServer; }
    
    public void setIsCallCheckActive(boolean isActive) { mIsCCEnabled = isActive; }
    public void setSendToServer(Contact.SendToServer what) {
    	mSendToServer = what;
    }
    
	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		buf.append("Contact[id=").append(mId).append(",name=").append(mName).
			append(",isLoadingIndicator=").
			append(",customGotCall=").append(
			",gotCallMediaUrl=").append("]");
		return buf.toString();
	}

	/**
	 * Stores the call check and server update flags of this contact,
	 * inserting the row if none exists for its id.
	 * 
	 * @param ctx
	 * @param mDb
	 */
	public void update(Context ctx, SQLiteDatabase mDb) {
		
		int result = 0;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(Contact.KEY_IS_CC, (mIsCCEnabled ? 1 : 0));
			initialValues.put(Contact.KEY_UPDATE_SERVER, mSendToServer.ordinal());
			// Writes both flags; the id is a long inlined into the where clause, giving for
			// example contactid=42.
			result = mDb.update(Contact.TABLE_CONTACT, initialValues, Contact.KEY_CONTACTID+"="+getId(), null);
			// No row matched, so insert one carrying both flags and the contactid.
			if (result == 0) {
				initialValues.put(Contact.KEY_CONTACTID, getId());
				mDb.insert(Contact.TABLE_CONTACT, null, initialValues);
			}
		} catch (Exception e) {
			android.util.Log.e(Contact.TAG, e.getMessage());
		}
		// This runs after the try, so ContactId is told about the id even when the write failed.
		ContactId.usingContactId(ctx, mDb, getId());
	}
	
	public final static Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel source) { return new Contact(source);
	}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {

    	// Booleans are written as a byte 1 or 0 and the enum as its ordinal byte; name and number
    	// may be null.
    	dest.writeLong(mId);
    	dest.writeString(mName);
    	dest.writeString(mNumber);
    	dest.writeString(mGotCallMediaUrlNameOnly);
    	dest.writeByte((byte)(mIsCCEnabled ? 1 : 0));
    	dest.writeByte((byte)mSendToServer.ordinal());
	}
}
