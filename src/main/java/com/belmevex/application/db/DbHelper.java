package com.belmevex.application.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class for DB manipulations
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DataFileName = "BelmeVex";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 8;

    private final String DataTableScript = "CREATE TABLE DEVICEDATA(" +
            "ID nvarchar(50), " +
            "TIMESTAMP nvarchar(50), " +
            "DEVICETYPE nvarchar(100), " +
            "PHONE_NUMBER nvarchar(50), " +
            "OS_VERSION nvarchar(50), " +
            "TIMEZONE nvarchar(50), " +
            "ISJAIBROKEN int, " +
            "ISENCRYPTED int, " +
            "WIFI_SSID nvarchar(100), " +
            "WIFI_IPV4 nvarchar(50), " +
            "WIFI_IPV6 nvarchar(50), " +
            "WIFI_MAC nvarchar(50), " +
            "WIFI_SECURITY int, " +
            "GSM_PROVIDER nvarchar(50), " +
            "GSM_IPV4 nvarchar(50), " +
            "GSM_IPV6 nvarchar(50), " +
            "GSM_MAC nvarchar(50), " +
            "GSM_ROAMING int, " +
            "LOCATION_SERVICE_ENABLED int, " +
            "LATITUDE double, " +
            "LONGITUDE double, " +
            "ORGANIZATIONPRESENCE int, " +
            "CLIENT_VERSION nvarchar(50), " +
            "GSM_SIM_SERIAL nvarchar(50), " +
            "GSM_SIGNAL_STRENGTH int, " +
            "DEVICE_RAM bigint)";

    private final String DataTableDropScript = "DROP TABLE IF EXISTS DEVICEDATA";

    // Following are update SQL statements used for db version upgrade without data removal
    private final String UpdateScriptTo7 = "ALTER TABLE DEVICEDATA ADD COLUMN GSM_ROAMING int";
    private final String[] UpdateScriptsTo8 = {
            "ALTER TABLE DEVICEDATA ADD COLUMN GSM_SIM_SERIAL nvarchar(50)",
            "ALTER TABLE DEVICEDATA ADD COLUMN GSM_SIGNAL_STRENGTH int",
            "ALTER TABLE DEVICEDATA ADD COLUMN DEVICE_RAM bigint"};

    public DbHelper(Context context) {
        super(context, DataFileName, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        recreateDb(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade runs only when oldVersion is below 8, so this branch adds the missing columns
        // and keeps the rows. It assumes every schema before 7 lacks only GSM_ROAMING of the
        // version 7 columns. The row-dropping else branch runs only once the version exceeds 8.
        if (oldVersion <= 7) {
            if (oldVersion <= 6) {
                db.execSQL(UpdateScriptTo7);
            }
            for (String script : UpdateScriptsTo8) {
                db.execSQL(script);
            }
        } else {
            recreateDb(db);
        }
    }

    public void recreateDb(SQLiteDatabase db) {
        // The drop comes first because the CREATE script has no IF NOT EXISTS and would fail on an
        // existing table.
        db.execSQL(DataTableDropScript);
        db.execSQL(DataTableScript);
    }
}
