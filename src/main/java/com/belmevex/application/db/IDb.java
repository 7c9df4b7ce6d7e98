/*
 * Declares the record storage operations that Db calls on its instance; FileSystemDb implements
 * them with one JSON file per record.
 */
package com.belmevex.application.db;

import com.belmevex.device.DeviceData;

import java.util.ArrayList;

/**
 * Presents abstraction for storage. Gives ability to change inner implementation.
 */
public interface IDb {
    void deleteAllRecords();
    void saveData(DeviceData data);
    /**
     * maxCount is an upper bound on the records returned.
     */
    ArrayList<DeviceData> loadDataRecords(int maxCount);
    ArrayList<DeviceData> loadDataRecords();
    void deleteRecords(ArrayList<DeviceData> records);
    int getDataRecordsCount();
    void deleteFirstRecord();
    DeviceData loadLastRecord();
    DeviceData loadRecordByID(String id);
    void deleteRecord(String id);
}
