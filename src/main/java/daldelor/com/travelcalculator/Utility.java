/*
 * Static helpers shared across the app: a connectivity check, a pair of conversions that add or
 * subtract the device time zone's offset from a millisecond timestamp, and a pair of three-color
 * linear gradient backgrounds built from app color resources, the second the reverse of the first.
 * None of the methods keep state; each reads the default time zone or the given Context afresh on
 * every call.
 */
package daldelor.com.travelcalculator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * for share method
 */
public class Utility {

    /**
     * Log tag used by these conversions and by the currency settings fragment.
     */
    public final static String TAG = "ETB";

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A network that is still connecting counts as available; with no active network
     * getActiveNetworkInfo gives null and the result is false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    //convert from gmt time to local timezone,
    public static long getConvertTime(long timestamp){
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        // The zone's whole offset at that time, with its minutes and daylight saving. For example,
        // in a +5:30 zone 19,800,000 ms is added.
        int mGMTOffset = mTimeZone.getOffset(timestamp);
        // Whole hours only, truncated and used just for the log: a +5:30 offset logs 5.
        int gmtHour = (int)TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);
        Log.d(TAG, "GMT offset is " + gmtHour);

        return timestamp + mGMTOffset;
    }

    //convert from local timezone to gmt time,
    public static long getConvertTime2(long timestamp){
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        // The offset is looked up at the passed value itself, so a round trip through
        // getConvertTime and back returns the start only when both lookups fall on the same side
        // of a daylight-saving change.
        int mGMTOffset = mTimeZone.getOffset(timestamp);
        int gmtHour = (int)TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);
        Log.d(TAG, "GMT offset is " + gmtHour);

        // This subtracts the zone's whole offset at that time, as getConvertTime adds it.
        return timestamp - mGMTOffset;
    }

    /**
     * Colors run from colorPrimaryDark through colorPrimary to colorBg in GradientDrawable's
     * default top-to-bottom direction; a new drawable is built on each call.
     */
    public static GradientDrawable getBgColor(Context c){

        GradientDrawable gradientdrawable = new GradientDrawable();
        int[] colors = new int[3];
        colors[0] = c.getResources().getColor(R.color.colorPrimaryDark);
        colors[1] = c.getResources().getColor(R.color.colorPrimary);
        colors[2] = c.getResources().getColor(R.color.colorBg);
        gradientdrawable.setColors(colors);
        gradientdrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientdrawable.setShape(GradientDrawable.RECTANGLE);

        return gradientdrawable;
    }

    /**
     * Same three colors in reverse order, so colorBg sits at the top.
     */
    public static GradientDrawable getReverseBgColor(Context c){
        GradientDrawable gradientdrawable = new GradientDrawable();
        int[] colors = new int[3];
        colors[0] = c.getResources().getColor(R.color.colorBg);
        colors[1] = c.getResources().getColor(R.color.colorPrimary);
        colors[2] = c.getResources().getColor(R.color.colorPrimaryDark);
        gradientdrawable.setColors(colors);
        gradientdrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientdrawable.setShape(GradientDrawable.RECTANGLE);

        return gradientdrawable;
    }

}
