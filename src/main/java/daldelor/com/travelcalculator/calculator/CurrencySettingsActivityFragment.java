/*
 * Edits the selected trip's name, budget, budget currency and exchange-rate mode, reading and
 * writing everything through the TripHelper singleton and showing rates from CurrencyRateHelper.
 * onCreateView fills the form from the selected trip and wires a checkbox that switches the trip
 * between the online rate and a custom rate, storing that choice at once. The budget currency is
 * picked in a searchable single-choice dialog whose pending choice lives in selectedBudgetCurrency
 * until OK copies it into the label. The other fields are stored only when saveTripSettings runs,
 * which the hosting activity calls on navigation and back, and which the home menu item also
 * triggers.
 */
package daldelor.com.travelcalculator.calculator;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.Utility;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Implement Setting page for currency, including custom currency rate
 */
public class CurrencySettingsActivityFragment extends Fragment {

    /**
     * budgetCurrency shows the chosen budget currency and is what saveTripSettings stores;
     * sourceCurrency and destinationCurrency only display the trip's currency pair.
     */
    private TextView sourceCurrency, destinationCurrency, budgetCurrency, currencyRateHint;
    private EditText currencyRate, tripName, tripBudget;
    private LinearLayout currencyRateLayout;
    private CheckBox rateCheckbox, locationCheckbox;
    /**
     * Pending dialog choice: starts as the trip's stored budget currency and changes on every list
     * tap, even when the dialog is then cancelled, so a cancelled pick is preselected next time
     * without reaching the label.
     */
    private String selectedBudgetCurrency = "";

    public CurrencySettingsActivityFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when the is_portrait resource is false.
        if (!getResources().getBoolean(R.bool.is_portrait)) {
            inflater.inflate(R.menu.menu_main, menu);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveTripSettings();
                break;
        }
        // The home item is not consumed here; super's result is returned so it can still be
        // handled elsewhere.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the form back to the selected trip. A numeric field that is empty or not a number
     * (such as a lone ".") is not written, so the trip keeps its stored value.
     */
    public void saveTripSettings() {
        Log.d(Utility.TAG, "save Trip Settings");
        // The custom rate is stored under the trip id with its source and destination currencies,
        // and only while the trip is in custom-rate mode, which the checkbox listener has already
        // stored.
        if (TripHelper.getInstance().getSelectedTrip(getActivity()).isUseCustomRate() && isNumber(currencyRate)) {
            double customRate = Double.parseDouble(currencyRate.getText().toString());
            Log.d(Utility.TAG, "save custom rate:" + customRate);
            Log.d(Utility.TAG, "getSourceCurrency:" + TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency());
            Log.d(Utility.TAG, "getDestinationCurrency:" + TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency());
            TripHelper.getInstance().setTripCustomCurrencyRate(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency(), TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency(), customRate);
        }

        // The name is stored exactly as typed, an empty one included.
        TripHelper.getInstance().setTripName(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), tripName.getText().toString());

        if (isNumber(tripBudget)) {
            // The budget is rounded to four decimals before storing, so 1234.56789 is kept as
            // 1234.5679.
            TripHelper.getInstance().setTripBudget(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),
                    CalculatorUtil.round(Double.parseDouble(tripBudget.getText().toString())));
        }

        // Taken from the label text, which changes only when OK is pressed in the currency dialog.
        TripHelper.getInstance().setTripBudgetCurrency(getActivity(),
                TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),
                budgetCurrency.getText().toString());
    }

    /**
     * Double.parseDouble trims surrounding whitespace and also accepts forms such as 1e3, NaN and
     * Infinity, so these count as numbers; empty text throws and gives false.
     */
    private static boolean isNumber(EditText field) {
        try {
            Double.parseDouble(field.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_currency_settings, container, false);
        tripName = (EditText) rootView.findViewById(R.id.tripName);
        tripBudget = (EditText) rootView.findViewById(R.id.tripBudget);
        tripName.setText(TripHelper.getInstance().getSelectedTrip(getActivity()).getName());

        // Shown with at most four decimals and no trailing zeros, so a budget of 1500.0 appears as
        // 1500.
        tripBudget.setText(CalculatorUtil.roundString(TripHelper.getInstance().getSelectedTrip(getActivity()).getBudgetValue()));

        selectedBudgetCurrency = TripHelper.getInstance().getSelectedTrip(getActivity()).getBudgetCurrency();

        // The budget currency label uses the view id sourceCurrency, while the rate's own source
        // label is display_sourceCurrency.
        budgetCurrency = (TextView) rootView.findViewById(R.id.sourceCurrency);
        budgetCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripCurrencyDialog(budgetCurrency);
            }
        });

        budgetCurrency.setText(selectedBudgetCurrency);


        currencyRateLayout = (LinearLayout) rootView.findViewById(R.id.currencyRateLayout);
        currencyRate = (EditText) rootView.findViewById(R.id.currencyRate);
        sourceCurrency = (TextView) rootView.findViewById(R.id.display_sourceCurrency);
        destinationCurrency = (TextView) rootView.findViewById(R.id.display_destinationCurrency);

        currencyRateHint = (TextView) rootView.findViewById(R.id.currencyRateHint);

        rateCheckbox = (CheckBox) rootView.findViewById(R.id.rateCheckbox);
        locationCheckbox = (CheckBox) rootView.findViewById(R.id.locationCheckbox);

        // With matching source and destination currencies there is nothing to convert, so the
        // whole rate section is hidden.
        if (TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency().equals(TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency())) {
            currencyRateLayout.setVisibility(View.GONE);
        } else {
            currencyRateLayout.setVisibility(View.VISIBLE);
            sourceCurrency.setText(getString(R.string.source_currency_unit, TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency()));
            destinationCurrency.setText(TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency());

            // A checked box means the online rate; custom mode leaves it unchecked with an
            // editable field. Both fill the field from CurrencyRateHelper.
            if (TripHelper.getInstance().getSelectedTrip(getActivity()).isUseCustomRate()) {
                //use custom rate
                rateCheckbox.setChecked(false);
                currencyRate.setEnabled(true);
                currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                currencyRateHint.setText(getString(R.string.custom_currency_rate_hint));

            } else {
                //use online rate
                rateCheckbox.setChecked(true);
                currencyRate.setEnabled(false);
                currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                currencyRateHint.setText(getString(R.string.auto_currency_rate_hint, CurrencyRateHelper.getInstance().getLastUpdateTime()));

            }
        }

        // Attached after the initial setChecked calls, so filling the form does not write the rate
        // mode back to the trip.
        rateCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle stores the new mode immediately, unlike the other fields, which wait
                // for saveTripSettings.
                if (isChecked) {
                    //if not use custom rate
                    TripHelper.getInstance().setTripUseCustomCurrencyRate(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), false);
                    currencyRate.setEnabled(false);
                    currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                    currencyRateHint.setText(getString(R.string.auto_currency_rate_hint, CurrencyRateHelper.getInstance().getLastUpdateTime()));

                } else {
                    //use custom rate
                    TripHelper.getInstance().setTripUseCustomCurrencyRate(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), true);
                    currencyRate.setEnabled(true);
                    currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));

                    // Focus and the cursor go to the end of the number so it can be edited
                    // straight away.
                    currencyRate.requestFocus();
                    currencyRate.setSelection(currencyRate.getText().length());

                    currencyRateHint.setText(getString(R.string.custom_currency_rate_hint));
                }
            }
        });

        // The location checkbox is always hidden.
        locationCheckbox.setVisibility(View.GONE);

        return rootView;
    }


    /**
     * Lets the user pick the budget currency from TripHelper's show list; the passed label is
     * updated only on OK.
     */
    private void showTripCurrencyDialog(final TextView sourceCurrencyView) {

        final String[] showCurrencyList = TripHelper.getInstance().getCurrencyShowList();

        final ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_single_choice, showCurrencyList);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_currency_list, null);

        dialogBuilder.setView(dialogView);

        // Shown at once so that dialog.findViewById can reach the inflated views; the others are
        // looked up through dialogView directly.
        final AlertDialog  dialog = dialogBuilder.show();

        ImageView searchIcon = (ImageView) dialog.findViewById(R.id.searchIcon);
        searchIcon.setColorFilter(Color.BLACK);

        final EditText searchCurrency = (EditText) dialogView.findViewById(R.id.searchCurrency);

        final ListView currencyListView = (ListView) dialogView.findViewById(R.id.currencyListView);

        searchCurrency.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering reorders positions, so a checked position would point at another
                // currency; the choice is cleared before ArrayAdapter's built-in filter narrows
                // the list.
                currencyListView.clearChoices();
                currencyAdapter.getFilter().filter(s);
            }
        });

        currencyListView.setAdapter(currencyAdapter);
        currencyListView.setItemsCanFocus(false);
        currencyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Preselects the first entry equal to the pending choice in the unfiltered list; if none
        // matches, nothing is checked.
        for (int i = 0; i < showCurrencyList.length; i++) {
            if (selectedBudgetCurrency.equals(showCurrencyList[i])) {
                currencyListView.setItemChecked(i, true);
                currencyListView.setSelection(i);
                break;
            }
        }
        currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads from the adapter's current filtered list, so a tap in a narrowed
                // list still picks the currency shown at that row.
                selectedBudgetCurrency = currencyAdapter.getItem(position);
            }
        });

        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(Utility.TAG, "select trip budget currency:" + selectedBudgetCurrency);

                // Only the label changes here; the trip keeps its stored budget currency until
                // saveTripSettings runs.
                sourceCurrencyView.setText(selectedBudgetCurrency);

                dialog.dismiss();
            }
        });

        dialog.show();

    }

}
