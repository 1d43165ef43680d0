package daldelor.com.travelcalculator;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Properties;
import java.util.concurrent.Callable;

import currencyservice.CurrencyServer;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.TripEntry;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the currency service replacement on 127.0.0.1 with the app's setting
 * pointed at it, a fresh start of the app's singletons, trips, and waiting for the main looper.
 */
public class AppTestSupport {

    private static HttpServer server;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps static fields from test to test: a test starts with cleared cached rates,
     * the currency setting pointed at the replacement service, and TripHelper loaded.
     */
    public static void startApp() throws Exception {
        if (server == null) {
            server = CurrencyServer.start(0);
        }
        pointCurrencyServiceAt("http://127.0.0.1:" + server.getAddress().getPort() + "/api/live?format=1&access_key=test");
        for (String name : new String[]{"currencyRate", "widgetCurrencyRate"}) {
            Field field = CurrencyRateHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setDouble(CurrencyRateHelper.getInstance(), 0);
        }
        TripHelper.getInstance().init(context());
    }

    public static void pointCurrencyServiceAt(String url) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(TripHelper.PREF_CURRENCY_URL, url).commit();
    }

    /** A trip row with the given pair (budget in the destination currency), selected. */
    public static long selectNewTrip(String name, String source, String destination, double budget) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.COLUMN_NAME, name);
        values.put(TripEntry.COLUMN_CURRENCY_SOURCE, source);
        values.put(TripEntry.COLUMN_CURRENCY_DESTINATION, destination);
        values.put(TripEntry.COLUMN_BUDGET_CURRENCY, destination);
        values.put(TripEntry.COLUMN_BUDGET, budget);
        long id = ContentUris.parseId(context().getContentResolver().insert(TripEntry.CONTENT_URI, values));
        TripHelper.getInstance().setCurrentTrip(context(), id);
        return id;
    }

    /** The rate the currency service replacement quotes (from its rates.properties, 6 digits). */
    public static double serviceRate(String source, String destination) throws Exception {
        Properties rates = new Properties();
        try (FileReader reader = new FileReader("stubs/currencyservice/rates.properties")) {
            rates.load(reader);
        }
        double rate = Double.parseDouble(rates.getProperty(destination)) / Double.parseDouble(rates.getProperty(source));
        return new BigDecimal(rate).round(new MathContext(6)).doubleValue();
    }

    /**
     * The app copies the device's database path, which under Robolectric lies elsewhere: a link
     * there points at the database Robolectric uses (the caller deletes it when done).
     */
    public static File linkDeviceDatabase() throws Exception {
        File device = new File("/data/data/daldelor.com.travelcalculator/databases/tc.db");
        device.getParentFile().mkdirs();
        device.delete();
        Files.createSymbolicLink(device.toPath(), context().getDatabasePath("tc.db").toPath());
        return device;
    }

    /** Runs the main looper until the condition holds (background replies are posted to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting", condition.call());
    }
}
