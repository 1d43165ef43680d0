/*
 * Keeps the currency rates for the selected trip and for the widget in one shared instance, along
 * with the date of the latest rate data. getCurrencyRate returns a custom rate when one is enabled
 * and positive, and otherwise a cached rate loaded lazily from TripHelper. requestCurrencyRate
 * refreshes a cached rate: it reads the newest stored quotes for the source currency from the
 * content provider, or, if there are none, asks TripHelper to fetch them and handles the reply on
 * a Handler. A successful update is written back through TripHelper, and the caller's Handler then
 * receives an empty message with what 0.
 */
package daldelor.com.travelcalculator.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.trip.TripHelper;

public class CurrencyRateHelper {

    /**
     * Cached rates for the trip and for the widget. The value 0 means not loaded yet, so
     * getCurrencyRate reads the stored value from TripHelper on first use.
     */
    private double currencyRate;
    private double widgetCurrencyRate;
    private static CurrencyRateHelper ourInstance = new CurrencyRateHelper();
    /**
     * Date of the quotes behind the last successful request. It is formatted as yyyy-MM-dd on the
     * local path or taken as-is from the reply's updateTime, and stays null until a request
     * succeeds.
     */
    private String lastUpdateTime;

    public static CurrencyRateHelper getInstance() {
        return ourInstance;
    }

    /**
     * isWidget selects the widget settings and cache instead of the selected trip's. Example: with
     * custom rate enabled but a stored custom rate of 0, !(res > 0) is true (as it also is for
     * negatives and NaN), so the cached rate is returned. That fallback is not lazily loaded here
     * and can still be 0.
     */
    public double getCurrencyRate(Context context, boolean isWidget) {

        double res = 0;

        if (isWidget) {
            if (TripHelper.getInstance().getWidgetUseCustomRate(context)) {
                // use custom rate
                res = TripHelper.getInstance().getWidgetCustomRate(context);
                if (!(res > 0)) {
                    res = widgetCurrencyRate;
                }

            } else {
                if (widgetCurrencyRate == 0) {
                    widgetCurrencyRate = TripHelper.getInstance().getWidgetCurrencyRate(context);
                }
                res = widgetCurrencyRate;
            }
        } else {
            if (TripHelper.getInstance().getSelectedTrip(context).isUseCustomRate()) {
                // use custom rate
                res = TripHelper
                        .getInstance()
                        .getTripCustomCurrencyRate(context, TripHelper.getInstance().getSelectedTrip(context).getId(),
                                TripHelper.getInstance().getSelectedTrip(context).getSourceCurrency(),
                                TripHelper.getInstance().getSelectedTrip(context).getDestinationCurrency());
                if (!(res > 0)) {
                    res = currencyRate;
                }
            } else {
                // The stored rate is reread only while the cache is 0, so a stored rate of 0 is
                // fetched again on every call.
                if (currencyRate == 0) {
                    currencyRate = TripHelper.getInstance().getCurrencyRate(context);
                }
                res = currencyRate;
            }
        }
        return res;
    }


    public double getCurrencyRate(Context context) {
        return getCurrencyRate(context, false);
    }


    public String getLastUpdateTime() {
        return lastUpdateTime;
    }


    public void requestCurrencyRate(final Context context, final String sourceCurrency, final String destinationCurrency, final Handler callback) {
        requestCurrencyRate(context, sourceCurrency, destinationCurrency, false, callback);
    }

    /**
     * Does nothing when either currency is null. The callback is signalled only on success; a
     * missing quote, a JSON error or a reply whose what is not 0 leaves it unsignalled.
     */
    public void requestCurrencyRate(final Context context, final String sourceCurrency, final String destinationCurrency, final boolean isWidget, final Handler callback) {


        if (sourceCurrency != null && destinationCurrency != null) {
            Log.d("ETB", "[requestCurrencyRate] query the latest currency, source:" + sourceCurrency + ", destination:" + destinationCurrency);

            // The quote key is the two codes joined. For example, source "USD" and destination
            // "EUR" give "USDEUR", which is looked up in the stored quotes JSON.
            final String currencyQuote = sourceCurrency + destinationCurrency;


            // query db if  currency in db of the source
            Cursor cursor = context.getContentResolver().query(
                    TravelCalculatorContract.CurrencyEntry.CONTENT_URI,
                    null,
                    "date = ( SELECT MAX(date) from currency) AND source=? ",
                    new String[]{sourceCurrency},
                    null);

            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                // got  currency data
                String queryQuotes = cursor.getString(cursor.getColumnIndex("quotes"));
                long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                try {
                    final JSONObject jsonObject = new JSONObject(queryQuotes);
                    if (!jsonObject.isNull(currencyQuote)) {
                        if (isWidget) {
                            widgetCurrencyRate = CalculatorUtil.round(jsonObject.getDouble(currencyQuote));
                            TripHelper.getInstance().setWidgetCurrencyRate(context, widgetCurrencyRate);
                            Log.d("ETB", "[requestCurrencyRate] widgetCurrencyRate:" + widgetCurrencyRate);
                        } else {
                            currencyRate = CalculatorUtil.round(jsonObject.getDouble(currencyQuote));
                            TripHelper.getInstance().setCurrencyRate(context, currencyRate);
                            Log.d("ETB", "[requestCurrencyRate] currencyRate:" + currencyRate);
                        }

                        // The stored timestamp is in seconds and Date expects milliseconds, hence
                        // the multiplication by 1000. For example, 1,500,000,000 becomes
                        // 1,500,000,000,000 ms before formatting in the default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        lastUpdateTime = sdf.format(new Date(timeStamp * 1000));

                        callback.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    Log.e("ETB", "[requestCurrencyRate] parse json array error:" + e);
                }


            } else {
                // no currency data, request currency data
                Log.d("ETB", "[requestCurrencyRate] no currency data, request currency data");
                // The no-argument constructor binds this Handler to the calling thread's Looper.
                // The fetched rate and its date arrive in the message's data bundle under
                // currencyRate and updateTime.
                final Handler requestCallback = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        if (msg.getData() != null) {
                            if (msg.what == 0) {

                                if (isWidget) {
                                    widgetCurrencyRate = CalculatorUtil.round(msg.getData().getDouble("currencyRate"));
                                    TripHelper.getInstance().setWidgetCurrencyRate(context, widgetCurrencyRate);
                                    Log.d("ETB", "[requestCurrencyRate]widgetCurrencyRate:" + widgetCurrencyRate);
                                } else {
                                    currencyRate = CalculatorUtil.round(msg.getData().getDouble("currencyRate"));
                                    TripHelper.getInstance().setCurrencyRate(context, currencyRate);
                                    Log.d("ETB", "[requestCurrencyRate]currencyRate:" + currencyRate);
                                }
                                lastUpdateTime = msg.getData().getString("updateTime");

                                callback.sendEmptyMessage(0);
                            }
                        }
                    }
                };
                TripHelper.getInstance().requestCurrencyRate(context, sourceCurrency, destinationCurrency, 0, requestCallback);
            }

            // The cursor is closed after either branch; the fetch path does not need it, because
            // its result comes back later through requestCallback.
            cursor.close();
        }
    }

}
