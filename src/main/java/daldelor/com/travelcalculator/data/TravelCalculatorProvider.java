package daldelor.com.travelcalculator.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Serves the trip, expense, currency and custom_rate tables of TravelCalculatorContract with the
 * caller's selection, and notifies each URI after a change so its CursorLoaders reload.
 */
public class TravelCalculatorProvider extends ContentProvider {

    /**
     * call() method that closes the database and opens it again, for after an import replaced
     * the tc.db file: getContentResolver().call(TravelCalculatorContract.BASE_CONTENT_URI,
     * TravelCalculatorProvider.METHOD_REOPEN, null, null).
     */
    public static final String METHOD_REOPEN = "reopen";

    private static final String[] TABLES = {
            TravelCalculatorContract.TripEntry.TABLE_NAME,
            TravelCalculatorContract.ExpenseEntry.TABLE_NAME,
            TravelCalculatorContract.CurrencyEntry.TABLE_NAME,
            TravelCalculatorContract.CustomRateEntry.TABLE_NAME};
    private static final String[] TYPES = {
            TravelCalculatorContract.TripEntry.CONTENT_TYPE,
            TravelCalculatorContract.ExpenseEntry.CONTENT_TYPE,
            TravelCalculatorContract.CurrencyEntry.CONTENT_TYPE,
            TravelCalculatorContract.CustomRateEntry.CONTENT_TYPE};
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(TravelCalculatorContract.CONTENT_AUTHORITY, TravelCalculatorContract.PATH_TRIP, 0);
        sUriMatcher.addURI(TravelCalculatorContract.CONTENT_AUTHORITY, TravelCalculatorContract.PATH_EXPENSE, 1);
        sUriMatcher.addURI(TravelCalculatorContract.CONTENT_AUTHORITY, TravelCalculatorContract.PATH_CURRENCY, 2);
        sUriMatcher.addURI(TravelCalculatorContract.CONTENT_AUTHORITY, TravelCalculatorContract.PATH_CUSTOM_RATE, 3);
    }

    private TravelCalculatorDbHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new TravelCalculatorDbHelper(getContext());
        // Providers are created at every start of the process, before any activity, receiver or
        // service, so the stored values are loaded whatever starts the app.
        TripHelper.getInstance().init(getContext());
        return true;
    }

    private int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return match;
    }

    @Override
    public String getType(Uri uri) {
        return TYPES[match(uri)];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLES[match(uri)],
                projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(TABLES[match(uri)], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = mOpenHelper.getWritableDatabase().update(TABLES[match(uri)], values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = mOpenHelper.getWritableDatabase().delete(TABLES[match(uri)], selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_REOPEN.equals(method)) {
            Log.d("ETB", "reopen database");
            mOpenHelper.close();
            mOpenHelper = new TravelCalculatorDbHelper(getContext());
        }
        return null;
    }
}
