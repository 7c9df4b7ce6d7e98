/*
 * Stores device snapshots as rows of one SQLite table and reads them back into DeviceData objects.
 * Instance methods work on the handle opened by connect, so connect must run before them and
 * disconnect after. Each static helper builds its own instance, connects, runs the matching
 * instance method and disconnects in a finally block, all while holding the lock on the table-name
 * constant. The column list drives the insert text, the bound values and the cursor reads, so all
 * three must keep the same order.
 */
package com.belmevex.application.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belmevex.device.DeviceData;
import com.belmevex.device.DeviceLocation;
import com.belmevex.device.networking.GsmSettings;
import com.belmevex.device.networking.WifiSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SqliteDb implements IDb {
	
	/**
	 * Also the monitor the static helpers lock on; as one shared String object it serializes their
	 * open, query and close cycles.
	 */
	private static final String DataTableName = "DEVICEDATA";
	/**
	 * Column order here is positional: readDeviceData reads cursor columns by index and bindParams
	 * fills values by index, so adding or moving a column means changing both.
	 */
	private static final String DataTableFields = "ID, TIMESTAMP, DEVICETYPE, "
			+ "PHONE_NUMBER, OS_VERSION, TIMEZONE, ISJAIBROKEN, "
			+ "ISENCRYPTED, WIFI_SSID, WIFI_IPV4, WIFI_IPV6, WIFI_MAC, "
			+ "WIFI_SECURITY, GSM_PROVIDER, GSM_IPV4, GSM_IPV6, GSM_MAC, GSM_ROAMING, "
			+ "GSM_SIM_SERIAL, GSM_SIGNAL_STRENGTH, "
			+ "LOCATION_SERVICE_ENABLED, LATITUDE, LONGITUDE, "
			+ "ORGANIZATIONPRESENCE, CLIENT_VERSION, DEVICE_RAM";
	
	private Context context;
    private DbHelper dbhelper;
	private SQLiteDatabase db;
		
	public SqliteDb(Context context)
	{
		this.context = context;
	}
	
	public void connect() throws SQLException
	{
	    dbhelper = new DbHelper(this.context);
	    // Getting the writable database may throw SQLException; db stays null in that case and the
	    // instance methods cannot be used.
	    db = dbhelper.getWritableDatabase();
	}
	
	public void disconnect()
	{
		// Closes only the database handle; the helper object is dropped along with this instance.
		db.close();
	}
	
	public static int getDataRecordsCount(Context context)
	{
		synchronized (DataTableName) {
			SqliteDb db = new SqliteDb(context);
			db.connect();
			
			try {
				return db.getDataRecordsCount();
			} finally {
				db.disconnect();
			}
		}
	}
	
	@Override
	public int getDataRecordsCount()
	{
		Cursor c = db.rawQuery(String.format("SELECT COUNT(%s) FROM %s", "ID", DataTableName), null);
		int result = 0;
		if (c != null) {
			// On an empty table COUNT still returns one row with 0.
			c.moveToFirst();
			result = c.getInt(0);
			c.close();
		}
		
		return result;
	}
	
	public static ArrayList<DeviceData> loadDataRecords(Context context)
	{
		synchronized (DataTableName) {
			SqliteDb db = new SqliteDb(context);
			db.connect();
			
			try {
				return db.loadDataRecords();
			} finally {
				db.disconnect();
			}
		}
	}
	
	// retrieve data from database 
	@Override
	public ArrayList<DeviceData> loadDataRecords()
	{
		ArrayList<DeviceData> records = new ArrayList<DeviceData>();
		String s = String.format("SELECT %s FROM %s ",
				DataTableFields, DataTableName);
		
		// An empty table gives a cursor with no rows, so an empty list is returned rather than
		// null.
		Cursor c = db.rawQuery(s, null);
		if (c != null) {
			while(c.moveToNext())
				 records.add(readDeviceData(c));
			c.close();
		}
		
		return records;
	}

	/**
	 * Reads the cursor's current row by advancing one index per column, so the reads must follow
	 * the DataTableFields order exactly. Boolean flags are stored as integers and any non-zero
	 * value reads as true.
	 */
	private DeviceData readDeviceData(Cursor c) {
		int columnIndex = 0;
		DeviceData data = new DeviceData();
		data.RecordId = c.getString(columnIndex++);
		data.setTimestamp(c.getString(columnIndex++));
		data.DeviceType = c.getString(columnIndex++);
		data.PhoneNumber = c.getString(columnIndex++);
		data.OsVersion = c.getString(columnIndex++);
		data.TimeZone = c.getString(columnIndex++);
		data.IsJailbroken = c.getInt(columnIndex++) != 0;
		data.IsEncryptedStorage = c.getInt(columnIndex++) != 0;
		data.WifiSettings = new WifiSettings();
		data.WifiSettings.SSID = c.getString(columnIndex++);
		data.WifiSettings.IpAddress = c.getString(columnIndex++);
		data.WifiSettings.IpAddressV6 = c.getString(columnIndex++);
		data.WifiSettings.MacAddress = c.getString(columnIndex++);
		data.WifiSettings.SecurityType = c.getInt(columnIndex++);
		data.GsmSettings = new GsmSettings();
		data.GsmSettings.Provider = c.getString(columnIndex++);
		data.GsmSettings.IpAddress = c.getString(columnIndex++);
		data.GsmSettings.IpAddressV6 = c.getString(columnIndex++);
		data.GsmSettings.MacAddress = c.getString(columnIndex++);
		data.GsmSettings.GsmIsRoaming = c.getInt(columnIndex++) != 0;
		data.GsmSettings.SimSerialNumber = c.getString(columnIndex++);
		data.GsmSettings.SignalStrength = c.getInt(columnIndex++);
		data.Location = new DeviceLocation();
		data.Location.ServiceEnabled = c.getInt(columnIndex++);
		data.Location.Latitude = c.getDouble(columnIndex++);
		data.Location.Longitude = c.getDouble(columnIndex++);
		data.OrganizationPresence = c.getInt(columnIndex++);
		data.ClientSwVersion = c.getString(columnIndex++);
		data.DeviceRam = c.getLong(columnIndex++);
		return data;
	}

	@Override
	public DeviceData loadRecordByID(String recordId)
	{
		// The ID is passed as a bound argument, not pasted into the SQL text.
		String s = String.format("SELECT %s FROM %s WHERE ID = ?",
				DataTableFields, DataTableName);
		
		Cursor c = db.rawQuery(s, new String[]{recordId});
		DeviceData result = null;
		if (c != null) {
			// Returns null when no row has that ID; only the first matching row is read.
			if (c.moveToNext())
				result = readDeviceData(c);
			c.close();
		}
		
		return result;
	}

	public String getSaveScript() {
		// With the 26 listed columns, the placeholder list becomes "?" followed by 25 copies of
		// ",?", which is 51 characters, matching the buffer's initial capacity of 26 * 2 - 1.
		int fieldsCount = DataTableFields.split(",").length;
		StringBuffer parameters = new StringBuffer(fieldsCount * 2 - 1);
		parameters.append("?");
		for (int i = 0; i < fieldsCount - 1; i++)
		{
			parameters.append(",?");
		}
		
		return String.format("INSERT INTO %s (%s) VALUES (%s)", DataTableName,  DataTableFields, parameters.toString());
	}
	
	/**
	 * Returns values in the same positions as DataTableFields, so index 0 binds to ID and index 25
	 * to DEVICE_RAM. WifiSettings, GsmSettings and Location must be non-null or this throws.
	 * Booleans become 1 or 0 to match the integer reads in readDeviceData.
	 */
	public Object[] bindParams(DeviceData data) {
		
		int fieldsCount = DataTableFields.split(",").length;
		
		Object[] params = new Object[fieldsCount];
		params[0] = data.RecordId;
		params[1] = data.getTimestamp();
		params[2] = data.DeviceType;
		params[3] = data.PhoneNumber;
		params[4] = data.OsVersion;
		params[5] = data.TimeZone;
		params[6] = data.IsJailbroken ? 1 : 0;
		params[7] = data.IsEncryptedStorage ? 1 : 0;
		params[8] = data.WifiSettings.SSID;
		params[9] = data.WifiSettings.IpAddress;
		params[10] = data.WifiSettings.IpAddressV6;
		params[11] = data.WifiSettings.MacAddress;
		params[12] = data.WifiSettings.SecurityType;
		params[13] = data.GsmSettings.Provider;
		params[14] = data.GsmSettings.IpAddress;
		params[15] = data.GsmSettings.IpAddressV6;
		params[16] = data.GsmSettings.MacAddress;
		params[17] = data.GsmSettings.GsmIsRoaming ? 1 : 0;
		params[18] = data.GsmSettings.SimSerialNumber;
		params[19] = data.GsmSettings.SignalStrength;
		params[20] = data.Location.ServiceEnabled;
		params[21] = data.Location.Latitude;
		params[22] = data.Location.Longitude;
		params[23] = data.OrganizationPresence;
		params[24] = data.ClientSwVersion;
		params[25] = data.DeviceRam;
		return params;
	}

	public static void saveData(Context context, DeviceData data)
	{
		synchronized (DataTableName) {
			SqliteDb db = new SqliteDb(context);
			db.connect();
			
			try {
				db.saveData(data);
			} finally {
				db.disconnect();
			}
		}
	}

	// saves data to database 
	@Override
	public void saveData(DeviceData data)
	{
		String sql = getSaveScript();
		// Overwrites any RecordId and timestamp the caller set, and these new values stay on the
		// caller's object after the insert.
		data.RecordId = UUID.randomUUID().toString();
		data.setTimestamp(new Date());
		Object[] params = bindParams(data);
		
		db.execSQL(sql, params);
	}
	
	@Override
	public void deleteAllRecords()
	{
		// Removes every row but leaves the table in place.
		String sql = String.format("DELETE FROM %s", DataTableName);
		db.execSQL(sql);
	}
	
	public static void deleteAllRecords(Context context)
	{
		synchronized (DataTableName) {
			SqliteDb db = new SqliteDb(context);
			db.connect();
			
			try {
				db.deleteAllRecords();
			} finally {
				db.disconnect();
			}
		}
	}
	
	public static void deleteFirstRecord(Context context)
	{
		synchronized (DataTableName) {
			SqliteDb db = new SqliteDb(context);
			db.connect();
			
			try {
				db.deleteFirstRecord();
			} finally {
				db.disconnect();
			}
		}
	}
	
	@Override
	public void deleteFirstRecord()
	{
		// Without ORDER BY, the row returned is whichever one SQLite yields first. On an empty
		// table nothing is deleted.
		String s = String.format("SELECT ID FROM %s LIMIT 1", DataTableName);
		Cursor c = db.rawQuery(s, null);
		String recordId = null;
		if (c != null) {
			if (c.moveToNext())
				recordId = c.getString(0);
			c.close();
		}
		
		// The lookup and the delete are two statements, so the static wrapper's lock is what keeps
		// other helpers from running between them.
		if (null != recordId) {
			deleteRecord(recordId);
		}
	}

	@Override
	public void deleteRecord(String recordId) {
		String s = String.format("DELETE FROM %s WHERE ID = ?", DataTableName);
		db.execSQL(s, new String[]{recordId});
	}
	
	public static DeviceData loadLastRecord(Context context)
	{
		synchronized (DataTableName) {
			SqliteDb db = new SqliteDb(context);
			db.connect();
			
			try {
				return db.loadLastRecord();
			} finally {
				db.disconnect();
			}
		}
	}
	
	@Override
	public DeviceData loadLastRecord()
	{
		// Selects every column but uses only the ID. The loop walks to the cursor's final row,
		// then loadRecordByID fetches that row again by ID. With no ORDER BY, "last" means the
		// last row in the order SQLite returns them. An empty table returns null.
		String s = String.format("SELECT %s FROM %s ",
				DataTableFields, DataTableName);
		
		Cursor c = db.rawQuery(s, null);
		DeviceData result = null;
		String recordId = null;
		if (c != null) {
			while (c.moveToNext()) {
				recordId = c.getString(0);
			}
			c.close();
		}
		
		if (null != recordId)
			result = loadRecordByID(recordId);
		
		return result;
	}
	
	@Override
	public void deleteRecords(ArrayList<DeviceData> records) {
	}

	@Override
	public ArrayList<DeviceData> loadDataRecords(int limit) {
		return null;
	}

}
