/*
 * Robolectric tests for the home-screen calculator widget. Each test stores a widget currency pair
 * or selects a trip, places a widget through ShadowAppWidgetManager, and clicks keys on the view
 * built from its remote views. It then checks the displayed amounts, the stored widget settings
 * and the trip and expense rows in the content provider. After every click the main looper is
 * idled so each key's broadcast is handled in turn. Expected rates are the service's rates rounded
 * as the app rounds them, so the checks follow whatever rates the service returns.
 */
package daldelor.com.travelcalculator.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.calculator.MainActivity;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.ExpenseEntry;
import daldelor.com.travelcalculator.data.TravelCalculatorContract.TripEntry;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget placed by the app widget manager, its keys clicked (each sends its own
 * broadcast), its currency settings, swap and charge. Robolectric shows only the updates sent to
 * a widget id, so the amount lines are read from the widget's state.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Every test reads and writes the app's stored widget settings and provider rows through this
     * context.
     */
    private final Context app = AppTestSupport.context();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Set by place(); keys() clicks inside it, so a test must place a widget before pressing any
     * key.
     */
    private View widget;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 100 ms of Robolectric's clock,
        // such as the broadcast sent by a key's click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the background rate requests have answered. */
    private static void settle() throws Exception {
        // Fifty rounds give 5 s of looper time and at least 0.5 s of real time. The real sleep
        // lets work on other threads finish and post its results, which the next idle then runs.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private void place() throws Exception {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget makes a new widget id for CalculatorWidget with the simple layout, and
        // getViewFor returns the view built for that id. Settling afterwards lets the work started
        // by placing finish before any key is pressed.
        widget = manager.getViewFor(manager.createWidget(CalculatorWidget.class, R.layout.calculator_simple_widget));
        settle();
    }

    private void keys(int... ids) throws Exception {
        for (int id : ids) {
            // Each click fires that key's own broadcast. Idling after every click makes the widget
            // handle the keys in the order given.
            widget.findViewById(id).performClick();
            idle();
        }
        settle();
    }

    private static String shown(String field) throws Exception {
        // The field is looked up by name, and get(null) needs it to be static, so a renamed or
        // instance field makes the test throw rather than fail an assertion.
        Field f = CalculatorWidget.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** The service's rate as the app keeps it (4 decimals). */
    private static double quote(String pair) throws Exception {
        // Splits a six-letter pair at index 3: "USDEUR" gives serviceRate("USD", "EUR"), so only
        // three-letter codes work here.
        return CalculatorUtil.round(AppTestSupport.serviceRate(pair.substring(0, 3), pair.substring(3)));
    }

    @Test
    public void calculatorKeys() throws Exception {
        // Stored before place() so that the widget's first update already uses USD over EUR.
        TripHelper.getInstance().setWidgetTripCurrency(app, "USD", "EUR");
        place();
        // a dot on the empty display, first or after an operator, starts "0."
        keys(R.id.cal_dot, R.id.cal_5, R.id.cal_add, R.id.cal_dot, R.id.cal_equal);
        // The equation 0.5 + 0. gives 0.5.
        assertEquals("0.5", shown("upCurrencyNumTxt"));
        keys(R.id.cal_ce);
        keys(R.id.cal_1, R.id.cal_2, R.id.cal_add, R.id.cal_3, R.id.cal_equal);
        assertEquals("15", shown("upCurrencyNumTxt"));
        // The lower line is the upper amount times the rounded USD→EUR rate, checked to 4
        // decimals: 15 × quote.
        assertEquals(Double.parseDouble(shown("bottomCurrencyNumTxt")), 15 * quote("USDEUR"), 0.0001);
        // An operator key settles the pending one first: 15 × 2 shows 30 when minus is pressed,
        // then 30 − 6 shows 24 on divide, and 24 / 4 gives 6.
        keys(R.id.cal_multiple, R.id.cal_2, R.id.cal_minus);
        assertEquals("30", shown("upCurrencyNumTxt"));
        keys(R.id.cal_6, R.id.cal_divide);
        assertEquals("24", shown("upCurrencyNumTxt"));
        keys(R.id.cal_4, R.id.cal_equal);
        assertEquals("6", shown("upCurrencyNumTxt"));
        // After a result, a dot extends it rather than starting "0.": "6" becomes "6.", then
        // "6.5", and delete removes only the last character.
        keys(R.id.cal_dot, R.id.cal_5, R.id.cal_delete);
        assertEquals("6.", shown("upCurrencyNumTxt"));
        keys(R.id.cal_ce);
        assertEquals("0", shown("upCurrencyNumTxt"));
        // The sum 3 − 5 gives −2, and deleting its single digit must leave "0" rather than a lone
        // minus sign.
        keys(R.id.cal_3, R.id.cal_minus, R.id.cal_5, R.id.cal_equal, R.id.cal_delete);
        assertEquals("delete on a one-digit negative", "0", shown("upCurrencyNumTxt"));
    }

    /**
     * Clicks the first entry in the latest dialog's currency list whose text starts with prefix,
     * and fails the test if no entry does. The caller presses the dialog's button afterwards.
     */
    private ListView pick(String prefix) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.currencyListView);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().startsWith(prefix)) {
                list.performItemClick(null, i, i);
                return list;
            }
        }
        throw new AssertionError(prefix + " not listed");
    }

    @Test
    public void currenciesAndCustomRate() throws Exception {
        long id = AppTestSupport.selectNewTrip("Tokyo", "USD", "EUR", 0);
        place();
        // Clears the broadcasts sent while placing, so that get(0) below is the one sent by the
        // settings activity.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // The extra "currency" 0 edits the widget's source currency, and 1 below edits the
        // destination, as the GBP and JPY checks that follow show.
        Intent source = new Intent(app, CalculatorWidgetSettingActivity.class).putExtra("currency", 0);
        CalculatorWidgetSettingActivity act = Robolectric.buildActivity(CalculatorWidgetSettingActivity.class, source).setup().get();
        pick("GBP");
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.okBtn).performClick();
        settle();
        assertEquals("GBP", TripHelper.getInstance().getWidgetSourceCurrency(app));
        // Choosing a source stores the service's GBP→EUR quote for the widget, rounded as the app
        // keeps it.
        assertEquals(quote("GBPEUR"), TripHelper.getInstance().getWidgetCurrencyRate(app), 0.0001);
        assertEquals(CalculatorWidget.UPDATE_UI, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // OK both stores the choice and closes the settings activity.
        assertTrue(act.isFinishing());

        Intent destination = new Intent(app, CalculatorWidgetSettingActivity.class).putExtra("currency", 1);
        act = Robolectric.buildActivity(CalculatorWidgetSettingActivity.class, destination).setup().get();
        settle();
        pick("JPY:");
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.nextBtn).performClick();
        settle();
        AlertDialog rateDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) rateDialog.findViewById(R.id.rateCheckbox)).setChecked(false);
        ((EditText) rateDialog.findViewById(R.id.currencyRate)).setText("");
        rateDialog.findViewById(R.id.okBtn).performClick();
        assertTrue("an empty rate is refused", rateDialog.isShowing());
        ((EditText) rateDialog.findViewById(R.id.currencyRate)).setText("0.5");
        rateDialog.findViewById(R.id.okBtn).performClick();
        settle();
        assertTrue(TripHelper.getInstance().getWidgetUseCustomRate(app));
        // The chosen pair is also written to the selected trip, keeping GBP from the first choice,
        // and MainActivity then shows the same pair.
        assertEquals("GBP JPY", trip(id));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("GBP", ((TextView) main.findViewById(R.id.upCurrency)).getText().toString());
        assertEquals("JPY", ((TextView) main.findViewById(R.id.bottomCurrency)).getText().toString());

        // 10 × the typed 0.5 gives 5, so the widget uses the custom rate and not the service's
        // quote.
        keys(R.id.cal_1, R.id.cal_0);
        assertEquals("5", shown("bottomCurrencyNumTxt"));
    }

    /** The trip row's pair, "source destination". */
    private String trip(long id) {
        // The row must exist, because getString throws on an empty cursor.
        Cursor c = cr.query(TripEntry.CONTENT_URI, null, "_id=?", new String[]{"" + id}, null);
        c.moveToFirst();
        String pair = c.getString(c.getColumnIndex("currency_source")) + " " + c.getString(c.getColumnIndex("currency_destination"));
        c.close();
        return pair;
    }

    @Test
    public void swap() throws Exception {
        // The trip starts as USD→EUR while the widget pair is GBP→JPY, so the "JPY GBP" checks
        // below can only come from the swap.
        long id = AppTestSupport.selectNewTrip("Tokyo", "USD", "EUR", 0);
        TripHelper.getInstance().setWidgetTripCurrency(app, "GBP", "JPY");
        place();
        // Exchange reverses the widget pair, writes it to the selected trip, and recalculates 100
        // at the reversed rate.
        keys(R.id.cal_1, R.id.cal_0, R.id.cal_0, R.id.cal_exchange);
        assertEquals("JPY GBP", trip(id));
        // The rate that CurrencyRateHelper keeps, read with the true flag, is now the JPY→GBP
        // quote.
        assertEquals(quote("JPYGBP"), CurrencyRateHelper.getInstance().getCurrencyRate(app, true), 0.0001);
        assertEquals(100 * quote("JPYGBP"), Double.parseDouble(shown("bottomCurrencyNumTxt")), 0.01);

        // the next update keeps the reversed pair and its rate
        app.sendBroadcast(new Intent(CalculatorWidget.UPDATE_UI));
        settle();
        assertEquals("JPY", TripHelper.getInstance().getWidgetSourceCurrency(app));
        keys(R.id.cal_1, R.id.cal_0, R.id.cal_0);
        assertEquals(100 * quote("JPYGBP"), Double.parseDouble(shown("bottomCurrencyNumTxt")), 0.01);
        // Charging after the swap records the reversed pair and its rate on the expense.
        keys(R.id.cal_charge);
        Cursor c = cr.query(ExpenseEntry.CONTENT_URI, null, "trip_id=?", new String[]{"" + id}, null);
        c.moveToFirst();
        assertEquals("JPY GBP", c.getString(c.getColumnIndex("currency_source")) + " " + c.getString(c.getColumnIndex("currency_destination")));
        assertEquals(quote("JPYGBP"), c.getDouble(c.getColumnIndex("currency_rate")), 0.0001);
        c.close();
    }

    @Test
    public void charge() throws Exception {
        long id = AppTestSupport.selectNewTrip("Tokyo", "USD", "EUR", 0);
        // The expense takes the widget's GBP→JPY pair, not the trip's USD→EUR one.
        TripHelper.getInstance().setWidgetTripCurrency(app, "GBP", "JPY");
        place();
        // Charging 25 stores exactly one expense for the selected trip, with the upper amount as
        // its price, and resets the display to "0".
        keys(R.id.cal_2, R.id.cal_5, R.id.cal_charge);
        Cursor c = cr.query(ExpenseEntry.CONTENT_URI, null, "trip_id=?", new String[]{"" + id}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(25, c.getDouble(c.getColumnIndex("price")), 0.001);
        assertEquals("GBP", c.getString(c.getColumnIndex("currency_source")));
        assertEquals("JPY", c.getString(c.getColumnIndex("currency_destination")));
        assertEquals(quote("GBPJPY"), c.getDouble(c.getColumnIndex("currency_rate")), 0.0001);
        c.close();
        assertEquals("0", shown("upCurrencyNumTxt"));

        // With no trip selected (-1), charge shows the select-trip toast and writes nothing, so
        // the count over all expenses stays at 1.
        TripHelper.getInstance().setCurrentTrip(app, -1);
        keys(R.id.cal_3, R.id.cal_charge);
        assertEquals(app.getString(R.string.widget_select_trip), ShadowToast.getTextOfLatestToast());
        c = cr.query(ExpenseEntry.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
