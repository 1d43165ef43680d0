/*
 * Lets the user choose the source and destination currencies, and then the rate, for a calculator
 * widget, using a chain of dialogs shown over this activity. onCreate loads the saved widget pair
 * into two fields and opens the source or destination list. Item clicks overwrite those fields,
 * and the confirm buttons pass them to TripHelper and CurrencyRateHelper as asynchronous requests
 * whose Handler callbacks start the next step. On success a step broadcasts an update action.
 * Confirming, cancelling or pressing back all finish the activity and open the home screen.
 */
package daldelor.com.travelcalculator.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.data.Currency;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.trip.TripHelper;

public class CalculatorWidgetSettingActivity extends AppCompatActivity {

    /**
     * Currency codes that the dialogs edit. An item click changes only one of them, but every save
     * writes both, so choosing a new source keeps the stored destination and the reverse.
     */
    private String selectedSourceCurrency = "";
    private String selectedDestinationCurrency = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator_widget_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        selectedSourceCurrency = TripHelper.getInstance().getWidgetSourceCurrency(this);
        selectedDestinationCurrency = TripHelper.getInstance().getWidgetDestinationCurrency(this);

        // The int extra "currency" picks the first dialog. A value of 0 opens the source list, and
        // so does a missing key, because getInt returns 0 then. Any other value opens the
        // destination list.
        int from = getIntent().getExtras().getInt("currency");
        Log.d("ETB", "from:" + from);
        if (from == 0) {
            Log.d("ETB", "selected Source");
            showSourceCurrencyDialog();
        } else {
            Log.d("ETB", "selected Destination");
            showDestinationCurrencyDialog();
        }
    }

    /**
     * Shows the plain currency list and sets a new source. On OK it fetches the value list for
     * that source, saves the pair, fetches a fresh rate, and then returns home.
     */
    private void showSourceCurrencyDialog() {
        String[] showCurrencyList = TripHelper.getInstance().getCurrencyShowList();
        final ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, showCurrencyList);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_currency_list, null);
        dialogBuilder.setView(dialogView);
        // show() creates the dialog's window, so lookups through dialog.findViewById only work
        // after this call.
        final AlertDialog dialog = dialogBuilder.show();

        final ImageView searchIcon = (ImageView)dialog.findViewById(R.id.searchIcon);
        searchIcon.setColorFilter(Color.BLACK);
        final EditText searchCurrency = (EditText)dialogView.findViewById(R.id.searchCurrency);
        final ListView currencyListView = (ListView)dialogView.findViewById(R.id.currencyListView);

        searchCurrency.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Checked positions index the adapter's current rows. Clearing them before the
                // filter narrows the list stops an old position from checking a different
                // currency.
                currencyListView.clearChoices();
                currencyAdapter.getFilter().filter(s);
            }
        });

        // Any editor action, such as Done or Enter, only hides the keyboard. Returning true
        // consumes the action, so the default handling does not run.
        searchCurrency.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchCurrency.getWindowToken(), 0);
                return true;
            }
        });

        currencyListView.setAdapter(currencyAdapter);
        currencyListView.setItemsCanFocus(false);
        currencyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Preselects the saved source by exact match. The loop can use indices from the full array
        // because no filter has run yet. If nothing matches, no row is checked and the loaded
        // value stays in the field.
        for (int i = 0; i < showCurrencyList.length; i++) {
            if (selectedSourceCurrency.equals(showCurrencyList[i])) {
                currencyListView.setItemChecked(i, true);
                currencyListView.setSelection(i);
                break;
            }
        }
        currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItem reads the adapter's filtered rows, so position i is the row the user
                // tapped even while a search is active.
                selectedSourceCurrency = currencyAdapter.getItem(i);
            }
        });

        TextView cancelBtn = (TextView)dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                goToHome();
            }
        });
        TextView okBtn = (TextView)dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ETB", "select currency:" + selectedSourceCurrency);

                // A Handler built without a looper posts to the thread that created it, here the
                // main thread, so its callbacks can touch the dialog and its views.
                Handler callback = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // what 0 means the value list for the new source arrived. The pair is
                        // saved and a rate request follows, and the dialog closes only after that
                        // request answers 0.
                        if (msg.what == 0) {
                            TripHelper.getInstance().setWidgetTripCurrency(CalculatorWidgetSettingActivity.this, selectedSourceCurrency, selectedDestinationCurrency);

                            Handler callback = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        updateWidgetUI();
                                        dialog.dismiss();
                                        goToHome();
                                    }
                                }
                            };
                            CurrencyRateHelper.getInstance().requestCurrencyRate(
                                    CalculatorWidgetSettingActivity.this, selectedSourceCurrency,
                                    selectedDestinationCurrency, true, callback);
                        } else if (msg.what == 1) {
                            // what 1 closes and updates the widget without saving the chosen pair.
                            dialog.dismiss();
                            updateWidgetUI();
                            goToHome();
                        }
                    }
                };
                // The value list is keyed by the chosen source, so this request must finish before
                // the pair is stored.
                TripHelper.getInstance().requestCurrencyValueList(CalculatorWidgetSettingActivity.this, selectedSourceCurrency, callback);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                goToHome();
            }
        });
        dialog.show();
    }

    /**
     * Fetches the value list for the current source first, because each destination row shows its
     * value. The list dialog is built only inside the callback. Its Next button saves the pair and
     * leads to the rate dialog instead of closing.
     */
    private void showDestinationCurrencyDialog() {
        Handler callback = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData() != null) {
                    List<Currency> currencyList = msg.getData().getParcelableArrayList("currencyValueList");
                    final String[] showCurrencyList = new String[currencyList.size()];
                    for (int i = 0; i < currencyList.size(); i++) {
                        // Each row reads "name:value". For example, name EUR with value 0.92
                        // becomes "EUR:0.92". The name must not contain a colon, or the click
                        // handler below would cut it short.
                        showCurrencyList[i] = currencyList.get(i).getName() + ":" + currencyList.get(i).getValue();
                    }
                    final ArrayAdapter<String> currencyAdapter = new ArrayAdapter<String>(CalculatorWidgetSettingActivity.this, R.layout.simple_list_item_single_choice, showCurrencyList);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CalculatorWidgetSettingActivity.this);
                    LayoutInflater inflater = getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_currency_list, null);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog dialog = dialogBuilder.show();

                    final ImageView searchIcon = (ImageView)dialog.findViewById(R.id.searchIcon);
                    searchIcon.setColorFilter(Color.BLACK);
                    final EditText searchCurrency = (EditText)dialogView.findViewById(R.id.searchCurrency);
                    final ListView currencyListView = (ListView)dialogView.findViewById(R.id.currencyListView);

                    searchCurrency.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override
                        public void afterTextChanged(Editable s) {
                            currencyListView.clearChoices();
                            currencyAdapter.getFilter().filter(s);
                        }
                    });

                    searchCurrency.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchCurrency.getWindowToken(), 0);
                            return true;
                        }
                    });

                    currencyListView.setAdapter(currencyAdapter);
                    currencyListView.setItemsCanFocus(false);
                    currencyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    for (int i = 0; i < showCurrencyList.length; i++) {
                        // This is a substring match, so the saved code "EUR" finds "EUR:0.92".
                        // Only the first row that matches is checked.
                        if (showCurrencyList[i].contains(selectedDestinationCurrency)) {
                            currencyListView.setItemChecked(i, true);
                            currencyListView.setSelection(i);
                            break;
                        }
                    }
                    currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Keeps the part before the first colon, so "EUR:0.92" gives "EUR".
                            selectedDestinationCurrency = currencyAdapter.getItem(i).split(":")[0];
                        }
                    });

                    TextView cancelBtn = (TextView)dialogView.findViewById(R.id.cancelBtn);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            goToHome();
                        }
                    });
                    TextView okBtn = (TextView)dialogView.findViewById(R.id.okBtn);
                    // The source list and this list share one layout. Here OK is hidden and Next
                    // is shown, so this dialog does not return home directly.
                    okBtn.setVisibility(View.GONE);
                    TextView nextBtn = (TextView)dialogView.findViewById(R.id.nextBtn);
                    nextBtn.setVisibility(View.VISIBLE);
                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Resets the widget to the online rate before the request. The rate
                            // dialog that follows may switch it back to custom.
                            TripHelper.getInstance().setWidgetUseCustomRate(CalculatorWidgetSettingActivity.this, false);
                            Handler callback = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        // Also clears the custom-rate flag on the selected trip,
                                        // found through getSelectedTrip and its id.
                                        TripHelper.getInstance().setTripUseCustomCurrencyRate(CalculatorWidgetSettingActivity.this, TripHelper.getInstance().getSelectedTrip(CalculatorWidgetSettingActivity.this).getId(), false);
                                        TripHelper.getInstance().setWidgetTripCurrency(CalculatorWidgetSettingActivity.this, selectedSourceCurrency, selectedDestinationCurrency);

                                        Handler callback = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                if (msg.what == 0) {
                                                    updateWidgetUI();
                                                    dialog.dismiss();
                                                    // The rate dialog opens only after the rate request
                                                    // answers 0, so it shows the rate that was just
                                                    // fetched.
                                                    showCustomRateDialog();
                                                }
                                            }
                                        };
                                        CurrencyRateHelper.getInstance().requestCurrencyRate(
                                                CalculatorWidgetSettingActivity.this, selectedSourceCurrency,
                                                selectedDestinationCurrency, true, callback);
                                        Log.d("ETB", "select currency:" + selectedDestinationCurrency);
                                        // The list dialog closes as soon as the rate request is
                                        // sent, before its answer. The later dismiss call then
                                        // acts on a dialog that is already closed.
                                        dialog.dismiss();
                                    }
                                }
                            };
                            TripHelper.getInstance().requestCurrencyValueList(CalculatorWidgetSettingActivity.this, selectedSourceCurrency, callback);
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            goToHome();
                        }
                    });
                    dialog.show();
                }
            }
        };
        // Uses selectedSourceCurrency as it was loaded in onCreate, because this dialog never
        // changes the source.
        TripHelper.getInstance().requestCurrencyValueList(CalculatorWidgetSettingActivity.this, selectedSourceCurrency, callback);
    }

    /**
     * Chooses between the online rate and a custom one for the saved widget pair. It reads the
     * pair back from TripHelper rather than from the fields. OK stores the number in the field and
     * returns home.
     */
    private void showCustomRateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_rate, null);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.show();

        final LinearLayout currencyRateLayout = (LinearLayout)dialog.findViewById(R.id.currencyRateLayout);
        final EditText currencyRate = (EditText)dialog.findViewById(R.id.currencyRate);
        TextView sourceCurrency = (TextView)dialog.findViewById(R.id.display_sourceCurrency);
        TextView destinationCurrency = (TextView)dialog.findViewById(R.id.display_destinationCurrency);
        final TextView currencyRateHint = (TextView)dialog.findViewById(R.id.currencyRateHint);
        CheckBox rateCheckbox = (CheckBox)dialog.findViewById(R.id.rateCheckbox);

        // When source and destination are equal, the rate row is hidden. The widget flag and the
        // field are then left as they were, though the checkbox listener is still attached.
        if (TripHelper.getInstance().getWidgetSourceCurrency(this).equals(TripHelper.getInstance().getWidgetDestinationCurrency(this))) {
            currencyRateLayout.setVisibility(View.GONE);
        } else {
            currencyRateLayout.setVisibility(View.VISIBLE);
            sourceCurrency.setText(getString(R.string.source_currency_unit, TripHelper.getInstance().getWidgetSourceCurrency(this)));
            destinationCurrency.setText(TripHelper.getInstance().getWidgetDestinationCurrency(this));
            // The dialog opens in online mode: the flag is false, the box is checked, and the
            // read-only field shows the online rate, rounded. setChecked runs before the listener
            // is attached, so it starts no callback here.
            TripHelper.getInstance().setWidgetUseCustomRate(this, false);
            rateCheckbox.setChecked(true);
            currencyRate.setEnabled(false);
            currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(this, true)));
            currencyRateHint.setText(getString(R.string.auto_currency_rate_hint, CurrencyRateHelper.getInstance().getLastUpdateTime()));
        }

        rateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean useOnlineCurrencyRate) {
                // Checked means online rate. Each toggle writes the flag at once, so the choice is
                // kept even if OK later refuses the field.
                if (useOnlineCurrencyRate) {
                    TripHelper.getInstance().setWidgetUseCustomRate(CalculatorWidgetSettingActivity.this, false);
                    currencyRate.setEnabled(false);
                    currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(CalculatorWidgetSettingActivity.this, true)));
                    currencyRateHint.setText(getString(R.string.auto_currency_rate_hint, CurrencyRateHelper.getInstance().getLastUpdateTime()));
                } else {
                    TripHelper.getInstance().setWidgetUseCustomRate(CalculatorWidgetSettingActivity.this, true);
                    currencyRate.setEnabled(true);
                    // Custom mode starts the editable field at the current online rate and puts
                    // the cursor at its end, so the user can edit that number.
                    currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(CalculatorWidgetSettingActivity.this, true)));
                    currencyRate.requestFocus();
                    currencyRate.setSelection(currencyRate.getText().length());
                    currencyRateHint.setText(getString(R.string.custom_currency_rate_hint));
                }
            }
        });

        TextView okBtn = (TextView)dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field's value is saved as the custom rate in both modes. The choice between
                // online and custom is stored separately through setWidgetUseCustomRate. A field
                // that is empty or not a number is refused and the dialog stays open.
                double customRate;
                try {
                    customRate = Double.parseDouble(currencyRate.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // The rate is saved before the widget broadcast, so the widget refresh can read
                // the new value.
                dialog.dismiss();
                TripHelper.getInstance().setWidgetCustomRate(CalculatorWidgetSettingActivity.this, customRate);
                updateWidgetUI();
                goToHome();
            }
        });
        TextView cancelBtn = (TextView)dialogView.findViewById(R.id.cancelBtn);
        // INVISIBLE hides the button but keeps its space, and hidden views get no taps. This
        // leaves OK, back or a touch outside the dialog as the ways to close it.
        cancelBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                goToHome();
            }
        });
        // Runs when the dialog is cancelled by back or a touch outside it, not when dismiss() is
        // called.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                goToHome();
            }
        });
        dialog.show();
    }

    /**
     * Sends an implicit broadcast with only the action "UPDATE_UI" and no extras. Receivers that
     * listen for that action are expected to redraw from the saved settings.
     */
    private void updateWidgetUI() {
        Intent updateWidgetIntent = new Intent();
        updateWidgetIntent.setAction("daldelor.com.travelcalculator.widget.UPDATE_UI");
        sendBroadcast(updateWidgetIntent);
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity. goToHome calls finish again, which does nothing on
        // an activity that is finishing, and then opens the launcher.
        super.onBackPressed();
        goToHome();
    }

    /**
     * Finishes before opening the launcher, so the settings activity is not left behind the home
     * screen.
     */
    private void goToHome() {
        finish();

        // MAIN with the HOME category resolves to the home screen app.
        Intent intent= new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        startActivity(intent);
    }
}
