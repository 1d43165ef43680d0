/*
 * Hosts the main screen for the selected trip, or closes itself and opens TripActivity when no
 * trip is selected. Four page fragments are built once in a list indexed by the PAGE_ constants.
 * changeTab shows one of them in the main container, hides the previous one, and reuses any
 * instance the fragment manager already holds under the class-name tag. The bottom navigation
 * switches among calculator, expense list and report. On non-portrait layouts the calculator also
 * sits in a right pane, and the toolbar menu switches pages, including currency settings.
 * currentIndex is saved across recreation so the same page reopens, and a REQUEST_MAIN_PAGE result
 * refreshes the title and the visible page.
 */
package daldelor.com.travelcalculator.calculator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.Space;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.expense.ExpenseActivityFragment;
import daldelor.com.travelcalculator.report.ReportActivityFragment;
import daldelor.com.travelcalculator.sync.SyncAdapter;
import daldelor.com.travelcalculator.trip.TripActivity;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * The main activity for the TravelCalculator app
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Bundle key under which currentIndex is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String CURRENT_PAGE = "currentPage";
    private BottomNavigationView mBottomNavigationView;
    /**
     * The page currently shown in the main container. changeTab hides it before showing the next
     * one, and the toolbar menu and onActivityResult check its type to decide what to save or
     * refresh.
     */
    private Fragment mCurrentFragment;
    /**
     * These indices are also positions in fragmentArrayList, so they must follow the order of the
     * adds in initFragment: calculator 0, expense list 1, report 2, currency settings 3.
     */
    private final int PAGE_CALCULATOR = 0;
    private final int PAGE_EXPENSE_LIST = 1;
    private final int PAGE_REPORT = 2;
    private final int PAGE_SETTING = 3;
    private ArrayList<Fragment> fragmentArrayList;
    /**
     * Index of the page last passed to changeTab; saving it on recreation lets the restored
     * activity reopen the same page.
     */
    private int currentIndex = 0;
    /**
     * Looked up only on non-portrait layouts. The toolbar menu hides this card and the spacer for
     * the report and settings pages and shows them again for the expense list and search.
     */
    private CardView cardView;
    private Space space;

    /**
     * The only request code that onActivityResult acts on.
     */
    private final int REQUEST_MAIN_PAGE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A negative id means no trip is selected. The activity finishes before inflating any
        // layout and starts TripActivity in its place, so none of the setup in the else branch
        // runs.
        if (TripHelper.getInstance().getSelectedTrip(this).getId() < 0) {
            // no selected trip, go to create new trip page
            finish();
            Intent goTripIntent = new Intent();
            goTripIntent.setClass(this, TripActivity.class);
            startActivity(goTripIntent);

        } else {
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
            initFragment();
            // On a fresh start the first page depends on the is_portrait resource. For example,
            // when it is false the orientation is locked to sensor landscape and the expense list
            // opens first, because the calculator is placed in the right pane further down.
            if (savedInstanceState == null) {
                if (getResources().getBoolean(R.bool.is_portrait)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    changeTab(PAGE_CALCULATOR);

                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    changeTab(PAGE_EXPENSE_LIST);
                }
            } else {
                // After recreation the fragment manager can already hold the pages under their
                // class-name tags, and changeTab looks those up first. Passing true skips the
                // report refresh during the restore.
                currentIndex = savedInstanceState.getInt(CURRENT_PAGE);
                changeTab(currentIndex, true);
            }
            mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

            mBottomNavigationView.setOnNavigationItemSelectedListener(
                    new BottomNavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                            if (item.getItemId() == R.id.action_calculator) {
                                Log.d("ETB", "go Calculator page");
                                changeTab(PAGE_CALCULATOR);
                            } else if (item.getItemId() == R.id.action_expense) {
                                Log.d("ETB", "go Expense List page");
                                // Choosing the expense list also starts an immediate sync before
                                // switching to it.
                                SyncAdapter.syncImmediately(MainActivity.this);
                                changeTab(PAGE_EXPENSE_LIST);
                            } else if (item.getItemId() == R.id.action_report) {
                                Log.d("ETB", "go Report page");
                                changeTab(PAGE_REPORT);
                            }
                            // Returning true lets the navigation view mark the tapped item as
                            // selected.
                            return true;
                        }
                    });


            setTitle(TripHelper.getInstance().getSelectedTrip(this).getName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            toolbar.setNavigationIcon(R.drawable.home);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home icon closes this activity instead of navigating up.
                    finish();
                }
            });

            if (!getResources().getBoolean(R.bool.is_portrait)) {
                cardView = (CardView) findViewById(R.id.calculator_container);
                space = (Space) findViewById(R.id.layout_center);

                // show right pane
                showRightPane();

                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // save settings (for trip settings)
                        if (mCurrentFragment instanceof CurrencySettingsActivityFragment) {
                            CurrencySettingsActivityFragment myFragment = (CurrencySettingsActivityFragment) mCurrentFragment;
                            myFragment.saveTripSettings();
                            // The title is reread after the settings are saved so it shows the
                            // stored name of the selected trip.
                            setTitle(TripHelper.getInstance().getSelectedTrip(MainActivity.this).getName());
                        }


                        // Each menu item both switches the page and sets the card and spacer
                        // visibility. Search switches to the expense list first, so
                        // mCurrentFragment is an ExpenseActivityFragment by the time its search
                        // view is opened.
                        if (item.getItemId() == R.id.action_expense_llist) {
                            SyncAdapter.syncImmediately(MainActivity.this);
                            cardView.setVisibility(View.VISIBLE);
                            space.setVisibility(View.VISIBLE);
                            changeTab(PAGE_EXPENSE_LIST);
                        } else if (item.getItemId() == R.id.action_expense_report) {
                            cardView.setVisibility(View.GONE);
                            space.setVisibility(View.GONE);
                            changeTab(PAGE_REPORT);
                        } else if (item.getItemId() == R.id.action_currency_settings) {
                            cardView.setVisibility(View.GONE);
                            space.setVisibility(View.GONE);
                            changeTab(PAGE_SETTING);
                        } else if (item.getItemId() == R.id.action_search) {
                            cardView.setVisibility(View.VISIBLE);
                            space.setVisibility(View.VISIBLE);
                            changeTab(PAGE_EXPENSE_LIST);
                            if (mCurrentFragment instanceof ExpenseActivityFragment) {
                                ExpenseActivityFragment myFragment = (ExpenseActivityFragment) mCurrentFragment;
                                myFragment.showSearchView();
                            }
                        }

                        return true;
                    }
                });
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(CURRENT_PAGE, currentIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the four page fragments only once; a later call keeps the existing list. The order of
     * the adds defines what each PAGE_ index means.
     */
    private void initFragment() {
        if (fragmentArrayList == null) {
            Log.d("ETB", "init Fragments");
            fragmentArrayList = new ArrayList<>(3);
            fragmentArrayList.add(new CalculatorActivityFragment());
            fragmentArrayList.add(new ExpenseActivityFragment());
            fragmentArrayList.add(new ReportActivityFragment());
            fragmentArrayList.add(new CurrencySettingsActivityFragment());
        }
    }

    /**
     * Places the calculator into the right_fragment container. It prefers an instance the fragment
     * manager holds under the calculator's class-name tag over the list's own instance, adds the
     * fragment with that tag if it is not added yet, and otherwise just shows it.
     */
    private void showRightPane() {
        Log.d("ETB", "show Right Pane");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentArrayList.get(PAGE_CALCULATOR).getClass().getName());
        if (fragment == null) {
            fragment = fragmentArrayList.get(PAGE_CALCULATOR);
        }

        if (!fragment.isAdded()) {
            ft.add(R.id.right_fragment, fragment, fragment.getClass().getName());
        } else {
            ft.show(fragment);
        }
        ft.commit();
    }

    private void changeTab(int index) {
        changeTab(index, false);
    }

    /**
     * Switches the main container in one transaction: hide mCurrentFragment, find the target by
     * its class-name tag (falling back to the list's instance), then add it with that tag or show
     * it. Example: going from the expense list (1) to the report (2) a second time hides the
     * expense fragment, shows the existing report fragment and calls refreshUI on it. With
     * isSaveInstance true, as during a restore, the refresh is skipped.
     */
    private void changeTab(int index, boolean isSaveInstance) {
        Log.d("ETB", "changeTab:" + index);
        // Updated before the transaction so onSaveInstanceState always records the page just
        // chosen.
        currentIndex = index;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (mCurrentFragment != null) {
            ft.hide(mCurrentFragment);
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentArrayList.get(currentIndex).getClass().getName());

        if (fragment == null) {
            fragment = fragmentArrayList.get(index);
        }

        mCurrentFragment = fragment;
        if (!fragment.isAdded()) {
            ft.add(R.id.fragment, fragment, fragment.getClass().getName());
        } else {
            ft.show(fragment);
            if (!isSaveInstance && index == PAGE_REPORT) {
                ReportActivityFragment myFragment = (ReportActivityFragment) fragment;
                myFragment.refreshUI();
            }
        }
        ft.commit();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_MAIN_PAGE is handled: the title is reread, and the calculator or report
        // page shown in the main container refreshes its currency data.
        switch (requestCode) {
            case REQUEST_MAIN_PAGE:
                setTitle(TripHelper.getInstance().getSelectedTrip(this).getName());
                //refresh Report Page if changed currency set by setting page
                // mCurrentFragment, as the container also holds the hidden pages
                if (mCurrentFragment instanceof CalculatorActivityFragment) {
                    CalculatorActivityFragment myFragment = (CalculatorActivityFragment) mCurrentFragment;
                    myFragment.refreshCurrency();
                } else if (mCurrentFragment instanceof ReportActivityFragment) {
                    ReportActivityFragment myFragment = (ReportActivityFragment) mCurrentFragment;
                    myFragment.refreshUI();
                }
                break;

            default:
                break;
        }
    }


}
