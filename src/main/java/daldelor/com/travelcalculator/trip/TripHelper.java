/*
 * Keeps the selected trip, its edits and custom rates, a few app settings, and currency quotes
 * behind one eagerly created instance. init must run first: it stores the application context that
 * getCurrentLocation needs, and loads the auto-backup flag that isAutoBackup returns. Settings
 * live in the default SharedPreferences, and trip, custom-rate, expense and currency rows go
 * through the ContentResolver. The two quote requests answer from the newest stored currency row,
 * or queue on one background thread that fetches from the service, inserts a row and retries. A
 * shared pending counter keeps replies in the order the requests were made.
 */
package daldelor.com.travelcalculator.trip;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import daldelor.com.travelcalculator.BuildConfig;
import daldelor.com.travelcalculator.data.Currency;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.CurrencyEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.CustomRateEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.TripEntry;

/**
 * Singleton for the selected trip and its edits (trip rows), custom rates (custom_rate rows), the
 * values kept in the default SharedPreferences, and currency quotes (currency rows, fetched from
 * the currency service when missing).
 */
public class TripHelper {

    /**
     * The currency service's live URL with format and access key; "&source=XXX" is appended.
     */
    public static final String PREF_CURRENCY_URL = "currency_url";
    /**
     * Preference keys. The selected trip is stored as a long, and every rate is stored as a string
     * through putDouble and getDouble.
     */
    private static final String PREF_SELECTED_TRIP = "selected_trip";
    private static final String PREF_CURRENCY_RATE = "currency_rate";
    private static final String PREF_AUTO_BACKUP = "auto_backup";
    private static final String PREF_WIDGET_CURRENCY_RATE = "widget_currency_rate";
    private static final String PREF_WIDGET_USE_CUSTOM_RATE = "widget_use_custom_rate";
    private static final String PREF_WIDGET_CUSTOM_RATE = "widget_custom_rate";
    private static final String PREF_WIDGET_SOURCE = "widget_currency_source";
    private static final String PREF_WIDGET_DESTINATION = "widget_currency_destination";
    /**
     * Fallback for the widget's pair when no trip is selected and no pair has been stored.
     */
    private static final String DEFAULT_CURRENCY = "USD";

    /**
     * 31 codes in alphabetical order, returned as this very array by getCurrencyShowList.
     */
    private static final String[] CURRENCY_SHOW_LIST = {"AUD", "BGN", "BRL", "CAD", "CHF", "CNY",
            "CZK", "DKK", "EUR", "GBP", "HKD", "HUF", "IDR", "ILS", "INR", "ISK", "JPY", "KRW", "MXN",
            "MYR", "NOK", "NZD", "PHP", "PLN", "RON", "SEK", "SGD", "THB", "TRY", "USD", "ZAR"};

    /**
     * Created when the class loads, so the fields below stay empty or false until init runs.
     */
    private static TripHelper ourInstance = new TripHelper();
    /**
     * The application context, which a static singleton can hold without keeping an activity
     * alive. It is null before init, and getCurrentLocation then returns null.
     */
    private Context mContext;
    /**
     * Cached copy of the preference, so that isAutoBackup needs no Context.
     */
    private boolean autoBackup;
    /**
     * A single thread, so queued requests run one at a time in the order they were submitted.
     */
    private final ExecutorService backgroundThread = Executors.newSingleThreadExecutor();
    /**
     * Number of requests queued or running. It is zero only when the background queue is empty,
     * which is when the request methods may reply on the caller's thread.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger();

    public static TripHelper getInstance() {
        return ourInstance;
    }

    private TripHelper() {
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        autoBackup = prefs(context).getBoolean(PREF_AUTO_BACKUP, false);
    }

    private SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing key reads as "0", giving 0.0. A stored value that is not a number makes
     * parseDouble throw NumberFormatException. For example, putDouble(1.0857) stores "1.0857", and
     * this reads it back as 1.0857.
     */
    private double getDouble(Context context, String key) {
        return Double.parseDouble(prefs(context).getString(key, "0"));
    }

    /**
     * apply writes to disk asynchronously, but later reads through the same preferences see the
     * new value at once.
     */
    private void putDouble(Context context, String key, double value) {
        prefs(context).edit().putString(key, String.valueOf(value)).apply();
    }

    //---selected trip---//

    /**
     * Reads the selected trip's row each time; a Trip with id -1 when none is selected or its row
     * is gone.
     */
    public Trip getSelectedTrip(Context context) {
        // The id is set to -1 up front, so both the no-selection return and a deleted row hand
        // back a trip with id -1.
        Trip trip = new Trip();
        trip.setId(-1);
        // Any negative stored id counts as no selection.
        long tripId = prefs(context).getLong(PREF_SELECTED_TRIP, -1);
        if (tripId < 0) {
            return trip;
        }
        Cursor cursor = context.getContentResolver().query(TripEntry.CONTENT_URI, null, "_id=?",
                new String[]{String.valueOf(tripId)}, null);
        // When the stored id no longer matches a row, the preference keeps that id, but the
        // returned trip keeps id -1 and its fields are not filled.
        if (cursor.moveToFirst()) {
            trip.setId(tripId);
            trip.setIndex(cursor.getInt(cursor.getColumnIndex(TripEntry.COLUMN_INDEX)));
            trip.name = cursor.getString(cursor.getColumnIndex(TripEntry.COLUMN_NAME));
            trip.budgetValue = cursor.getDouble(cursor.getColumnIndex(TripEntry.COLUMN_BUDGET));
            trip.budgetCurrency = cursor.getString(cursor.getColumnIndex(TripEntry.COLUMN_BUDGET_CURRENCY));
            trip.sourceCurrency = cursor.getString(cursor.getColumnIndex(TripEntry.COLUMN_CURRENCY_SOURCE));
            trip.destinationCurrency = cursor.getString(cursor.getColumnIndex(TripEntry.COLUMN_CURRENCY_DESTINATION));
            // The flag is stored as an integer, and only 1 reads as true, matching the 1 or 0 that
            // setTripUseCustomCurrencyRate writes.
            trip.useCustomRate = cursor.getInt(cursor.getColumnIndex(TripEntry.COLUMN_USE_CUSTOM_RATE)) == 1;
        }
        cursor.close();
        return trip;
    }

    public void setCurrentTrip(Context context, long tripId) {
        prefs(context).edit().putLong(PREF_SELECTED_TRIP, tripId).apply();
    }

    /**
     * The trip id comes from getSelectedTrip, so with no trip selected the query asks for trip_id
     * -1.
     */
    public int getCurrentExpenseCount(Context context) {
        Cursor cursor = context.getContentResolver().query(ExpenseEntry.CONTENT_URI, null, "trip_id=?",
                new String[]{String.valueOf(getSelectedTrip(context).getId())}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The last known location when the app may read it, else null.
     */
    public Location getCurrentLocation() {
        // Either location permission is enough.
        if (mContext == null
                || (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Only enabled providers are checked. The fix with the largest getTime wins: a GPS fix at
        // time 1000 and a network fix at time 2000 yield the network fix. The result is null when
        // no provider has a fix.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        return location;
    }

    //---trip edits---//

    private void updateTrip(Context context, long tripId, ContentValues values) {
        // Only the columns put into values change. An id with no row updates zero rows without any
        // error.
        context.getContentResolver().update(TripEntry.CONTENT_URI, values, "_id=?",
                new String[]{String.valueOf(tripId)});
    }

    public void setTripName(Context context, long tripId, String name) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.COLUMN_NAME, name);
        updateTrip(context, tripId, values);
    }

    public void setTripBudget(Context context, long tripId, double budget) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.COLUMN_BUDGET, budget);
        updateTrip(context, tripId, values);
    }

    public void setTripBudgetCurrency(Context context, long tripId, String currency) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.COLUMN_BUDGET_CURRENCY, currency);
        updateTrip(context, tripId, values);
    }

    public void setTripUseCustomCurrencyRate(Context context, long tripId, boolean useCustomRate) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.COLUMN_USE_CUSTOM_RATE, useCustomRate ? 1 : 0);
        updateTrip(context, tripId, values);
    }

    /**
     * Both columns go in one update, so the trip's pair changes together.
     */
    public void setTripCurrency(Context context, long tripId, String source, String destination) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.COLUMN_CURRENCY_SOURCE, source);
        values.put(TripEntry.COLUMN_CURRENCY_DESTINATION, destination);
        updateTrip(context, tripId, values);
    }

    //---custom rates---//

    private static final String CUSTOM_RATE_SELECTION = "trip_id=? AND currency_source=? AND currency_destination=?";

    /**
     * The trip's custom rate for the pair, 0 when none is stored.
     */
    public double getTripCustomCurrencyRate(Context context, long tripId, String source, String destination) {
        // 0 also stands for no stored rate, so a stored rate of 0 cannot be told apart from a
        // missing one.
        double rate = 0;
        Cursor cursor = context.getContentResolver().query(CustomRateEntry.CONTENT_URI, null, CUSTOM_RATE_SELECTION,
                new String[]{String.valueOf(tripId), String.valueOf(source), String.valueOf(destination)}, null);
        // If several rows match, only the first one's rate is used.
        if (cursor.moveToFirst()) {
            rate = cursor.getDouble(cursor.getColumnIndex(CustomRateEntry.COLUMN_CURRENCY_RATE));
        }
        cursor.close();
        return rate;
    }

    /**
     * Works as an upsert. The key columns are part of values, so when the update matches no row,
     * the insert creates the row with its trip and pair.
     */
    public void setTripCustomCurrencyRate(Context context, long tripId, String source, String destination, double rate) {
        ContentValues values = new ContentValues();
        values.put(CustomRateEntry.COLUMN_TRIP_ID, tripId);
        values.put(CustomRateEntry.COLUMN_CURRENCY_SOURCE, source);
        values.put(CustomRateEntry.COLUMN_CURRENCY_DESTINATION, destination);
        values.put(CustomRateEntry.COLUMN_CURRENCY_RATE, rate);
        if (context.getContentResolver().update(CustomRateEntry.CONTENT_URI, values, CUSTOM_RATE_SELECTION,
                new String[]{String.valueOf(tripId), String.valueOf(source), String.valueOf(destination)}) == 0) {
            context.getContentResolver().insert(CustomRateEntry.CONTENT_URI, values);
        }
    }

    //---stored values---//

    public double getCurrencyRate(Context context) {
        // 0 until a rate has been stored.
        return getDouble(context, PREF_CURRENCY_RATE);
    }

    public void setCurrencyRate(Context context, double rate) {
        putDouble(context, PREF_CURRENCY_RATE, rate);
    }

    /**
     * The value init loaded (or setAutoBackup stored).
     */
    public boolean isAutoBackup() {
        return autoBackup;
    }

    /**
     * Updates the cached field and the preference together, so isAutoBackup agrees with the stored
     * value without reading it again.
     */
    public void setAutoBackup(Context context, boolean autoBackup) {
        this.autoBackup = autoBackup;
        prefs(context).edit().putBoolean(PREF_AUTO_BACKUP, autoBackup).apply();
    }

    public double getWidgetCurrencyRate(Context context) {
        return getDouble(context, PREF_WIDGET_CURRENCY_RATE);
    }

    public void setWidgetCurrencyRate(Context context, double rate) {
        putDouble(context, PREF_WIDGET_CURRENCY_RATE, rate);
    }

    public boolean getWidgetUseCustomRate(Context context) {
        return prefs(context).getBoolean(PREF_WIDGET_USE_CUSTOM_RATE, false);
    }

    public void setWidgetUseCustomRate(Context context, boolean useCustomRate) {
        prefs(context).edit().putBoolean(PREF_WIDGET_USE_CUSTOM_RATE, useCustomRate).apply();
    }

    public double getWidgetCustomRate(Context context) {
        return getDouble(context, PREF_WIDGET_CUSTOM_RATE);
    }

    public void setWidgetCustomRate(Context context, double rate) {
        putDouble(context, PREF_WIDGET_CUSTOM_RATE, rate);
    }

    /**
     * The widget's pair is the selected trip's pair; the stored one only while no trip is selected.
     */
    public String getWidgetSourceCurrency(Context context) {
        // Reads the trip row on every call, so a pair changed through setTripCurrency shows up at
        // once.
        Trip trip = getSelectedTrip(context);
        return trip.getId() < 0 ? prefs(context).getString(PREF_WIDGET_SOURCE, DEFAULT_CURRENCY) : trip.getSourceCurrency();
    }

    public String getWidgetDestinationCurrency(Context context) {
        Trip trip = getSelectedTrip(context);
        return trip.getId() < 0 ? prefs(context).getString(PREF_WIDGET_DESTINATION, DEFAULT_CURRENCY) : trip.getDestinationCurrency();
    }

    /**
     * With a trip selected, the pair is written to the trip's row, which the getters above read
     * back. Only with no selection does it go to the preferences.
     */
    public void setWidgetTripCurrency(Context context, String source, String destination) {
        long tripId = getSelectedTrip(context).getId();
        if (tripId < 0) {
            prefs(context).edit().putString(PREF_WIDGET_SOURCE, source).putString(PREF_WIDGET_DESTINATION, destination).apply();
        } else {
            setTripCurrency(context, tripId, source, destination);
        }
    }

    //---currency quotes---//

    /**
     * The codes the currency pickers list; the currency service quotes each of them.
     */
    public String[] getCurrencyShowList() {
        return CURRENCY_SHOW_LIST;
    }

    /**
     * Replies what 0 with "currencyRate" (source to destination), "category" (as given) and
     * "updateTime" (the quotes' day, yyyy-MM-dd); what 1, still with "category", when no rate can
     * be had. The reply is sent at once from this thread when the quotes are stored and no
     * background request is pending, else from the background thread, so replies keep the order
     * of the requests.
     */
    public void requestCurrencyRate(final Context context, final String source, final String destination,
                                    final int category, final Handler handler) {
        // The stored-quote reply runs on this thread only when nothing is queued. Otherwise a
        // quick reply could overtake a request already waiting: if request A is queued (count 1),
        // request B also goes to the queue and replies after A.
        if (pendingRequests.get() == 0 && replyCurrencyRate(context, source, destination, category, handler)) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The stored quotes are tried again first, because a request queued earlier may
                // have fetched this source meanwhile. The second reply is attempted only after a
                // fetch succeeded. If the fetched quotes still lack the pair, the failure message
                // below is sent.
                if (!replyCurrencyRate(context, source, destination, category, handler)
                        && !(fetchCurrency(context, source) && replyCurrencyRate(context, source, destination, category, handler))) {
                    // The failure message carries the category, so the receiver can tell which
                    // request failed.
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putInt("category", category);
                    message.setData(data);
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Replies what 0 with "currencyValueList", every quoted code and its rate from currency; what 1
     * with an empty list when none can be had. Sent like requestCurrencyRate's reply.
     */
    public void requestCurrencyValueList(final Context context, final String currency, final Handler handler) {
        // Same ordering rule as requestCurrencyRate: the reply goes out at once only when no
        // background request is pending.
        if (pendingRequests.get() == 0 && replyCurrencyValueList(context, currency, handler)) {
            return;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!replyCurrencyValueList(context, currency, handler)
                        && !(fetchCurrency(context, currency) && replyCurrencyValueList(context, currency, handler))) {
                    Message message = new Message();
                    Bundle data = new Bundle();
                    // An empty list rather than no entry, so a receiver reading
                    // "currencyValueList" always gets a list.
                    data.putParcelableArrayList("currencyValueList", new ArrayList<Currency>());
                    message.setData(data);
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Runs the request on the one background thread, after those before it.
     */
    private void runInBackground(final Runnable request) {
        // Incremented before execute, so a request made right after this one already sees a
        // pending count and queues behind it.
        pendingRequests.incrementAndGet();
        backgroundThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.run();
                } finally {
                    // Decremented in finally, so a request that throws still returns the count to
                    // zero and the immediate reply path works again.
                    pendingRequests.decrementAndGet();
                }
            }
        });
    }

    /**
     * The newest stored currency row of the source, or null (the caller closes it).
     */
    private Cursor queryQuotes(Context context, String source) {
        // Every fetch inserts a new row. Sorting by timestamp and then _id, both descending, picks
        // the newest quotes, and among equal timestamps the row inserted last.
        Cursor cursor = context.getContentResolver().query(CurrencyEntry.CONTENT_URI, null, "source=?",
                new String[]{String.valueOf(source)}, "timestamp DESC, _id DESC");
        // The cursor is returned positioned on that row, and the reply methods read from it
        // without moving it.
        if (cursor.moveToFirst()) {
            return cursor;
        }
        cursor.close();
        return null;
    }

    private boolean replyCurrencyRate(Context context, String source, String destination, int category, Handler handler) {
        Cursor cursor = queryQuotes(context, source);
        if (cursor == null) {
            return false;
        }
        try {
            // The quotes are the JSON object stored by fetchCurrency. Its keys join two codes: for
            // source EUR and destination USD, the key read below is "EURUSD".
            JSONObject quotes = new JSONObject(cursor.getString(cursor.getColumnIndex(CurrencyEntry.COLUMN_QUOTES)));
            Message message = new Message();
            Bundle data = new Bundle();
            // A missing key throws JSONException. The catch turns that into false, and the caller
            // then fetches fresh quotes.
            data.putDouble("currencyRate", quotes.getDouble(source + destination));
            data.putInt("category", category);
            // The day string written by fetchCurrency, not computed here.
            data.putString("updateTime", cursor.getString(cursor.getColumnIndex(CurrencyEntry.COLUMN_DATE)));
            message.setData(data);
            message.what = 0;
            handler.sendMessage(message);
            return true;
        } catch (Exception e) {
            Log.e("ETB", "[requestCurrencyRate] no quote " + source + destination + ":" + e);
            return false;
        } finally {
            cursor.close();
        }
    }

    private boolean replyCurrencyValueList(Context context, String currency, Handler handler) {
        Cursor cursor = queryQuotes(context, currency);
        if (cursor == null) {
            return false;
        }
        try {
            JSONObject quotes = new JSONObject(cursor.getString(cursor.getColumnIndex(CurrencyEntry.COLUMN_QUOTES)));
            ArrayList<Currency> currencyValueList = new ArrayList<>();
            // The list follows the JSON object's key order, not CURRENCY_SHOW_LIST.
            Iterator<String> keys = quotes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The source prefix is cut off: with currency "USD", the key "USDEUR" becomes the
                // code "EUR" with that key's rate.
                currencyValueList.add(new Currency(key.substring(currency.length()), quotes.getDouble(key)));
            }
            Message message = new Message();
            Bundle data = new Bundle();
            data.putParcelableArrayList("currencyValueList", currencyValueList);
            message.setData(data);
            message.what = 0;
            handler.sendMessage(message);
            return true;
        } catch (Exception e) {
            Log.e("ETB", "[requestCurrencyValueList] parse quotes error:" + e);
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Fetches the service's quotes for the source (synchronously: not on the main thread) and
     * stores them as a currency row. False when none could be had.
     */
    public boolean fetchCurrency(Context context, String source) {
        // A URL stored in the preferences takes precedence over the built-in URL and key. The
        // source is appended, ending the URL in "&source=EUR" for EUR.
        String url = prefs(context).getString(PREF_CURRENCY_URL, BuildConfig.CURRENCY_URL + BuildConfig.CURRENCY_API_KEY)
                + "&source=" + source;
        Log.d("ETB", "[fetchCurrency] " + url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // After 10 seconds without a connection or without data, an exception is thrown and
            // the method returns false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder body = new StringBuilder();
            // For an HTTP error status, getInputStream throws, so that also ends in the catch and
            // returns false.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // readLine drops the line breaks, which makes no difference to the JSON parsed below.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            connection.disconnect();

            JSONObject json = new JSONObject(body.toString());
            // optBoolean gives false when "success" is missing, so such a body is also treated as
            // a service error and nothing is stored.
            if (!json.optBoolean("success")) {
                Log.e("ETB", "[fetchCurrency] service error:" + body);
                return false;
            }
            // The timestamp is in seconds, so it is multiplied by 1000 below for Date.
            // SimpleDateFormat formats the day in the device's default time zone, and
            // Locale.ENGLISH keeps the digits ASCII.
            long timestamp = json.getLong("timestamp");
            ContentValues values = new ContentValues();
            values.put(CurrencyEntry.COLUMN_SOURCE, source);
            values.put(CurrencyEntry.COLUMN_TIMESTAMP, timestamp);
            values.put(CurrencyEntry.COLUMN_DATE, new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(timestamp * 1000)));
            // The quotes are stored as JSON text, which both reply methods parse again on every
            // request.
            values.put(CurrencyEntry.COLUMN_QUOTES, json.getJSONObject("quotes").toString());
            context.getContentResolver().insert(CurrencyEntry.CONTENT_URI, values);
            return true;
        } catch (Exception e) {
            Log.e("ETB", "[fetchCurrency] request error:" + e);
            return false;
        }
    }
}
