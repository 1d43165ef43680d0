package daldelor.com.travelcalculator.report;

import android.content.ContentValues;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 19: the report page, empty and with expenses in two currencies converted to the budget currency. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {
    private MainActivity main;

    private void expense(long trip, String currency, double price, int category) {
        ContentValues v = new ContentValues();
        v.put("trip_id", trip);
        v.put("price", price);
        v.put("currency_source", currency);
        v.put("currency_destination", "USD");
        v.put("category", category);
        main.getContentResolver().insert(ExpenseEntry.CONTENT_URI, v);
    }

    private double number(int id) {
        return Double.parseDouble(((TextView) main.findViewById(id)).getText().toString());
    }

    /** The app's rate, rounded to 4 decimals before it converts. */
    private static double rate(String from, String to) throws Exception {
        return Math.round(AppTestSupport.serviceRate(from, to) * 1e4) / 1e4;
    }

    @Test
    public void reportSumsEachCategoryInTheBudgetCurrency() throws Exception {
        AppTestSupport.startApp();
        long trip = AppTestSupport.selectNewTrip("Tokyo", "JPY", "USD", 100);
        TripHelper.getInstance().setTripBudgetCurrency(AppTestSupport.context(), trip, "EUR");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_report);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.emptyReport).isShown();
            }
        });
        assertFalse(main.findViewById(R.id.chart1).isShown());

        expense(trip, "JPY", 9000, ExpenseCategory.FOOD);
        expense(trip, "JPY", 3000, ExpenseCategory.FOOD);
        expense(trip, "USD", 40, ExpenseCategory.HOTEL);
        final double food = 12000 * rate("JPY", "EUR");
        final double hotel = 40 * rate("USD", "EUR");
        nav.setSelectedItemId(R.id.action_calculator);
        nav.setSelectedItemId(R.id.action_report);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(number(R.id.tripExpenseValue) - food - hotel) < 0.01;
            }
        });
        assertEquals(main.getString(R.string.budgetCurrency, "EUR"),
                ((TextView) main.findViewById(R.id.tripBudgetCurrency)).getText().toString());
        assertEquals(100, number(R.id.tripBudgetValue), 0);
        assertEquals(100 - food - hotel, number(R.id.tripTotalValue), 0.01);
        assertFalse(main.findViewById(R.id.emptyReport).isShown());
        PieChart chart = main.findViewById(R.id.chart1);
        assertTrue(chart.isShown());
        List<PieEntry> slices = chart.getData().getDataSet().getValues();
        assertEquals(2, slices.size());
        assertEquals(main.getString(R.string.expense_category_food), slices.get(0).getLabel());
        assertEquals(food, slices.get(0).getY(), 0.01);
        assertEquals(main.getString(R.string.expense_category_hotel), slices.get(1).getLabel());
        assertEquals(hotel, slices.get(1).getY(), 0.01);
    }
}
