/*
 * Robolectric tests for the expense report: the page on MainActivity and
 * ReportHelper.getExpenseRatio, which sends a trip's sums per category, in a given currency, to a
 * Handler. Expenses are inserted straight through the content resolver. Expected values use rates
 * rounded to four decimals, as the app uses them. Rates and sums arrive off the main thread, so
 * checks wait with AppTestSupport.idleUntil. The last test points the rate service at a local HTTP
 * server that holds its reply until the report activity is destroyed.
 */
package daldelor.com.travelcalculator.report;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report page, empty and with expenses in two currencies converted to the budget currency. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private MainActivity main;

    /**
     * Inserts an expense with only the trip, price, currency pair and category set; the
     * destination is always USD.
     */
    private void expense(long trip, String currency, double price, int category) {
        ContentValues v = new ContentValues();
        v.put("trip_id", trip);
        v.put("price", price);
        v.put("currency_source", currency);
        v.put("currency_destination", "USD");
        v.put("category", category);
        AppTestSupport.context().getContentResolver().insert(ExpenseEntry.CONTENT_URI, v);
    }

    private double number(int id) {
        return Double.parseDouble(((TextView) main.findViewById(id)).getText().toString());
    }

    /** The app's rate, rounded to 4 decimals before it converts. */
    private static double rate(String from, String to) throws Exception {
        // For example, a rate of 0.00618 becomes 0.0062.
        return Math.round(AppTestSupport.serviceRate(from, to) * 1e4) / 1e4;
    }

    @Test
    public void reportSumsEachCategoryInTheBudgetCurrency() throws Exception {
        AppTestSupport.startApp();
        long trip = AppTestSupport.selectNewTrip("Tokyo", "JPY", "USD", 100);
        // EUR differs from both of the trip's currencies, so the report must convert every
        // expense.
        TripHelper.getInstance().setTripBudgetCurrency(AppTestSupport.context(), trip, "EUR");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_report);
        // Before any expense exists, the page shows its empty view and hides the chart.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.emptyReport).isShown();
            }
        });
        assertFalse(main.findViewById(R.id.chart1).isShown());

        expense(trip, "JPY", 9000, ExpenseCategory.FOOD);
        expense(trip, "JPY", 3000, ExpenseCategory.FOOD);
        expense(trip, "USD", 40, ExpenseCategory.HOTEL);
        // 9000 and 3000 JPY both fall under food, which gives 12000 converted at one rate.
        final double food = 12000 * rate("JPY", "EUR");
        final double hotel = 40 * rate("USD", "EUR");
        // Switching away and back reloads the report with the new expenses.
        nav.setSelectedItemId(R.id.action_calculator);
        nav.setSelectedItemId(R.id.action_report);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The total spent must equal the food and hotel sums to within a cent.
                return Math.abs(number(R.id.tripExpenseValue) - food - hotel) < 0.01;
            }
        });
        assertEquals(main.getString(R.string.budgetCurrency, "EUR"),
                ((TextView) main.findViewById(R.id.tripBudgetCurrency)).getText().toString());
        assertEquals(100, number(R.id.tripBudgetValue), 0);
        // The remaining budget is 100 less both converted sums.
        assertEquals(100 - food - hotel, number(R.id.tripTotalValue), 0.01);
        assertFalse(main.findViewById(R.id.emptyReport).isShown());
        PieChart chart = main.findViewById(R.id.chart1);
        assertTrue(chart.isShown());
        // There is one slice per category that has expenses, food before hotel.
        List<PieEntry> slices = chart.getData().getDataSet().getValues();
        assertEquals(2, slices.size());
        assertEquals(main.getString(R.string.expense_category_food), slices.get(0).getLabel());
        assertEquals(food, slices.get(0).getY(), 0.01);
        assertEquals(main.getString(R.string.expense_category_hotel), slices.get(1).getLabel());
        assertEquals(hotel, slices.get(1).getY(), 0.01);
    }

    /** The sums ReportHelper hands on for the trip in EUR, each as it was when handed on. */
    private static List<float[]> sums(long trip) throws Exception {
        final List<float[]> sums = new ArrayList<>();
        // Handler() binds to the calling thread's looper, so messages are handled only while
        // idleUntil runs that looper.
        ReportHelper.getInstance().getExpenseRatio(AppTestSupport.context(), trip, "EUR", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                sums.add(msg.getData().getFloatArray("expenseRatio").clone());
            }
        });
        // Waits only for the first message; callers then assert that exactly one arrived.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !sums.isEmpty();
            }
        });
        return sums;
    }

    @Test
    public void sumsWaitForEveryReply() throws Exception {
        AppTestSupport.startApp();
        // a rate fetched in the background, and nothing in the last category
        long late = AppTestSupport.selectNewTrip("Rome", "GBP", "EUR", 0);
        expense(late, "GBP", 10, ExpenseCategory.FOOD);
        List<float[]> sums = sums(late);
        // A single message, holding the food sum, shows the sums were sent only once the fetched
        // rate was in.
        assertEquals(1, sums.size());
        // 10 GBP at the rounded rate.
        assertEquals(10 * rate("GBP", "EUR"), sums.get(0)[ExpenseCategory.FOOD], 0.01);
        // two expenses in the last category, with their rate stored
        assertTrue(TripHelper.getInstance().fetchCurrency(AppTestSupport.context(), "USD"));
        long many = AppTestSupport.selectNewTrip("Oslo", "USD", "EUR", 0);
        expense(many, "USD", 10, ExpenseCategory.OTHERS);
        expense(many, "USD", 30, ExpenseCategory.OTHERS);
        sums = sums(many);
        assertEquals(1, sums.size());
        // 10 and 30 USD in the same category add up to 40 before conversion.
        assertEquals(40 * rate("USD", "EUR"), sums.get(0)[ExpenseCategory.OTHERS], 0.01);
    }

    @Test
    public void leaveBeforeTheSumsArrive() throws Exception {
        AppTestSupport.startApp();
        // the rate service answers once the report has closed
        final CountDownLatch closed = new CountDownLatch(1);
        final AtomicInteger answered = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below for the service URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    // Each request blocks here until the test counts the latch down.
                    closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The exchange is closed without response headers, so the client gets no rate
                // back.
                exchange.close();
                answered.incrementAndGet();
            }
        });
        slow.start();
        AppTestSupport.pointCurrencyServiceAt("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
        expense(AppTestSupport.selectNewTrip("Rome", "GBP", "EUR", 100), "GBP", 10, ExpenseCategory.FOOD);
        ActivityController<MainActivity> report = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) report.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_report);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed while the rate request is still held by the server.
        report.pause().stop().destroy();
        // Only now may the server answer.
        closed.countDown();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return answered.get() > 0;
            }
        });
        // The looper runs for about half a second, 50 rounds of 10 ms, so any message posted for
        // the destroyed page is handled; the test passes if nothing throws.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Stops the server at once, with no delay for open exchanges.
        slow.stop(0);
    }
}
