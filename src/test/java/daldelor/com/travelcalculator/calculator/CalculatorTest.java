/*
 * Drives the calculator page of MainActivity by clicking its key cells, then checks the top and
 * bottom amounts and the expense rows it writes. Each test starts the app fresh, selects a new EUR
 * to USD trip, and works out the rate the page should use from the service's table. setUp waits on
 * the main looper until the bottom currency reads USD, so the trip's pair has reached the page
 * before any key is pressed.
 */
package daldelor.com.travelcalculator.calculator;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;

import static org.junit.Assert.assertEquals;

/** The calculator page: calculate and convert, charge an expense, and the key rules. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    /**
     * The character at each index names the key whose cell is at the same index in CELLS: x
     * multiplies, C clears, D deletes and $ charges. Both have 19 entries.
     */
    private static final String KEYS = "0123456789.+-x/=CD$";
    private static final int[] CELLS = {R.id.cal_0, R.id.cal_1, R.id.cal_2, R.id.cal_3, R.id.cal_4, R.id.cal_5,
            R.id.cal_6, R.id.cal_7, R.id.cal_8, R.id.cal_9, R.id.cal_dot, R.id.cal_add, R.id.cal_minus,
            R.id.cal_multiple, R.id.cal_divide, R.id.cal_equal, R.id.cal_ce, R.id.cal_delete, R.id.cal_charge};
    private MainActivity main;
    private long trip;
    private double rate;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        trip = AppTestSupport.selectNewTrip("Paris", "EUR", "USD", 500);
        // the app keeps rates rounded to 4 decimals
        rate = Math.round(AppTestSupport.serviceRate("EUR", "USD") * 1e4) / 1e4;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.bottomCurrency).equals("USD");
            }
        });
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Presses the keys named by KEYS, then returns the top amount. */
    private String press(String keys) {
        for (char key : keys.toCharArray()) {
            // Each cell holds a view with id button that takes the click. A character not in KEYS
            // gives index -1 and an ArrayIndexOutOfBoundsException.
            main.findViewById(CELLS[KEYS.indexOf(key)]).findViewById(R.id.button).performClick();
        }
        return text(R.id.upCurrencyNum);
    }

    @Test
    public void calculateAndConvert() {
        assertEquals("EUR", text(R.id.upCurrency));
        // Pressing x evaluates the pending 12 + 3, so 15 is shown while the multiply waits.
        assertEquals("15", press("12+3x"));
        assertEquals("x", text(R.id.upCurrencySymbol));
        assertEquals("30", press("2="));
        assertEquals("", text(R.id.upCurrencySymbol));
        // The bottom amount is the top amount times the rate, checked to within 1e-4.
        assertEquals(30 * rate, Double.parseDouble(text(R.id.bottomCurrencyNum)), 1e-4);
        assertEquals("3.5", press("C7/2="));
        assertEquals(3.5 * rate, Double.parseDouble(text(R.id.bottomCurrencyNum)), 1e-4);
        assertEquals("0", press("C"));
        assertEquals("0", text(R.id.bottomCurrencyNum));
    }

    @Test
    public void keyRules() {
        assertEquals("another operator replaces the pending one", "7", press("9+-2="));
        // The assertion after this one expects 2= to give 4, which is what 8 / 2 gives.
        assertEquals("no division by zero", "0", press("C8/0="));
        assertEquals("4", press("2="));
        assertEquals("a second dot is ignored", "1.5", press("C1.5."));
        assertEquals("0.25", press("C.25"));
        // D removes the last digit: 125 becomes 12.
        assertEquals("12", press("C125D"));
        assertEquals("delete on one digit", "0", press("C7D"));
        assertEquals("0", text(R.id.bottomCurrencyNum));
        // Deleting the + leaves 9, so the 3 that follows is appended, giving 93.
        assertEquals("delete cancels the operator", "93", press("9+D3="));
        assertEquals("a lone dot after an operator is 0", "1", press("C1+.="));
        // 3 - 5 gives -2, and deleting its single digit leaves 0 rather than "-".
        assertEquals("delete on a one-digit negative", "0", press("C3-5=D"));
    }

    @Test
    public void chargeAddsAnExpense() {
        // Charging 25.5 should add one expense row for this trip with the trip's pair and the
        // rounded rate, then reset both amounts to 0.
        press("C25.5$");
        Cursor c = main.getContentResolver().query(ExpenseEntry.CONTENT_URI, null, "trip_id=?",
                new String[]{String.valueOf(trip)}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(25.5, c.getDouble(c.getColumnIndex("price")), 1e-9);
        assertEquals("EUR", c.getString(c.getColumnIndex("currency_source")));
        assertEquals("USD", c.getString(c.getColumnIndex("currency_destination")));
        assertEquals(rate, c.getDouble(c.getColumnIndex("currency_rate")), 1e-9);
        c.close();
        assertEquals("0", text(R.id.upCurrencyNum));
        assertEquals("0", text(R.id.bottomCurrencyNum));
    }
}
