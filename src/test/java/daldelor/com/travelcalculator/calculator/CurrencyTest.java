/*
 * Robolectric tests that drive the calculator on MainActivity and CurrencySettingsActivity through
 * their views. Each test then checks both the numbers on screen and the trip that TripHelper reads
 * back. Every test starts from the state setUp builds: a new JPY to USD trip is selected, the
 * activity is set up and 100 is keyed in, so each expected bottom value is 100 times a rate. Rates
 * come from AppTestSupport.serviceRate and arrive asynchronously, so checks poll with idleUntil.
 * Dialogs are reached with ShadowDialog.getLatestDialog, so a step must open its dialog just
 * before it looks the dialog up.
 */
package daldelor.com.travelcalculator.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.trip.Trip;
import daldelor.com.travelcalculator.trip.TripHelper;

import static daldelor.com.travelcalculator.AppTestSupport.context;
import static daldelor.com.travelcalculator.AppTestSupport.idleUntil;
import static daldelor.com.travelcalculator.AppTestSupport.selectNewTrip;
import static daldelor.com.travelcalculator.AppTestSupport.serviceRate;
import static daldelor.com.travelcalculator.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The currencies: source currency, destination and rate, swap, and the trip settings. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {
    /**
     * The calculator activity built in setUp; key, text and shows100At read and click its views.
     */
    private MainActivity main;
    /**
     * Row id of the trip setUp creates, passed to TripHelper when a test reads back a stored
     * custom rate.
     */
    private long trip;

    /** A JPY to USD trip open in the calculator, 100 typed. */
    @Before
    public void setUp() throws Exception {
        startApp();
        // The fourth argument is the trip budget, which is not used by the calculator checks here.
        trip = selectNewTrip("Tokyo", "JPY", "USD", 1000);
        // The activity is built only after the trip is selected, so it opens on the JPY to USD
        // pair.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the source label before typing, so the keys land on the loaded trip rather
        // than an empty screen.
        idleUntil(() -> text(main, R.id.upCurrency).equals("JPY"));
        // Three presses type 1, 0, 0, which gives the 100 that shows100At expects.
        key(R.id.cal_1);
        key(R.id.cal_0);
        key(R.id.cal_0);
    }

    /**
     * Reads the current text of a view by id; a view that is not a TextView fails with
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void key(int cell) {
        // A keypad cell is a layout that holds a view with the id button, so the click goes to
        // that inner view and not to the cell.
        main.findViewById(cell).findViewById(R.id.button).performClick();
    }

    /** The bottom line shows 100 at the service's rate, as the app rounds it (4 decimals). */
    private boolean shows100At(double rate) {
        // The rate is rounded to 4 decimals before it is multiplied, for example 0.00667 gives
        // round(66.7) = 67, then 100 * 67 / 10000.0 = 0.67. That value is compared with the parsed
        // bottom text within 1e-6.
        return Math.abs(Double.parseDouble(text(main, R.id.bottomCurrencyNum)) - 100 * Math.round(rate * 10000) / 10000.0) < 1e-6;
    }

    private Trip trip() {
        // Looks the selected trip up again on each call, so each assertion reads the trip as it
        // stands after the step before it.
        return TripHelper.getInstance().getSelectedTrip(context());
    }

    /** Types into the open list dialog's search field and taps the one row left. */
    private static Dialog search(String typed) throws Exception {
        // The caller must have opened the currency list just before, because this takes whichever
        // dialog was shown last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchCurrency)).setText(typed);
        ListView list = dialog.findViewById(R.id.currencyListView);
        // Polls until the filter leaves exactly one row, so the click below cannot pick a wrong
        // currency while filtering is still in progress.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // Clicks position 0, the only row left after the wait.
        list.performItemClick(null, 0, 0);
        // The dialog is returned so the caller can confirm with the button its flow uses, okBtn or
        // nextBtn.
        return dialog;
    }

    @Test
    public void pickSourceCurrency() throws Exception {
        // Tapping the top currency opens the currency list; "eu" narrows it to EUR and OK confirms
        // it.
        main.findViewById(R.id.upCurrency).performClick();
        search("eu").findViewById(R.id.okBtn).performClick();
        double rate = serviceRate("EUR", "USD");
        // Changing the source recomputes the bottom value with the EUR to USD rate, so the test
        // waits for that value.
        idleUntil(() -> shows100At(rate));
        assertEquals("EUR", text(main, R.id.upCurrency));
        // The pick is saved to the trip as its source, and the destination stays USD.
        assertEquals("EUR", trip().getSourceCurrency());
        assertEquals("USD", trip().getDestinationCurrency());
    }

    @Test
    public void pickDestinationWithOnlineThenCustomRate() throws Exception {
        main.findViewById(R.id.bottomCurrency).performClick();
        // The list dialog may appear only after the looper has run, so the test waits for it
        // before reading it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog list = ShadowDialog.getLatestDialog();
        // Before any search, the list's first row is AUD, and its text begins with the code
        // followed by a colon.
        assertTrue(((ListView) list.findViewById(R.id.currencyListView)).getAdapter().getItem(0).toString().startsWith("AUD:"));
        // Next, not OK, confirms the destination and goes on to the rate dialog that is checked
        // below.
        search("eur").findViewById(R.id.nextBtn).performClick();
        double online = serviceRate("JPY", "EUR");
        idleUntil(() -> shows100At(online));
        assertEquals("EUR", text(main, R.id.bottomCurrency));
        assertEquals("EUR", trip().getDestinationCurrency());

        Dialog rateDialog = ShadowDialog.getLatestDialog();
        // The newest dialog must differ from the list and still be showing: it is the rate dialog
        // that Next opened.
        assertTrue(rateDialog != list && rateDialog.isShowing());
        ((CheckBox) rateDialog.findViewById(R.id.rateCheckbox)).setChecked(false);
        ((EditText) rateDialog.findViewById(R.id.currencyRate)).setText("");
        // With the online rate unchecked, pressing OK on an empty custom rate leaves the dialog
        // open.
        rateDialog.findViewById(R.id.okBtn).performClick();
        assertTrue("an empty rate is refused", rateDialog.isShowing());
        ((EditText) rateDialog.findViewById(R.id.currencyRate)).setText("0.5");
        rateDialog.findViewById(R.id.okBtn).performClick();
        // 100 at the custom rate 0.5 gives 50, shown without decimals.
        assertEquals("50", text(main, R.id.bottomCurrencyNum));
        assertTrue(trip().isUseCustomRate());
        // The custom rate is stored per trip and per currency pair, so it is read back for this
        // trip's JPY to EUR pair.
        assertEquals(0.5, TripHelper.getInstance().getTripCustomCurrencyRate(context(), trip, "JPY", "EUR"), 0);
        // Another 0 makes the input 1000, and 1000 * 0.5 shows 500, so the custom rate stays in
        // use for later input.
        key(R.id.cal_0);
        assertEquals("500", text(main, R.id.bottomCurrencyNum));
    }

    @Test
    public void swapCurrencies() throws Exception {
        // There is no wait here: the JPY to USD result must already be on screen when setUp ends.
        assertTrue(shows100At(serviceRate("JPY", "USD")));
        // The exchange key swaps the pair on screen and in the stored trip.
        key(R.id.cal_exchange);
        double reversed = serviceRate("USD", "JPY");
        // The label and the value at the reversed rate are polled together, because they can
        // update at different times.
        idleUntil(() -> text(main, R.id.upCurrency).equals("USD") && shows100At(reversed));
        assertEquals("JPY", text(main, R.id.bottomCurrency));
        assertEquals("USD", trip().getSourceCurrency());
        assertEquals("JPY", trip().getDestinationCurrency());
        // The typed amount stays 100 in the top field and is not replaced by the converted value.
        assertEquals("100", text(main, R.id.upCurrencyNum));
    }

    @Test
    public void tripSettingsSavedOnBackAndUp() throws Exception {
        // the calculator shown again after the expense tab is the page the result refreshes
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_expense);
        nav.setSelectedItemId(R.id.action_calculator);
        // The options menu item starts CurrencySettingsActivity. Its intent is captured so it can
        // both build that activity and later carry the result back.
        shadowOf(main).clickMenuItem(R.id.action_currency_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Built with the captured intent, as the system would launch it.
        CurrencySettingsActivity settings = Robolectric.buildActivity(CurrencySettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.tripName)).setText("Kyoto");
        ((EditText) settings.findViewById(R.id.tripBudget)).setText("12.34567");
        settings.findViewById(R.id.sourceCurrency).performClick();
        // The currency picked on this screen is the budget currency, which is checked as EUR
        // below.
        search("eu").findViewById(R.id.okBtn).performClick();
        ((CheckBox) settings.findViewById(R.id.rateCheckbox)).setChecked(false);
        ((EditText) settings.findViewById(R.id.currencyRate)).setText("0.007");
        // Back is what stores the edits and finishes with RESULT_OK; the assertions after it
        // depend on that.
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Kyoto", trip().getName());
        assertEquals(12.3457, trip().getBudgetValue(), 0);
        assertEquals("EUR", trip().getBudgetCurrency());
        assertTrue(trip().isUseCustomRate());
        // The result is delivered to MainActivity by hand, as the system would, so the activity
        // reloads its title and rate.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Kyoto", main.getTitle().toString());
        // 100 at the custom rate 0.007 gives 0.7.
        assertEquals("0.7", text(main, R.id.bottomCurrencyNum));

        // the toolbar's up arrow saves too, back on the online rate
        settings = Robolectric.buildActivity(CurrencySettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.tripName)).setText("Osaka");
        ((EditText) settings.findViewById(R.id.tripBudget)).setText("");
        ((CheckBox) settings.findViewById(R.id.rateCheckbox)).setChecked(true);
        // The up arrow is found as an ImageButton child of the toolbar and clicked.
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(settings.isFinishing());
        assertEquals("Osaka", trip().getName());
        assertEquals("an emptied budget keeps the stored one", 12.3457, trip().getBudgetValue(), 0);
        // Checking the online rate box turns the custom rate flag off when the settings are saved.
        assertFalse(trip().isUseCustomRate());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        // After this result, the bottom value is back at the service's rate.
        assertTrue(shows100At(serviceRate("JPY", "USD")));
    }
}
