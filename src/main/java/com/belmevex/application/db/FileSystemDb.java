/*
 * Stores each DeviceData record as its own JSON file in a devicedata folder under the app's files
 * directory. saveData names each file with a timestamp, a fresh UUID record id and the devicedata
 * suffix, and listDataFiles sorts the names so list order runs oldest first; the first, last and
 * count operations all work on that sorted list. Every public method calls CheckLocalStorage
 * before anything else, because the helpers use dataPath without checking it. Records are found by
 * searching file names for the record id, and Gson serializes in both directions.
 */
package com.belmevex.application.db;

import android.content.Context;

import com.belmevex.application.Logger;
import com.belmevex.device.DeviceData;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Class for dumping data
 */
public class FileSystemDb implements IDb {

    /**
     * File names start with this timestamp (hours 00-23, then milliseconds), so sorting names
     * orders records by time.
     */
    public static final String DateFormat = "yyyyMMdd_HH_mm_ss_SSS";
    /**
     * Produces timestamp_recordId.devicedata; the id in the name is what getDataFile and
     * deleteRecords search for.
     */
    private static final String DataFileNameMask = "%s_%s.%s";
    private static final String DataFileNameExtention = "devicedata";
    private Context context;
    /**
     * Null until the first CheckLocalStorage call.
     */
    private File dataPath;

    /**
     * Accepts any name ending in devicedata, even without the dot.
     */
    private FilenameFilter fileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(DataFileNameExtention);
        }
    };

    public FileSystemDb(Context context) {
        this.context = context;
    }

    /**
     * Deletes all files with data
     */
    public void deleteAllRecords(){
        CheckLocalStorage();
        List<String> fileNames = listDataFiles();
        for (String fileName: fileNames) {
            File dataFile = new File(dataPath, fileName);
            dataFile.delete();
        }
    }

    /**
     * Loads last record
     * @return device data
     */
    public DeviceData loadLastRecord(){
        CheckLocalStorage();
        List<String> fileNames = listDataFiles();

        String fileName = null;
        // The newest timestamp sorts last, so the last name is the most recent record; an empty
        // folder gives null.
        if (fileNames.size() > 0)
            fileName = fileNames.get(fileNames.size() - 1);
        return fileName != null ? loadData(fileName) : null;
    }

    /**
     * Saves device data to file
     * @param deviceData data to save
     */
    public void saveData(DeviceData deviceData) {
        CheckLocalStorage();
        // Every save assigns a new id, replacing any id the caller set, so saving one object twice
        // makes two records.
        deviceData.RecordId = UUID.randomUUID().toString();

        Date curDate = new Date();
        deviceData.setTimestamp(curDate);

        // Locale.US keeps the digits ASCII so names sort the same whatever the default locale; the
        // time is in the device's time zone.
        String dataFileName = String.format(
                DataFileNameMask,
                new java.text.SimpleDateFormat(DateFormat, java.util.Locale.US).format(curDate),
                deviceData.RecordId,
                DataFileNameExtention);

        saveData(dataFileName,deviceData);
    }

    /**
     * Gets number of saved records
     * @return int number
     */
    public int getDataRecordsCount() {
        CheckLocalStorage();
        List<String> files = listDataFiles();
        // Counts matching files, including ones that later fail to parse.
        return files.size();
    }

    /**
     * Deletes first record
     */
    public void deleteFirstRecord(){
        CheckLocalStorage();
        List<String> files = listDataFiles();
        // Index 0 is the oldest record after sorting.
        if (files.size() > 0){
            File dataFile = new File(dataPath,files.get(0));
            dataFile.delete();
        }
    }

    /**
     * Files that fail to load are skipped but stay on disk, unlike in the counted overload.
     */
    public ArrayList<DeviceData> loadDataRecords() {
        CheckLocalStorage();
        ArrayList<DeviceData> retVal = new ArrayList<>();

        List<String> fileNames = listDataFiles();
        for (String fileName:fileNames) {
            DeviceData data = loadData(fileName);
            if (data != null) {
                retVal.add(data);
            }
        }

        return retVal;
    }

    /**
     * Loads certain amount of records
     * @param count count of records that should be loaded
     * @return list of device data
     */
    public ArrayList<DeviceData> loadDataRecords(int count) {
        CheckLocalStorage();
        List<String> files = listDataFiles();
        // An empty folder returns null, not an empty list. Otherwise up to count records come back
        // oldest first, and files that load as null are deleted along the way. Example: with count
        // 2 and files A (unparsable), B and C, A is deleted and B and C are returned. A count of 0
        // or less still returns one record, because the check runs after adding.
        if (files.size() > 0) {
            ArrayList<DeviceData> retVal = new ArrayList<>();
            int loadedCount = 0;
            for (String fileName : files) {
                DeviceData data = loadData(fileName);
                if (data != null) {
                    retVal.add(data);
                    loadedCount++;
                    if (loadedCount >= count)
                        return retVal;
                } else {
                    deleteRecordFile(fileName);
                }
            }
            return retVal;
        }
        return null;
    }

    public DeviceData loadRecordByID(String recordID) {
        CheckLocalStorage();
        // Takes the first sorted name that contains the id as a substring.
        String fileName = getDataFile(recordID);
        return fileName != null ? loadData(fileName) : null;
    }

    public void deleteRecord(String recordID){
        CheckLocalStorage();
        String fileName = getDataFile(recordID);
        // Only the first matching file is deleted.
        if (fileName != null) {
            File dataFile = new File(dataPath, fileName);
            dataFile.delete();
        }
    }

    /**
     * Deletes specified record
     * @param fileName file to delete
     */
    public void deleteRecordFile(String fileName){
        CheckLocalStorage();
        File dataFile = new File(dataPath, fileName);
        dataFile.delete();
    }

    /**
     * Deletes specified records
     * @param records records to delete
     */
    public void deleteRecords(ArrayList<DeviceData> records) {
        CheckLocalStorage();
        // The file list is read once before the loops, so deletions don't change what is iterated.
        // Every name containing a record's id is deleted, ids matching no file are ignored, and a
        // null RecordId makes contains throw NullPointerException.
        List<String> datafiles = listDataFiles();
        for (DeviceData data : records) {
            for (String fileName : datafiles) {
                if (fileName.contains(data.RecordId)) {
                    File dataFile = new File(dataPath, fileName);
                    dataFile.delete();
                }
            }
        }
    }

    /**
     * Resolves the folder once, but calls mkdirs on each call so a folder removed in between is
     * recreated; mkdirs just returns false when the folder already exists.
     */
    private void CheckLocalStorage(){
        if (dataPath == null)
            dataPath = new File(context.getFilesDir() + File.separator + "devicedata");

        dataPath.mkdirs();
    }

    private List<String> listDataFiles(){
        List<String> retVal = new ArrayList<>();
        // list returns null when the folder can't be read, which yields an empty list here.
        String[] fileNames = dataPath.list(fileFilter);
        if (fileNames != null) {
            retVal.addAll(Arrays.asList(fileNames));
            // The timestamp prefix has fixed width, so a plain string sort orders records by save
            // time.
            Collections.sort(retVal);
        }

        return retVal;
    }

    private String getDataFile(String recId) {
        for (String filePath:listDataFiles())
            if (filePath.contains(recId))
                return filePath;

        return null;
    }

    private DeviceData loadData(String recordFileName) {
        DeviceData data = null;

        File file = new File(dataPath,recordFileName);
        if (file.exists()) {
            try {
                // The whole file is read with one read call into a buffer sized to its length; an
                // empty file reads no bytes and leaves data null.
                byte[] dataBytes = new byte[(int)file.length()];
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                try {
                    int bytesRead = bis.read(dataBytes);
                    if (bytesRead > 0) {
                        String jsonMessage = new String(dataBytes, "UTF-8");
                        Gson gson = new Gson();
                        try {
                            data = gson.fromJson(jsonMessage, DeviceData.class);
                        } catch (Exception e) {
                            final String logMessage = String.format(Logger.ERROR_INTERNAL_DATABASE_MSG, e.getMessage());
                            Logger.err(Logger.ERROR_INTERNAL_DATABASE, this, logMessage, e);
                        }
                    }
                } finally {
                    fis.close();
                    bis.close();
                }
            } catch (IOException e) {
                // I/O errors are only printed, so the caller receives null.
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Saves data to file with specified name
     * @param fileName file name to save data
     * @param deviceData data to save
     */
    private void saveData(String fileName, DeviceData deviceData){
        Gson gson = new Gson();
        String jsonData = gson.toJson(deviceData);
        File dataFile = new File(dataPath, fileName);
        // An existing file with the same name is left as it is and the data is not written; with a
        // fresh UUID in each name, the public saveData does not run into this.
        if(!dataFile.exists()) {
            try {
                dataFile.createNewFile();
                BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile, true));
                try {
                    writer.append(jsonData);
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                // Failures are only logged. If createNewFile succeeded first, an empty file
                // remains, which loadData reads as null and loadDataRecords(int) later deletes.
                final String logMessage = String.format(Logger.ERROR_INTERNAL_DATABASE_MSG, e.getMessage());
                Logger.err(Logger.ERROR_INTERNAL_DATABASE, this, logMessage, e);
            }
        }
    }
}
