package com.belmevex.application.db;

import android.content.Context;

import com.belmevex.device.DeviceData;

import java.util.ArrayList;

/**
 * Main class for data saving
 */
public class Db
{
    /**
     * Shared storage for every static call. It is created lazily as a FileSystemDb unless setDb
     * supplied one first.
     */
    private static IDb db;

    public static IDb getDb() {
        return db;
    }

    /**
     * Replaces the storage for all later calls. Setting null makes the next call build a new
     * FileSystemDb.
     */
    public static void setDb(IDb value) {
        db = value;
    }

    /**
     * Deletes all saved records from db
     * @param context
     */
    public static void deleteAllRecords(Context context){
        init(context);
        db.deleteAllRecords();
    }

    /**
     * Loads the last saved record from db
     * @param context
     * @return device data
     */
    public static DeviceData loadLastRecord(Context context){
        init(context);
        return db.loadLastRecord();
    }

    /**
     * Saves data object
     * @param context
     * @param deviceData data to save
     */
    public static void saveData(Context context, DeviceData deviceData) {
        init(context);
        db.saveData(deviceData);
    }

    /**
     * Gets number of saved records
     * @param context
     * @return number of saved records
     */
    public static int getDataRecordsCount(Context context) {
        init(context);
        return db.getDataRecordsCount();
    }

    /**
     * Deletes the first record from db
     * @param context
     */
    public static void deleteFirstRecord(Context context) {
        init(context);
        db.deleteFirstRecord();
    }

    /**
     * Loads all data records
     * @param context
     * @return list of device data records
     */
    public static ArrayList<DeviceData> loadDataRecords(Context context) {
        init(context);
        return db.loadDataRecords();
    }

    /**
     * maxCount passes through unchanged. With FileSystemDb the result is null, not empty, when no
     * records exist.
     */
    public static ArrayList<DeviceData> loadDataRecords(Context context, int maxCount) {
        init(context);
        return db.loadDataRecords(maxCount);
    }

    public static void deleteRecords(Context context, ArrayList<DeviceData> records) {
        init(context);
        db.deleteRecords(records);
    }

    /**
     * The context is used only when no storage exists yet. Later calls ignore it.
     */
    private static void init(Context context){
        if(Db.getDb() == null) {
            Db.setDb(new FileSystemDb(context));
        }
    }
}
