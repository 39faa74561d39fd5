/*
 * Stores and reads discovered network devices, wifi networks and file transfer records in one
 * local SQLite database with three tables. A caller builds the wrapper, calls open before any
 * query because the database handle is only assigned there, and calls close when done. The insert,
 * update, availability and delete methods check that the handle is open and return -1, 0 or false
 * if it is not; the getters and cursor methods use the handle without that check. Each string
 * argument of the data methods has its single quotes removed first, so stored values and later
 * lookups built from the same input match. The getters and isDeviceAvailable read columns by
 * position, so they depend on the order of the create statements.
 */
package com.syranex.wispy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syranex.wispy.data.Device;
import com.syranex.wispy.data.Wifi;

import java.util.ArrayList;

public class Database
{
	private static final String TAG = "Database";
	
	private static final String DATABASE_NAME  = "wispy.db";
	private static final String DATABASE_TABLE_DEVICES = "table_devices";
	private static final String DATABASE_TABLE_FILES = "table_files";
	private static final String DATABASE_TABLE_WIFI = "table_wifi";
	/**
	 * Raising this above the version already stored on a device makes the helper run onUpgrade on
	 * the next open; a fresh install runs onCreate instead.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Column names, public so callers that read the returned cursors can refer to them.
	 */
	public static final String KEY_DEVICE_MAC_ADDRESS = "_mac_address";
	public static final String KEY_DEVICE_NAME = "_device_name";
	public static final String KEY_DEVICE_IP_ADDRESS = "_ip_address";
	public static final String KEY_DEVICE_MANUFACTURER = "_device_manufacturer";
	public static final String KEY_DEVICE_NETWORK = "_network";
	public static final String KEY_DEVICE_GATEWAY = "_gateway";
	public static final String KEY_DEVICE_FIRST_DISCOVERY = "_first_discovery";
	public static final String KEY_DEVICE_LATEST_DISCOVERY = "_latest_discovery";
	
	public static final String KEY_WIFI_BSSID = "_wifi_bssid";
	public static final String KEY_WIFI_NAME = "_wifi_name";
	public static final String KEY_WIFI_IP = "_wifi_ip";
	public static final String KEY_WIFI_SPEED = "_wifi_speed";
	public static final String KEY_WIFI_MAC = "_wifi_mac";
	public static final String KEY_WIFI_EXTERNAL_IP = "_wifi_external_ip";
	public static final String KEY_WIFI_ISP_NAME = "_wifi_isp_name";
	public static final String KEY_WIFI_ISP_LOCATION = "_wifi_isp_location";
	public static final String KEY_WIFI_ISP_LATITUDE = "_wifi_isp_latitude";
	public static final String KEY_WIFI_ISP_LONGITUDE = "_wifi_isp_longitude";
	
	public static final String KEY_FILE_RECEIVER = "_file_receiver";
	public static final String KEY_FILE_PATH = "_file_path";
	public static final String KEY_FILE_SIZE = "_file_size";
	public static final String KEY_FILE_DATE = "_file_date";
	
	/**
	 * Positions follow the column order in DATABASE_CREATE_DEVICES, because a query with a null
	 * column list returns every column in table order; reordering either side breaks every
	 * positional read.
	 */
	public static final int COLUMN_DEVICE_MAC_ADDRESS = 0;
	public static final int COLUMN_DEVICE_NAME = 1;
	public static final int COLUMN_DEVICE_IP_ADDRESS = 2;
	public static final int COLUMN_DEVICE_MANUFACTURER = 3;
	public static final int COLUMN_DEVICE_NETWORK = 4;
	public static final int COLUMN_DEVICE_GATEWAY = 5;
	public static final int COLUMN_DEVICE_FIRST_DISCOVERY = 6;
	public static final int COLUMN_DEVICE_LATEST_DISCOVERY = 7;
	
	/**
	 * Example: COLUMN_WIFI_ISP_LATITUDE is 8 because _wifi_isp_latitude is the ninth column
	 * declared in DATABASE_CREATE_WIFIS.
	 */
	public static final int COLUMN_WIFI_BSSID = 0;
	public static final int COLUMN_WIFI_NAME = 1;
	public static final int COLUMN_WIFI_IP = 2;
	public static final int COLUMN_WIFI_SPEED = 3;
	public static final int COLUMN_WIFI_MAC = 4;
	public static final int COLUMN_WIFI_EXTERNAL_IP = 5;
	public static final int COLUMN_WIFI_ISP_NAME = 6;
	public static final int COLUMN_WIFI_ISP_LOCATION = 7;
	public static final int COLUMN_WIFI_ISP_LATITUDE = 8;
	public static final int COLUMN_WIFI_ISP_LONGITUDE = 9;
	
	/**
	 * Positions follow DATABASE_CREATE_FILES in the same way as the device and wifi positions.
	 */
	public static final int COLUMN_FILE_RECEIVER = 0;
	public static final int COLUMN_FILE_PATH = 1;
	public static final int COLUMN_FILE_SIZE = 2;
	public static final int COLUMN_FILE_DATE = 3;
	
	private final Context context;
	
	private DbOpenHelper dbHelper;
	/**
	 * Null until open runs; close, the getters and the cursor methods dereference it without
	 * checking.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Holds the schema and lets SQLiteOpenHelper choose between creating and upgrading, based on
	 * DATABASE_VERSION.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper
	{
		/**
		 * Every device column is not null, so an insert must supply all eight values; this is why
		 * the migration below fills placeholders.
		 */
		private static final String DATABASE_CREATE_DEVICES = "create table " +
		      DATABASE_TABLE_DEVICES + " (" + KEY_DEVICE_MAC_ADDRESS + " text not null, "
		      + KEY_DEVICE_NAME + " text not null, " + KEY_DEVICE_IP_ADDRESS + " text not null, " +
		      		KEY_DEVICE_MANUFACTURER + " text not null, " + KEY_DEVICE_NETWORK + " text not null, " +
		      		KEY_DEVICE_GATEWAY + " text not null, " + KEY_DEVICE_FIRST_DISCOVERY + " text not null, " +
		      		KEY_DEVICE_LATEST_DISCOVERY + " text not null);";
		
		/**
		 * Only the first five wifi columns are required, so the ISP fields can stay empty until
		 * updateWifiIspInfo fills them; latitude and longitude are stored as double, not text.
		 */
		private static final String DATABASE_CREATE_WIFIS = "create table " +
				DATABASE_TABLE_WIFI + " (" + KEY_WIFI_BSSID + " text not null, " +
				KEY_WIFI_NAME + " text not null, " + KEY_WIFI_IP + " text not null, " +
				KEY_WIFI_SPEED + " text not null, " + KEY_WIFI_MAC + " text not null, " +
				KEY_WIFI_EXTERNAL_IP + " text, " + KEY_WIFI_ISP_NAME + " text, " + 
				KEY_WIFI_ISP_LOCATION + " text, " + KEY_WIFI_ISP_LATITUDE + " double, " + 
				KEY_WIFI_ISP_LONGITUDE + " double);";
		
		/**
		 * Size and date are kept as text, so any sorting or arithmetic on them happens outside
		 * SQL.
		 */
		private static final String DATABASE_CREATE_FILES = "create table " +
				DATABASE_TABLE_FILES + " (" + KEY_FILE_RECEIVER + " text not null, " +
				KEY_FILE_PATH + " text not null, " + KEY_FILE_SIZE + " text not null, " +
				KEY_FILE_DATE + " text not null);";
		
		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			// No table declares a primary key or unique constraint, so duplicates are possible in
			// all three tables.
			_db.execSQL(DATABASE_CREATE_DEVICES);
			_db.execSQL(DATABASE_CREATE_WIFIS);
			_db.execSQL(DATABASE_CREATE_FILES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
		{
			Log.i(TAG, "upgrading database from " + _oldVersion + " to " + _newVersion);
			
			// Carry the device names of the old devices_names table over into the new devices table
			Cursor tempCursor = _db.query("devices_names", null, null, null, null, null, null);
			// Rows are buffered in memory so the cursor can be closed and the old table cleared
			// before the new tables are created.
			ArrayList<ContentValues> values = new ArrayList<ContentValues>();
			if (tempCursor.moveToFirst())
	        {
	            do
	            {
	            	// Columns are looked up by name rather than by the COLUMN positions; only the
	            	// mac address and name are read from the old table.
	            	String mac = tempCursor.getString(tempCursor.getColumnIndex(KEY_DEVICE_MAC_ADDRESS));
	            	String name = tempCursor.getString(tempCursor.getColumnIndex(KEY_DEVICE_NAME));
	            	
	            	ContentValues newValues = new ContentValues();
	    			newValues.put(KEY_DEVICE_MAC_ADDRESS, mac);
	    			newValues.put(KEY_DEVICE_NAME, name);
	    			// The remaining device columns are not null, so fixed placeholders fill the
	    			// values that are not read from the old table.
	    			newValues.put(KEY_DEVICE_IP_ADDRESS, "0.0.0.0");
	    			newValues.put(KEY_DEVICE_MANUFACTURER, "n/a");
	    			newValues.put(KEY_DEVICE_NETWORK, "unknown");
	    			newValues.put(KEY_DEVICE_GATEWAY, "0.0.0.0");
	    			newValues.put(KEY_DEVICE_FIRST_DISCOVERY, "unknown");
	    			newValues.put(KEY_DEVICE_LATEST_DISCOVERY, "unknown");
	    			values.add(newValues);
	            }
	            while (tempCursor.moveToNext());
	        }
			tempCursor.close();
			
			// Removes the old table's rows but not the table itself; onCreate then builds the
			// three tables, which must exist before the buffered rows are inserted.
			_db.delete("devices_names", null, null);
			onCreate(_db);
			
			// Each insert result is ignored, so the loop keeps going whatever an individual insert
			// returns.
			for (ContentValues v : values){
				_db.insert(DATABASE_TABLE_DEVICES, null, v);
			}
		}
	}
	
	/**
	 * Only builds the helper; SQLiteOpenHelper opens or creates the file later, when open asks for
	 * a database.
	 */
	public Database(Context _context)
	{
		context = _context;
		dbHelper = new DbOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void close()
	{
		// Needs a prior open, since db is only assigned there.
		db.close();
	}
	
	/**
	 * Tries for a writable handle and, if that throws, logs the error and falls back to a readable
	 * one.
	 */
	public void open() throws SQLiteException
	{
		try
		{
			Log.i(TAG, "gettingWritebleDatabase");
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex)
		{
			Log.i(TAG, "exception: " + ex);
			Log.i(TAG, "gettingReadableDatabase");
			// If this call throws as well, its SQLiteException propagates to the caller and db
			// keeps its previous value.
			db = dbHelper.getReadableDatabase();
		}
	}
	
	public boolean isOpen()
	{
		// Covers calls made before open, when db is still null.
		if(db == null) return false;
		return db.isOpen();
	}
	
	/**
	 * Returns true when a device with this mac address is stored on the given network, and false
	 * when none is or the handle is closed.
	 */
	public boolean isDeviceAvailable(String _mac_address, String _network){
		if(db != null && db.isOpen()){
			_mac_address = _mac_address.replace("'", "");
			_network = _network.replace("'", "");
			// Loads every device on the network and compares mac addresses in Java with equals, so
			// the match is exact and case-sensitive; the loop returns on the first hit and closes
			// the cursor on both paths.
			Cursor c = db.query(DATABASE_TABLE_DEVICES, null, KEY_DEVICE_NETWORK + "='" + _network + "'", null, null, null, null);
			if(c.moveToFirst())
			{
				do
				{
					if(c.getString(Database.COLUMN_DEVICE_MAC_ADDRESS).equals(_mac_address))
					{
						c.close();
						return true;
					}
				}
				while(c.moveToNext());
			}
			c.close();
		}
		return false;
	}

	/**
	 * Returns the new row id, or -1 if the handle is closed or the insert fails; nothing stops a
	 * second row with the same mac and network, which is what isDeviceAvailable can check first.
	 */
	public long insertDevice(String _mac_address, String _device_name, String _ip_address, String _device_manufacturer, String _network, String _gateway, String _first_discovery, String _latest_discovery)
	{
		if(db != null && db.isOpen())
		{
			// Example: a name such as Kitchen's TV is stored as Kitchens TV.
			_mac_address = _mac_address.replace("'", "");
			_device_name = _device_name.replace("'", "");
			_ip_address = _ip_address.replace("'", "");
			_device_manufacturer = _device_manufacturer.replace("'", "");
			_network = _network.replace("'", "");
			_gateway = _gateway.replace("'", "");
			_first_discovery = _first_discovery.replace("'", "");
			_latest_discovery = _latest_discovery.replace("'", "");
			ContentValues newValues = new ContentValues();
			newValues.put(KEY_DEVICE_MAC_ADDRESS, _mac_address);
			newValues.put(KEY_DEVICE_NAME, _device_name);
			newValues.put(KEY_DEVICE_IP_ADDRESS, _ip_address);
			newValues.put(KEY_DEVICE_MANUFACTURER, _device_manufacturer);
			newValues.put(KEY_DEVICE_NETWORK, _network);
			newValues.put(KEY_DEVICE_GATEWAY, _gateway);
			newValues.put(KEY_DEVICE_FIRST_DISCOVERY, _first_discovery);
			newValues.put(KEY_DEVICE_LATEST_DISCOVERY, _latest_discovery);
			return db.insert(DATABASE_TABLE_DEVICES, null, newValues);
		}
		return -1;
	}

	/**
	 * Rows are matched on mac address and network together, and both stay unchanged; gateway and
	 * first discovery keep their inserted values. Returns the number of rows changed, which can
	 * exceed one when duplicates exist, or 0 when nothing matched or the handle is closed.
	 */
	public int updateDevice(String _mac_address, String _device_name, String _ip_address, String _device_manufacturer, String _network, String _latest_discovery)
	{
		if(db != null && db.isOpen())
		{
			_mac_address = _mac_address.replace("'", "");
			_device_name = _device_name.replace("'", "");
			_ip_address = _ip_address.replace("'", "");
			_device_manufacturer = _device_manufacturer.replace("'", "");
			_network = _network.replace("'", "");
			_latest_discovery = _latest_discovery.replace("'", "");
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_DEVICE_NAME, _device_name);
			updateValues.put(KEY_DEVICE_IP_ADDRESS, _ip_address);
			updateValues.put(KEY_DEVICE_MANUFACTURER, _device_manufacturer);
			updateValues.put(KEY_DEVICE_LATEST_DISCOVERY, _latest_discovery);
			return db.update(DATABASE_TABLE_DEVICES, updateValues, KEY_DEVICE_MAC_ADDRESS + "='" + _mac_address + "' AND " + KEY_DEVICE_NETWORK + "='" + _network + "'", null);
		}
		return 0;
	}

	/**
	 * Returns the number of rows deleted; every duplicate of the mac and network pair is removed,
	 * and 0 means none matched or the handle is closed.
	 */
	public int deleteDevice(String _mac_address, String _network)
	{
		if(db != null && db.isOpen())
		{
			_mac_address = _mac_address.replace("'", "");
			_network = _network.replace("'", "");
			return db.delete(DATABASE_TABLE_DEVICES, KEY_DEVICE_MAC_ADDRESS + "='" + _mac_address + "' AND " + KEY_DEVICE_NETWORK + "='" + _network + "'", null);
		}
		return 0;
	}

	/**
	 * Builds a Device from the first row matching mac and network. It has no open check, and it
	 * throws SQLException when no row matches.
	 */
	public Device getDeviceForMacAddress(String _mac_address, String _network) throws SQLException
	{
		_mac_address = _mac_address.replace("'", "");
		_network = _network.replace("'", "");
		// The eighth argument is the row limit, left null, so every matching row is fetched and
		// only the first is read.
		Cursor result = db.query(DATABASE_TABLE_DEVICES, null, KEY_DEVICE_MAC_ADDRESS + "='" + _mac_address + "' AND " + KEY_DEVICE_NETWORK + "='" + _network + "'", null, null, null, null, null);
		// The cursor is closed before throwing so the failure path does not leave it open.
		if ((result.getCount() == 0) || !result.moveToFirst())
		{
			result.close();
			throw new SQLException("No device found for mac address: " + _mac_address);
		}
		
		// Every value is read before the cursor closes, because values cannot be read from a
		// closed cursor.
		String ip_address = result.getString(Database.COLUMN_DEVICE_IP_ADDRESS);
		String device_name = result.getString(Database.COLUMN_DEVICE_NAME);
		String mac_address = result.getString(Database.COLUMN_DEVICE_MAC_ADDRESS);
		String device_manufacturer = result.getString(Database.COLUMN_DEVICE_MANUFACTURER);
		String network = result.getString(Database.COLUMN_DEVICE_NETWORK);
		String gateway = result.getString(Database.COLUMN_DEVICE_GATEWAY);
		String first_discovery = result.getString(Database.COLUMN_DEVICE_FIRST_DISCOVERY);
		String latest_discovery = result.getString(Database.COLUMN_DEVICE_LATEST_DISCOVERY);
		result.close();
		
		return new Device(0, ip_address, device_name, mac_address, device_manufacturer, network, gateway, first_discovery, latest_discovery);
	}

	/**
	 * Returns an open cursor over one network's devices; the caller must close it, and the handle
	 * must already be open.
	 */
	public Cursor getAllDevicesCursor(String _network)
	{
		_network = _network.replace("'", "");
		return db.query(DATABASE_TABLE_DEVICES, null, KEY_DEVICE_NETWORK + "='" + _network + "'", null, null, null, null);
	}
	
	/**
	 * Returns the new row id or -1; only the strings are stripped, and the two doubles are stored
	 * as given.
	 */
	public long insertWifi(String _bssid, String _name, String _ip, String _speed, String _mac, String _external_ip, String _isp_name, String _isp_location, double _isp_latitude, double _isp_longitude)
	{
		if(db != null && db.isOpen())
		{
			_bssid = _bssid.replace("'", "");
			_name = _name.replace("'", "");
			_ip = _ip.replace("'", "");
			_speed = _speed.replace("'", "");
			_mac = _mac.replace("'", "");
			_external_ip = _external_ip.replace("'", "");
			_isp_name = _isp_name.replace("'", "");
			_isp_location = _isp_location.replace("'", "");
			
			ContentValues newValues = new ContentValues();
			newValues.put(KEY_WIFI_BSSID, _bssid);
			newValues.put(KEY_WIFI_NAME, _name);
			newValues.put(KEY_WIFI_IP, _ip);
			newValues.put(KEY_WIFI_SPEED, _speed);
			newValues.put(KEY_WIFI_MAC, _mac);
			newValues.put(KEY_WIFI_EXTERNAL_IP, _external_ip);
			newValues.put(KEY_WIFI_ISP_NAME, _isp_name);
			newValues.put(KEY_WIFI_ISP_LOCATION, _isp_location);
			newValues.put(KEY_WIFI_ISP_LATITUDE, _isp_latitude);
			newValues.put(KEY_WIFI_ISP_LONGITUDE, _isp_longitude);
			return db.insert(DATABASE_TABLE_WIFI, null, newValues);
		}
		return -1;
	}
	
	/**
	 * True if at least one row has this bssid, so it can guard insertWifi against duplicates.
	 */
	public boolean isWifiAvailable(String _bssid)
	{
		if(db != null && db.isOpen())
		{
			_bssid = _bssid.replace("'", "");
			Cursor c = db.query(DATABASE_TABLE_WIFI, null, KEY_WIFI_BSSID + "='" + _bssid + "'", null, null, null, null);
			boolean found = c.moveToFirst();
			c.close();
			return found;
		}
		return false;
	}
	
	/**
	 * Returns true only if at least one row changed, so an unknown bssid and a closed handle both
	 * give false.
	 */
	public boolean updateWifiName(String _bssid, String _name)
	{
		if(db != null && db.isOpen())
		{
			boolean worked = false;
			_bssid = _bssid.replace("'", "");
			_name = _name.replace("'", "");
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_WIFI_NAME, _name);
			worked = db.update(DATABASE_TABLE_WIFI, updateValues, KEY_WIFI_BSSID + "='" + _bssid + "'", null) > 0;
			return worked;
		}
		return false;
	}
	
	/**
	 * Fills the nullable ISP columns of an existing row; like updateWifiName, it returns false
	 * when no row has the bssid.
	 */
	public boolean updateWifiIspInfo(String _bssid, String _external_ip, String _isp_name, String _isp_location, double _isp_latitude, double _isp_longitude)
	{
		if(db != null && db.isOpen())
		{
			boolean worked = false;
			_bssid = _bssid.replace("'", "");
			_external_ip = _external_ip.replace("'", "");
			_isp_name = _isp_name.replace("'", "");
			_isp_location = _isp_location.replace("'", "");
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_WIFI_EXTERNAL_IP, _external_ip);
			updateValues.put(KEY_WIFI_ISP_NAME, _isp_name);
			updateValues.put(KEY_WIFI_ISP_LOCATION, _isp_location);
			updateValues.put(KEY_WIFI_ISP_LATITUDE, _isp_latitude);
			updateValues.put(KEY_WIFI_ISP_LONGITUDE, _isp_longitude);
			worked = db.update(DATABASE_TABLE_WIFI, updateValues, KEY_WIFI_BSSID + "='" + _bssid + "'", null) > 0;
			return worked;
		}
		return false;
	}
	
	/**
	 * Returns the first row with this bssid as a Wifi, or throws SQLException when there is none;
	 * it needs an open handle.
	 */
	public Wifi getWifi(String _bssid) throws SQLException{
		_bssid = _bssid.replace("'", "");
		Cursor result = db.query(DATABASE_TABLE_WIFI, null, KEY_WIFI_BSSID + "='" + _bssid +"'", null, null, null, null);
		if((result != null) && result.moveToFirst())
		{
			_bssid = result.getString(Database.COLUMN_WIFI_BSSID);
			String name = result.getString(Database.COLUMN_WIFI_NAME);
			String ip = result.getString(Database.COLUMN_WIFI_IP);
			String speed = result.getString(Database.COLUMN_WIFI_SPEED);
			String mac = result.getString(Database.COLUMN_WIFI_MAC);
			String external_ip = result.getString(Database.COLUMN_WIFI_EXTERNAL_IP);
			String isp_name = result.getString(Database.COLUMN_WIFI_ISP_NAME);
			String isp_location = result.getString(Database.COLUMN_WIFI_ISP_LOCATION);
			// The ISP columns may be null when updateWifiIspInfo has not run, so the returned
			// strings can be null.
			double latitude = result.getDouble(Database.COLUMN_WIFI_ISP_LATITUDE);
			double longitude = result.getDouble(Database.COLUMN_WIFI_ISP_LONGITUDE);
			result.close();
			// The Wifi constructor takes name first and the bssid sixth, which is not the column
			// order, so argument positions must be kept in step by hand.
			return new Wifi(name, ip, speed, mac, external_ip, _bssid, isp_name, isp_location, latitude, longitude);
		}
		if(result != null) result.close();
		// The message shows the bssid after its quotes were removed, not the raw argument.
		throw new SQLException("No wifi found for bssid: " + _bssid);
	}

	/**
	 * Returns every stored wifi row in an open cursor that the caller must close.
	 */
	public Cursor getAllWifisCursor()
	{
		return db.query(DATABASE_TABLE_WIFI, null, null, null, null, null, null);
	}
	
	/**
	 * Returns the new row id, or -1 if the handle is closed or the insert fails.
	 */
	public long insertFile(String _file_receiver, String _file_path, String _file_size, String _file_date)
	{
		if(db != null && db.isOpen())
		{
			_file_receiver = _file_receiver.replace("'", "");
			_file_path = _file_path.replace("'", "");
			_file_size = _file_size.replace("'", "");
			_file_date = _file_date.replace("'", "");
			ContentValues newValues = new ContentValues();
			newValues.put(KEY_FILE_RECEIVER, _file_receiver);
			newValues.put(KEY_FILE_PATH, _file_path);
			newValues.put(KEY_FILE_SIZE, _file_size);
			newValues.put(KEY_FILE_DATE, _file_date);
			return db.insert(DATABASE_TABLE_FILES, null, newValues);
		}
		return -1;
	}

	/**
	 * Returns an open cursor over the files recorded for one receiver; the caller closes it, and
	 * the receiver is stripped of quotes just as insertFile stored it.
	 */
	public Cursor getFilesCursor(String _file_receiver)
	{
		_file_receiver = _file_receiver.replace("'", "");
		return db.query(DATABASE_TABLE_FILES, null, KEY_FILE_RECEIVER + "='" + _file_receiver + "'", null, null, null, null);
	}
}
