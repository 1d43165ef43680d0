package daldelor.com.travelcalculator.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import daldelor.com.travelcalculator.data.TravelCalculatorContract.CurrencyEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.CustomRateEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.TripEntry;

/**
 * The database tc.db with the four tables of TravelCalculatorContract. createtime, datetime and
 * updatetime default to SQLite's CURRENT_TIMESTAMP (GMT, "yyyy-MM-dd HH:mm:ss").
 */
public class TravelCalculatorDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "tc.db";

    // Where the export writes tc.db and the import looks first.
    public static String externalStorageDirPath = Environment.getExternalStorageDirectory() + "/daldelor";
    public static String externalStorageFilePath = externalStorageDirPath + "/" + DATABASE_NAME;

    public TravelCalculatorDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Export and import copy the file itself, so every change must be in it, not in a -wal file.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TripEntry.TABLE_NAME + " (" +
                TripEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TripEntry.COLUMN_NAME + " TEXT, " +
                TripEntry.COLUMN_INDEX + " INTEGER DEFAULT 0, " +
                TripEntry.COLUMN_BUDGET + " REAL DEFAULT 0, " +
                TripEntry.COLUMN_BUDGET_CURRENCY + " TEXT DEFAULT 'USD', " +
                TripEntry.COLUMN_CREATETIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                TripEntry.COLUMN_CURRENCY_SOURCE + " TEXT DEFAULT 'USD', " +
                TripEntry.COLUMN_CURRENCY_DESTINATION + " TEXT DEFAULT 'USD', " +
                TripEntry.COLUMN_USE_CUSTOM_RATE + " INTEGER DEFAULT 0);");

        db.execSQL("CREATE TABLE " + ExpenseEntry.TABLE_NAME + " (" +
                ExpenseEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ExpenseEntry.COLUMN_TRIP_ID + " INTEGER, " +
                ExpenseEntry.COLUMN_INDEX + " INTEGER DEFAULT 0, " +
                ExpenseEntry.COLUMN_TITLE + " TEXT, " +
                ExpenseEntry.COLUMN_CURRENCY_SOURCE + " TEXT, " +
                ExpenseEntry.COLUMN_CURRENCY_DESTINATION + " TEXT, " +
                ExpenseEntry.COLUMN_CURRENCY_RATE + " REAL, " +
                ExpenseEntry.COLUMN_DATETIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                ExpenseEntry.COLUMN_CATEGORY + " INTEGER DEFAULT 0, " +
                ExpenseEntry.COLUMN_DESCRIPTION + " TEXT, " +
                ExpenseEntry.COLUMN_PAY_TYPE + " INTEGER DEFAULT 0, " +
                ExpenseEntry.COLUMN_IMAGE + " BLOB, " +
                ExpenseEntry.COLUMN_LOCATION + " TEXT, " +
                ExpenseEntry.COLUMN_LOCATION_LATITUDE + " REAL, " +
                ExpenseEntry.COLUMN_LOCATION_LONGITUDE + " REAL, " +
                ExpenseEntry.COLUMN_PRICE + " REAL DEFAULT 0, " +
                ExpenseEntry.COLUMN_TIMEZONE + " TEXT);");

        db.execSQL("CREATE TABLE " + CurrencyEntry.TABLE_NAME + " (" +
                CurrencyEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CurrencyEntry.COLUMN_SOURCE + " TEXT NOT NULL, " +
                CurrencyEntry.COLUMN_TIMESTAMP + " INTEGER, " +
                CurrencyEntry.COLUMN_DATE + " TEXT, " +
                CurrencyEntry.COLUMN_QUOTES + " TEXT);");

        db.execSQL("CREATE TABLE " + CustomRateEntry.TABLE_NAME + " (" +
                CustomRateEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CustomRateEntry.COLUMN_TRIP_ID + " INTEGER, " +
                CustomRateEntry.COLUMN_CURRENCY_SOURCE + " TEXT, " +
                CustomRateEntry.COLUMN_CURRENCY_DESTINATION + " TEXT, " +
                CustomRateEntry.COLUMN_CURRENCY_RATE + " REAL, " +
                CustomRateEntry.COLUMN_UPDATETIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
