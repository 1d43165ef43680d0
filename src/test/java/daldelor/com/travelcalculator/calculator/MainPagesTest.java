/*
 * Robolectric tests that move MainActivity between its pages and check which fragment sits in the
 * page container. In portrait the pages are chosen through the bottom navigation, and in landscape
 * through the toolbar menu. page idles the main looper so pending fragment transactions are
 * applied, then returns the class of the single visible fragment whose view is inside
 * R.id.fragment. Each test recreates the activity partway through to check that the chosen page
 * survives the rebuild, and looks views up again afterwards.
 */
package daldelor.com.travelcalculator.calculator;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import daldelor.com.travelcalculator.AppTestSupport;
import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.expense.ExpenseActivityFragment;
import daldelor.com.travelcalculator.report.ReportActivityFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving between the pages of MainActivity, in portrait and landscape, and through a rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
    /**
     * Kept as a controller so tests can call recreate; get returns the new instance after that.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.selectNewTrip("Rome", "EUR", "USD", 300);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the first page's fragment transaction run before any test inspects the container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one page visible in the page container. */
    private Class<?> page() {
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> shown = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // Only fragments whose view's parent is the page container count, so fragments shown
            // elsewhere in the layout are ignored.
            if (f.isVisible() && ((View) f.getView().getParent()).getId() == R.id.fragment) {
                assertNull("two pages shown", shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    private boolean calculatorPaneShown() {
        View card = controller.get().findViewById(R.id.calculator_container);
        // Both the card and the number field inside it must be shown; isShown is false if any
        // ancestor is hidden.
        return card.isShown() && controller.get().findViewById(R.id.upCurrencyNum).isShown();
    }

    private void menu(int id) {
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item with that id is performed, so the
        // assert also proves that the menu has the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void bottomNavigationInPortrait() {
        assertEquals(CalculatorActivityFragment.class, page());
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_expense);
        assertEquals(ExpenseActivityFragment.class, page());
        nav.setSelectedItemId(R.id.action_report);
        assertEquals(ReportActivityFragment.class, page());

        controller.recreate();
        assertEquals(ReportActivityFragment.class, page());
        // Looked up again because recreate built a new activity with new views.
        nav = controller.get().findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_calculator);
        assertEquals(CalculatorActivityFragment.class, page());
    }

    @Test
    @Config(qualifiers = "land")
    public void toolbarMenuInLandscape() {
        // In landscape the first page is the expense list, with the calculator pane shown beside
        // it.
        assertEquals(ExpenseActivityFragment.class, page());
        assertTrue(calculatorPaneShown());
        menu(R.id.action_expense_report);
        assertEquals(ReportActivityFragment.class, page());
        // The report page hides the calculator pane.
        assertFalse(calculatorPaneShown());
        menu(R.id.action_currency_settings);
        assertEquals(CurrencySettingsActivityFragment.class, page());

        controller.recreate();
        assertEquals(CurrencySettingsActivityFragment.class, page());
        menu(R.id.action_expense_llist);
        assertEquals(ExpenseActivityFragment.class, page());
        // Going back to the expense list shows the calculator pane again.
        assertTrue(calculatorPaneShown());
    }
}
