/*
 * Runs a two-line currency calculator. The keypad edits the top amount, and each change converts
 * it into the bottom amount using the rate that CurrencyRateHelper holds for the selected trip's
 * currency pair. Key handlers feed typeNum, doCalculate and deleteNum, which keep pending-operator
 * state in tmpAction, leftNum and the symbol text; every write to the display goes through
 * updateView, so the string fields stay in step with the views. The currency pickers, the swap key
 * and the custom-rate dialog make asynchronous TripHelper and CurrencyRateHelper requests, and
 * their Handler callbacks save the trip's currencies and then convert again. The charge key saves
 * the top amount as an expense row through the content resolver and then resets the calculator.
 */
package daldelor.com.travelcalculator.calculator;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.data.Currency;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.expense.ExpensePayType;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Calculator state lives in plain string fields rather than in the views, so it can be written to
 * the saved-instance bundle and read without parsing view text.
 */
public class CalculatorActivityFragment extends Fragment {
    /**
     * Operator waiting to be applied ("+", "-", "x" or "/"), or "" when none is pending.
     * doCalculate receives it as lastAction and resets it to "" after "=".
     */
    private String tmpAction = "";
    /**
     * Left operand, either as typed or as the previous result; "" means no operand is stored yet.
     */
    private String leftNum = "";
    /**
     * Right operand. It is set only while a pending operation is computed and is emptied right
     * after.
     */
    private String rightNum = "";
    private TextView upCurrencyTxt;
    private TextView bottomCurrencyTxt;
    private TextView upCurrencyNum;
    private TextView bottomCurrencyNum;
    private TextView upCurrencySymbol;
    /**
     * Source currency, either picked in the source dialog or loaded from the trip. It pre-checks
     * the source list and is passed to every trip-currency save.
     */
    private String selectedSourceCurrency = "";
    /**
     * Destination currency code: the part before ":" of the picked list entry, or the value loaded
     * from the trip.
     */
    private String selectedDestinationCurrency = "";
    /**
     * Copy of the top amount text. The arithmetic and the conversion read it instead of the
     * TextView, and it is saved across recreation.
     */
    private String upCurrencyNumTxt = "0";
    /**
     * Copy of the bottom converted amount. It is not saved in the bundle, because refreshCurrency
     * recomputes it from the top amount once a rate arrives.
     */
    private String bottomCurrencyNumTxt = "0";
    /**
     * Copy of the operator symbol. It is nonempty from an operator key until the next digit key
     * clears it.
     */
    private String upCurrencySymbolTxt = "";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the two must use the same names for
     * the state to come back.
     */
    private final String CURRENT_UP_CURRENCY = "upCurrency";
    private final String CURRENT_CURRENCY_SYMBOL = "currencySymbol";
    private final String CURRENT_CURRENCY_LEFT_NUM = "leftNum";
    private final String CURRENT_CURRENCY_RIGHT_NUM = "rightNum";
    private final String CURRENT_CURRENCY_TMP_ACTION = "tmpAction";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The resource boolean varies by configuration, so in the other orientation no items are
        // inflated and this fragment offers no menu actions.
        if (getResources().getBoolean(R.bool.is_portrait)) {
            //inflate menu layout only on portrait mode
            inflater.inflate(R.menu.menu_main, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the currency settings item is handled here.
        int id = item.getItemId();

        //---set appropriate action to each item on the menu---//
        if (id == R.id.action_currency_settings) {
            // Started through the activity, so the result for request code 0 arrives in the
            // activity's onActivityResult, not in this fragment's.
            Intent intent = new Intent();
            intent.setClass(getActivity(), CurrencySettingsActivity.class);
            getActivity().startActivityForResult(intent, 0, null);
        }
        // Every item, including the one handled above, falls through to the superclass, so the
        // return value is whatever Fragment gives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // Restore value
        if (savedInstanceState != null) {
            Log.d("ETB", "Calculator Fragment restore instanceState");
            // Restores the top amount, symbol, both operands and the pending operator;
            // onCreateView then pushes them into the new views through updateView.
            upCurrencyNumTxt = savedInstanceState.getString(CURRENT_UP_CURRENCY);
            upCurrencySymbolTxt = savedInstanceState.getString(CURRENT_CURRENCY_SYMBOL);
            leftNum = savedInstanceState.getString(CURRENT_CURRENCY_LEFT_NUM);
            rightNum = savedInstanceState.getString(CURRENT_CURRENCY_RIGHT_NUM);
            tmpAction = savedInstanceState.getString(CURRENT_CURRENCY_TMP_ACTION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        Log.d("ETB", "Calculator Fragment save instanceState");
        // Only the calculator state is saved. The currency labels and the bottom amount are
        // rebuilt when onCreateView asks for the rate again and its callback runs refreshCurrency.
        savedInstanceState.putString(CURRENT_UP_CURRENCY, upCurrencyNumTxt);
        savedInstanceState.putString(CURRENT_CURRENCY_SYMBOL, upCurrencySymbolTxt);
        savedInstanceState.putString(CURRENT_CURRENCY_LEFT_NUM, leftNum);
        savedInstanceState.putString(CURRENT_CURRENCY_RIGHT_NUM, rightNum);
        savedInstanceState.putString(CURRENT_CURRENCY_TMP_ACTION, tmpAction);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_calculator, container, false);

        // These five views are the display. Their ids are what updateView checks when it decides
        // which string field to update.
        upCurrencyTxt = (TextView) rootView.findViewById(R.id.upCurrency);
        bottomCurrencyTxt = (TextView) rootView.findViewById(R.id.bottomCurrency);
        upCurrencyNum = (TextView) rootView.findViewById(R.id.upCurrencyNum);
        bottomCurrencyNum = (TextView) rootView.findViewById(R.id.bottomCurrencyNum);
        upCurrencySymbol = (TextView) rootView.findViewById(R.id.upCurrencySymbol);

        // Tapping a currency label opens its picker. Confirming a destination also saves the pair
        // and can open the custom-rate dialog.
        upCurrencyTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSourceCurrencyDialog(upCurrencyTxt, bottomCurrencyTxt);
            }
        });

        bottomCurrencyTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDestinationCurrencyDialog(upCurrencyTxt, bottomCurrencyTxt);
            }
        });

        // Shows the restored values, or "0" on a fresh start. After recreation the bottom stays
        // "0" until refreshCurrency converts the restored top amount.
        updateView(upCurrencyNum, upCurrencyNumTxt);
        updateView(bottomCurrencyNum, bottomCurrencyNumTxt);
        upCurrencySymbol.setText(upCurrencySymbolTxt);

        // Each key is an included layout whose children share the ids button, text or image, so
        // the children are looked up inside each key's own layout.
        final RelativeLayout cal_0_layout = (RelativeLayout) rootView.findViewById(R.id.cal_0);
        final RelativeLayout cal_1_layout = (RelativeLayout) rootView.findViewById(R.id.cal_1);
        final RelativeLayout cal_2_layout = (RelativeLayout) rootView.findViewById(R.id.cal_2);
        final RelativeLayout cal_3_layout = (RelativeLayout) rootView.findViewById(R.id.cal_3);
        final RelativeLayout cal_4_layout = (RelativeLayout) rootView.findViewById(R.id.cal_4);
        final RelativeLayout cal_5_layout = (RelativeLayout) rootView.findViewById(R.id.cal_5);
        final RelativeLayout cal_6_layout = (RelativeLayout) rootView.findViewById(R.id.cal_6);
        final RelativeLayout cal_7_layout = (RelativeLayout) rootView.findViewById(R.id.cal_7);
        final RelativeLayout cal_8_layout = (RelativeLayout) rootView.findViewById(R.id.cal_8);
        final RelativeLayout cal_9_layout = (RelativeLayout) rootView.findViewById(R.id.cal_9);
        final RelativeLayout cal_dot_layout = (RelativeLayout) rootView.findViewById(R.id.cal_dot);
        final RelativeLayout cal_equal_layout = (RelativeLayout) rootView.findViewById(R.id.cal_equal);
        final RelativeLayout cal_charge_layout = (RelativeLayout) rootView.findViewById(R.id.cal_charge);
        final RelativeLayout cal_multiple_layout = (RelativeLayout) rootView.findViewById(R.id.cal_multiple);
        final RelativeLayout cal_add_layout = (RelativeLayout) rootView.findViewById(R.id.cal_add);
        final RelativeLayout cal_minus_layout = (RelativeLayout) rootView.findViewById(R.id.cal_minus);
        final RelativeLayout cal_exchange_layout = (RelativeLayout) rootView.findViewById(R.id.cal_exchange);
        final RelativeLayout cal_ce_layout = (RelativeLayout) rootView.findViewById(R.id.cal_ce);
        final RelativeLayout cal_delete_layout = (RelativeLayout) rootView.findViewById(R.id.cal_delete);
        final RelativeLayout cal_divide_layout = (RelativeLayout) rootView.findViewById(R.id.cal_divide);

        // Digit and dot buttons get their listener later through a shared tag-based listener; the
        // other keys get their own listener below.
        ImageButton cal_0_Btn = (ImageButton) cal_0_layout.findViewById(R.id.button);
        ImageButton cal_1_Btn = (ImageButton) cal_1_layout.findViewById(R.id.button);
        ImageButton cal_2_Btn = (ImageButton) cal_2_layout.findViewById(R.id.button);
        ImageButton cal_3_Btn = (ImageButton) cal_3_layout.findViewById(R.id.button);
        ImageButton cal_4_Btn = (ImageButton) cal_4_layout.findViewById(R.id.button);
        ImageButton cal_5_Btn = (ImageButton) cal_5_layout.findViewById(R.id.button);
        ImageButton cal_6_Btn = (ImageButton) cal_6_layout.findViewById(R.id.button);
        ImageButton cal_7_Btn = (ImageButton) cal_7_layout.findViewById(R.id.button);
        ImageButton cal_8_Btn = (ImageButton) cal_8_layout.findViewById(R.id.button);
        ImageButton cal_9_Btn = (ImageButton) cal_9_layout.findViewById(R.id.button);
        ImageButton cal_dot_Btn = (ImageButton) cal_dot_layout.findViewById(R.id.button);

        // Delete, the four operators, "=", clear, charge and swap each call one helper that reads
        // and writes the shared state fields.
        ImageButton cal_delete_Btn = (ImageButton) cal_delete_layout.findViewById(R.id.button);
        cal_delete_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteNum();
            }
        });

        ImageButton cal_add_Btn = (ImageButton) cal_add_layout.findViewById(R.id.button);
        cal_add_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addNum();
            }
        });

        ImageButton cal_minus_Btn = (ImageButton) cal_minus_layout.findViewById(R.id.button);
        cal_minus_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                minusNum();
            }
        });

        ImageButton cal_multiple_Btn = (ImageButton) cal_multiple_layout.findViewById(R.id.button);
        cal_multiple_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                multipleNum();
            }
        });

        ImageButton cal_divide_Btn = (ImageButton) cal_divide_layout.findViewById(R.id.button);
        cal_divide_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                divideNum();
            }
        });

        ImageButton cal_equal_Btn = (ImageButton) cal_equal_layout.findViewById(R.id.button);
        cal_equal_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                equalNum();
            }
        });

        ImageButton cal_ce_Btn = (ImageButton) cal_ce_layout.findViewById(R.id.button);
        cal_ce_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearNum();
            }
        });

        ImageButton cal_charge_Btn = (ImageButton) cal_charge_layout.findViewById(R.id.button);
        cal_charge_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ETB", "charge expense");
                // chargeNum and doChargeAnimation both read upCurrencyNumTxt, so they have to run
                // before clearNum resets it to "0".
                chargeNum();
                if (getResources().getBoolean(R.bool.is_portrait)) {
                    //display change expense animation only on portrait mode
                    doChargeAnimation(rootView);
                }
                clearNum();
            }
        });


        ImageButton cal_exchange_Btn = (ImageButton) cal_exchange_layout.findViewById(R.id.button);
        cal_exchange_Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ETB", "exchange currency");
                // The swap is asynchronous: the labels change only after both requests in
                // exchangeNum succeed.
                exchangeNum();
            }
        });

        // Each tag carries its key's character. String.valueOf turns Integer 7 into "7", and the
        // dot's tag is already ".", so one listener serves all eleven keys.
        cal_0_Btn.setTag(0);
        cal_1_Btn.setTag(1);
        cal_2_Btn.setTag(2);
        cal_3_Btn.setTag(3);
        cal_4_Btn.setTag(4);
        cal_5_Btn.setTag(5);
        cal_6_Btn.setTag(6);
        cal_7_Btn.setTag(7);
        cal_8_Btn.setTag(8);
        cal_9_Btn.setTag(9);
        cal_dot_Btn.setTag(".");

        View.OnClickListener calculatorOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                //don't allow add other number when expense reach limit
                if (upCurrencyNum.length() >= 10) {
                    Toast.makeText(getActivity(), getString(R.string.expense_length_limit_hint), Toast.LENGTH_SHORT).show();
                } else {
                    typeNum(String.valueOf(v.getTag()));
                }
            }
        };

        cal_0_Btn.setOnClickListener(calculatorOnClickListener);
        cal_1_Btn.setOnClickListener(calculatorOnClickListener);
        cal_2_Btn.setOnClickListener(calculatorOnClickListener);
        cal_3_Btn.setOnClickListener(calculatorOnClickListener);
        cal_4_Btn.setOnClickListener(calculatorOnClickListener);
        cal_5_Btn.setOnClickListener(calculatorOnClickListener);
        cal_6_Btn.setOnClickListener(calculatorOnClickListener);
        cal_7_Btn.setOnClickListener(calculatorOnClickListener);
        cal_8_Btn.setOnClickListener(calculatorOnClickListener);
        cal_9_Btn.setOnClickListener(calculatorOnClickListener);
        // The dot shares the digit listener, and typeNum decides whether a second dot is allowed.
        cal_dot_Btn.setOnClickListener(calculatorOnClickListener);

        TextView cal_0_Text = (TextView) cal_0_layout.findViewById(R.id.text);
        TextView cal_1_Text = (TextView) cal_1_layout.findViewById(R.id.text);
        TextView cal_2_Text = (TextView) cal_2_layout.findViewById(R.id.text);
        TextView cal_3_Text = (TextView) cal_3_layout.findViewById(R.id.text);
        TextView cal_4_Text = (TextView) cal_4_layout.findViewById(R.id.text);
        TextView cal_5_Text = (TextView) cal_5_layout.findViewById(R.id.text);
        TextView cal_6_Text = (TextView) cal_6_layout.findViewById(R.id.text);
        TextView cal_7_Text = (TextView) cal_7_layout.findViewById(R.id.text);
        TextView cal_8_Text = (TextView) cal_8_layout.findViewById(R.id.text);
        TextView cal_9_Text = (TextView) cal_9_layout.findViewById(R.id.text);
        TextView cal_dot_Text = (TextView) cal_dot_layout.findViewById(R.id.text);

        TextView cal_equal_Text = (TextView) cal_equal_layout.findViewById(R.id.text);
        ImageView cal_charge_Image = (ImageView) cal_charge_layout.findViewById(R.id.image);
        TextView cal_add_Text = (TextView) cal_add_layout.findViewById(R.id.text);
        TextView cal_multiple_Text = (TextView) cal_multiple_layout.findViewById(R.id.text);

        ImageView cal_exchange_Image = (ImageView) cal_exchange_layout.findViewById(R.id.image);
        TextView cal_ce_Text = (TextView) cal_ce_layout.findViewById(R.id.text);
        TextView cal_delete_Text = (TextView) cal_delete_layout.findViewById(R.id.text);
        TextView cal_divide_Text = (TextView) cal_divide_layout.findViewById(R.id.text);
        TextView cal_minus_Text = (TextView) cal_minus_layout.findViewById(R.id.text);


        // Key captions come from string resources, while charge and swap use tinted icons instead
        // of text.
        cal_0_Text.setText(R.string.number_0);
        cal_1_Text.setText(R.string.number_1);
        cal_2_Text.setText(R.string.number_2);
        cal_3_Text.setText(R.string.number_3);
        cal_4_Text.setText(R.string.number_4);
        cal_5_Text.setText(R.string.number_5);
        cal_6_Text.setText(R.string.number_6);
        cal_7_Text.setText(R.string.number_7);
        cal_8_Text.setText(R.string.number_8);
        cal_9_Text.setText(R.string.number_9);
        cal_dot_Text.setText(R.string.number_DOT);

        cal_equal_Text.setText(R.string.number_EQUAL);
        cal_charge_Image.setImageResource(R.drawable.charge);
        cal_charge_Image.setColorFilter(getResources().getColor(R.color.colorText));

        cal_ce_Text.setText(R.string.number_CLEAR);
        cal_delete_Text.setText(R.string.number_DELETE);
        cal_exchange_Image.setImageResource(R.drawable.exchange);
        cal_exchange_Image.setColorFilter(getResources().getColor(R.color.colorText));
        cal_add_Text.setText(R.string.number_ADD);
        cal_minus_Text.setText(R.string.number_MINUS);
        cal_multiple_Text.setText(R.string.number_MULTITPLE);
        cal_divide_Text.setText(R.string.number_DIVIDE);

        // setOnClickListener keeps a single listener, so these replace the identical ones set
        // above.
        upCurrencyTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSourceCurrencyDialog(upCurrencyTxt, bottomCurrencyTxt);
            }
        });

        bottomCurrencyTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDestinationCurrencyDialog(upCurrencyTxt, bottomCurrencyTxt);
            }
        });

        updateView(upCurrencyNum, upCurrencyNumTxt);
        updateView(bottomCurrencyNum, bottomCurrencyNumTxt);
        upCurrencySymbol.setText(upCurrencySymbolTxt);

        // new Handler() binds to the looper of the thread that runs onCreateView, which is the
        // main thread, so refreshCurrency updates views on the UI thread when the helper posts
        // what 0.
        Handler callback = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    refreshCurrency();
                }
            }
        };

        // Requests the rate for the selected trip's pair. Only a message with what 0 triggers the
        // refresh; any other value leaves the labels as they are.
        CurrencyRateHelper.getInstance().requestCurrencyRate(getActivity(),
                TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency(),
                TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency(), callback);

        //---load google ad banner---//
        initAdmob(rootView);
        return rootView;
    }

    /**
     * Ad failures are caught and logged, so a missing ad view or a load error does not stop the
     * calculator from being shown.
     */
    private void initAdmob(View rootView) {
        try {
            //Initiate the Google AdView
            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            // The ad view is made visible before the request; on a load error it stays visible
            // with nothing loaded.
            mAdView.setVisibility(View.VISIBLE);
            // Create an ad request. Check logcat output for the hashed device ID to
            // get test ads on a physical device. e.g.
            // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("3B259E6BF44279E45BED8B831957F8E")
                    .build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("ETB", "ad banner load failed:" + e);
        }
    }

    /**
     * Every write to the three display views must go through here so that the matching string
     * field stays equal to the shown text. A view with any other id only gets its text set.
     */
    private void updateView(TextView view, String renewTxt) {
        if (view.getId() == R.id.upCurrencyNum) {
            upCurrencyNumTxt = renewTxt;
        } else if (view.getId() == R.id.bottomCurrencyNum) {
            bottomCurrencyNumTxt = renewTxt;
        } else if (view.getId() == R.id.upCurrencySymbol) {
            upCurrencySymbolTxt = renewTxt;
        }

        view.setText(renewTxt);
    }

    /**
     * Applies the operator chosen earlier and shows the new one. tmpAction holds that earlier
     * operator, and leftNum holds the stored left operand, "" when there is none. The symbol text
     * marks that an operator was just pressed and no digit has been typed since. Example: 12, "+",
     * 3, "=" stores "12", computes 12 + 3 = 15, shows "15" and clears the symbol, the operands and
     * tmpAction.
     */
    private void doCalculate(String action, String lastAction) {
        // With "/" pending and the display at zero ("0", "0." or "0.00"), every operator and "="
        // is ignored and all state is left as it is, so a division by zero is never computed. The
        // user has to type a nonzero divisor or clear.
        if (lastAction.equals("/") && upCurrencyNumTxt.matches("0+\\.?0*"))
            return;

        // This branch runs when no operator is showing (a digit was typed since the last one) or
        // when no left operand is stored. Otherwise an operator is pending and only the else-if
        // below applies, which means "=" right after an operator does nothing.
        if (upCurrencySymbolTxt.equals("") || leftNum.equals("")) {
            if (!upCurrencySymbolTxt.equals(action)){
                updateView(upCurrencySymbol, action);
                // First operand: the shown number becomes leftNum and the operator waits. For
                // example, "12" then "+" stores "12".
                if (leftNum.equals("")) {
                    leftNum = upCurrencyNumTxt;
                } else {
                    rightNum = upCurrencyNumTxt;
                    // doAction receives the pending operator, not the key just pressed. For
                    // example, "12", "+", "3", "x" computes 12 + 3 and leaves "x" pending with
                    // leftNum "15".
                    double result = CalculatorUtil.doAction(lastAction, Double.parseDouble(leftNum), Double.parseDouble(rightNum));
                    String resultNum = CalculatorUtil.roundString(result);

                    // A roundString result ending in ".0" loses that suffix, so "15.0" becomes
                    // "15". "15.05" contains ".0" but ends in "05", so it is kept.
                    if (resultNum.contains(".0")) {
                        String tmp = resultNum.substring(resultNum.length() - 2, resultNum.length());
                        Log.d("ETB", "tmp:" + tmp);
                        if (tmp.equals(".0")) {
                            resultNum = resultNum.replace(".0", "");
                        }
                    }

                    updateView(upCurrencyNum, resultNum);

                    // Each new result is converted at once, so the bottom amount follows the
                    // running total.
                    if (!upCurrencyNumTxt.equals("")) {
                        doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
                    }
                    updateView(upCurrencySymbol, action);
                    leftNum = resultNum;
                    rightNum = "";
                }
                // "=" ends the calculation. The symbol and operands are cleared, so the next
                // operator key stores the result as a fresh leftNum.
                if (action.equals("=")) {
                    updateView(upCurrencySymbol, "");
                    leftNum = "";
                    rightNum = "";
                    // so a "/" just applied no longer blocks the next operator on a zero result
                    tmpAction = "";
                } else {
                    tmpAction = action;
                }
            }
        } else if (!action.equals("=")) {
            // an operator is already pending: only replace it
            updateView(upCurrencySymbol, action);
            // The next computation uses the replacement operator. For example, "12", "+", "-",
            // "3", "=" computes 12 - 3.
            tmpAction = action;
        }
    }

    private void typeNum(String newNum) {
        // The first digit after an operator clears both the symbol and the display, so the shown
        // result is replaced rather than extended. For example, "15" with "+" shown, then "4",
        // shows "4".
        if (!upCurrencySymbolTxt.equals("")) {
            updateView(upCurrencySymbol, "");
            updateView(upCurrencyNum, "");
        }

        // This value is read after the clear above, so a dot in the replaced result does not block
        // "." in the new operand. A second dot in the same operand is dropped.
        String currentType = upCurrencyNumTxt;
        if (currentType.contains(".") && newNum.equals(".")) {
            return;
        }

        boolean isAppend = false;
        // A lone "0" is replaced by the first nonzero digit ("0" then "7" gives "7"). It stays a
        // single "0" when another "0" is typed, and becomes "0." when "." is typed, as does the
        // empty display after an operator.
        if (currentType.equals("0")) {
            if (!newNum.equals(".")) {
                if (newNum.equals("0")){
                    isAppend = false;
                }else {
                    updateView(upCurrencyNum, newNum);
                }
            }else{
                isAppend = true;
            }
        }else{
            isAppend = true;
        }


        if (isAppend) {
            // An empty display followed by "." becomes "0."; in every other case the key is
            // appended, so "12" and "5" give "125".
            updateView(upCurrencyNum, (upCurrencyNumTxt.equals("") && newNum.equals(".") ? "0" : upCurrencyNumTxt) + newNum);
        }

        // Conversion is skipped while the input is "" or only ".", because Double.valueOf cannot
        // parse either; after the append above it is neither. An input such as ".5" parses as 0.5.
        if (!upCurrencyNumTxt.equals("") && !upCurrencyNumTxt.equals(".")) {
            Log.d("ETB", "upCurrencyNumTxt:" + upCurrencyNumTxt);
            doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
        }
    }

    /**
     * Converts the given top amount with CalculatorUtil.doExchangeAction and writes the rounded
     * result to the bottom, dropping a trailing ".0" the same way doCalculate does. Callers pass
     * the rate CurrencyRateHelper returns at the moment of the call.
     */
    private void doExchange(double upCurrency, double exchangeRate) {
        double exchange_result = CalculatorUtil.doExchangeAction(upCurrency, exchangeRate);
        Log.d("ETB", "exchange_result:" + exchange_result);
        String resultexchangeNum = CalculatorUtil.roundString(exchange_result);
        Log.d("ETB", "resultexchangeNum:" + resultexchangeNum);

        if (resultexchangeNum.contains(".0")) {
            String tmp = resultexchangeNum.substring(resultexchangeNum.length() - 2, resultexchangeNum.length());
            Log.d("ETB", "tmp:" + tmp);
            if (tmp.equals(".0")) {
                resultexchangeNum = resultexchangeNum.replace(".0", "");
            }
        }
        // Going through updateView keeps bottomCurrencyNumTxt equal to the shown conversion.
        updateView(bottomCurrencyNum, resultexchangeNum);
    }

    /**
     * Returns to the start state: both displays show "0", and there are no operands, no pending
     * operator and no symbol.
     */
    private void clearNum() {
        updateView(upCurrencyNum, "0");
        updateView(bottomCurrencyNum, "0");

        leftNum = "";
        rightNum = "";
        tmpAction = "";
        updateView(upCurrencySymbol, "");
    }

    /**
     * With an operator shown, delete cancels it and forgets the left operand, leaving the
     * displayed number as the input to edit. Otherwise it removes the last character, and a single
     * digit, with or without a minus sign, becomes "0" with the bottom reset too. Examples: "125"
     * becomes "12", "7" and "-7" become "0".
     */
    private void deleteNum() {
        if (!upCurrencySymbolTxt.equals("")) {
            updateView(upCurrencySymbol, "");
            leftNum = "";
        } else {
            String currentTyp = upCurrencyNumTxt;
            if (!currentTyp.equals("")) {
                // The minus sign is ignored when counting, so a negative single digit counts as
                // one character. "-7" therefore becomes "0" instead of a lone "-", which
                // Double.valueOf could not parse.
                if (currentTyp.replace("-", "").length() == 1) {
                    updateView(upCurrencyNum, "0");
                    updateView(bottomCurrencyNum, "0");
                } else {
                    updateView(upCurrencyNum, currentTyp.substring(0, currentTyp.length() - 1));
                }

                // Converts the shortened value again; for example, "125" becoming "12" converts
                // 12.
                if (!upCurrencyNumTxt.equals("")) {
                    doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
                }
            }
        }
    }

    private void addNum() {
        // Each operator key passes the operator still pending, so doCalculate can apply it before
        // showing the new one.
        doCalculate("+", tmpAction);
    }

    private void minusNum() {
        doCalculate("-", tmpAction);
    }

    private void multipleNum() {
        doCalculate("x", tmpAction);
    }

    private void divideNum() {
        doCalculate("/", tmpAction);
    }

    private void equalNum() {
        // "=" is passed on only when the pending operator is not "=" itself.
        if (!tmpAction.equals("=")) {
            doCalculate("=", tmpAction);
        }
    }

    private void doChargeAnimation(View rootView) {
        //---load and configure the animation---//
        final TextView chargeNum = (TextView) rootView.findViewById(R.id.chargeNum);
        // The charged amount is copied into a separate label, so the label can fly off while the
        // top display is cleared right after.
        chargeNum.setText(upCurrencyNumTxt);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Rect bounds = new Rect();
        // Measures the drawn width of the amount so the label can be offset by half of it and end
        // near the horizontal centre.
        chargeNum.getPaint().getTextBounds(chargeNum.getText().toString(), 0, chargeNum.getText().length(), bounds);

        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation animation1;
        final Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            animation1 = new TranslateAnimation(0, size.x / 2 + bounds.width() / 2, 0, size.y - 112);
        } else {
            // Left-to-right example: with a 1080-pixel-wide display and a 200-pixel-wide text, the
            // label moves by -540 + 100 = -440 pixels horizontally and by the display height minus
            // 112 pixels vertically. In right-to-left layouts the horizontal offset is mirrored.
            animation1 = new TranslateAnimation(0, -size.x / 2 + bounds.width() / 2, 0, size.y - 112);
        }
        animation1.setDuration(1000);

        animationSet.addAnimation(animation1);
        // The label is shown only while the animation runs and is set to GONE at the end, so it
        // takes no layout space between charges.
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                chargeNum.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                chargeNum.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        chargeNum.startAnimation(animationSet);
    }


    /**
     * Picks the source currency from TripHelper's list. The choice is stored as the user taps and
     * takes effect only on OK, which asks for the value list of the new source before saving it to
     * the trip.
     */
    private void showSourceCurrencyDialog(final TextView upCurrencyTxt, TextView bottomCurrencyTxt) {
        String[] showCurrencyList = TripHelper.getInstance().getCurrencyShowList();
        final ArrayAdapter<String> currencyAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, showCurrencyList);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_currency_list, null);
        dialogBuilder.setView(dialogView);
        // builder.show() creates and shows the dialog. The dialog.findViewById lookups below work
        // only after this call.
        final AlertDialog dialog = dialogBuilder.show();

        ImageView searchIcon = (ImageView) dialog.findViewById(R.id.searchIcon);
        searchIcon.setColorFilter(Color.BLACK);

        final EditText searchCurrency = (EditText) dialogView.findViewById(R.id.searchCurrency);
        final ListView currencyListView = (ListView) dialogView.findViewById(R.id.currencyListView);

        searchCurrency.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //---reset the checked state of the list before applying filter---//
                currencyListView.clearChoices();
                // Checked positions are indices into the shown list, so they are cleared before
                // filtering; otherwise a check could land on a different currency once the list
                // shrinks.
                currencyAdapter.getFilter().filter(s);
            }
        });

        searchCurrency.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //---hide the soft keyboard---//
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard action only hides the keyboard, and returning true consumes it.
                imm.hideSoftInputFromWindow(searchCurrency.getWindowToken(), 0);
                return true;
            }
        });

        currencyListView.setAdapter(currencyAdapter);
        currencyListView.setItemsCanFocus(false);
        currencyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //---initial select currency when open dialog---//
        for (int i = 0; i < showCurrencyList.length; i++) {
            // Checks and scrolls to the entry exactly equal to the current source. If no entry
            // matches, nothing is checked.
            if (selectedSourceCurrency.equals(showCurrencyList[i])) {
                currencyListView.setItemChecked(i, true);
                currencyListView.setSelection(i);
                break;
            }
        }
        currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem reads the filtered list, so the position matches the row
                // the user tapped.
                selectedSourceCurrency = currencyAdapter.getItem(position);
            }
        });


        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ETB", "select currency:" + selectedSourceCurrency);
                // The previous label is kept so it can be put back if the value-list request
                // reports what 1.
                final String tmpSourceCurrency = upCurrencyTxt.getText().toString();

                // The label changes before the request, and the request reads it back as the new
                // source.
                upCurrencyTxt.setText(selectedSourceCurrency);
                dialog.dismiss();

                Handler callback = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            // On success the trip keeps the new source with the current
                            // destination, and then the rate for that pair is fetched before the
                            // bottom amount is converted again.
                            TripHelper.getInstance().setTripCurrency(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),
                                    selectedSourceCurrency, selectedDestinationCurrency);

                            Handler callback = new Handler() {
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        //---Refresh Currency UI---//
                                        if (!upCurrencyNumTxt.equals("")) {
                                            doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
                                        }
                                    }
                                }
                            };
                            // The second request fetches the rate itself; its callback converts
                            // only when the top amount is not empty.
                            CurrencyRateHelper.getInstance().requestCurrencyRate(getActivity(), selectedSourceCurrency, selectedDestinationCurrency, callback);
                        } else if (msg.what == 1) {
                            // restore the previous currency when the value list could not be loaded
                            upCurrencyTxt.setText(tmpSourceCurrency);
                        }
                    }
                };

                TripHelper.getInstance().requestCurrencyValueList(getActivity(), upCurrencyTxt.getText().toString(), callback);
            }
        });

        dialog.show();
    }

    /**
     * Builds the destination list only after the value-list request for the current source
     * returns, because each entry shows that currency's value, as "NAME:value".
     */
    private void showDestinationCurrencyDialog(final TextView upCurrencyTxt, final TextView bottomCurrencyTxt) {
        Handler callback = new Handler() {
            public void handleMessage(Message msg) {

                if (msg.getData() != null) {
                    // The value list is read from the message bundle under "currencyValueList".
                    List<Currency> currencyList = msg.getData().getParcelableArrayList("currencyValueList");

                    // Each entry is the name, a ":" and CalculatorUtil.round of its value; later
                    // the name is recovered by splitting on ":".
                    String[] showCurrencyList = new String[currencyList.size()];
                    for (int i = 0; i < currencyList.size(); i++) {
                        showCurrencyList[i] = new StringBuilder().append(currencyList.get(i).getName()).append(":").
                                append(CalculatorUtil.round(currencyList.get(i).getValue())).toString();
                    }

                    final ArrayAdapter<String> currencyAdapter =
                            new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, showCurrencyList);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_currency_list, null);
                    dialogBuilder.setView(dialogView);

                    final AlertDialog dialog = dialogBuilder.show();

                    ImageView searchIcon = (ImageView) dialog.findViewById(R.id.searchIcon);
                    searchIcon.setColorFilter(Color.BLACK);

                    final EditText searchCurrency = (EditText) dialogView.findViewById(R.id.searchCurrency);
                    final ListView currencyListView = (ListView) dialogView.findViewById(R.id.currencyListView);

                    searchCurrency.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            //---reset the checked state of the list before applying filter---//
                            currencyListView.clearChoices();
                            currencyAdapter.getFilter().filter(s);
                        }
                    });

                    searchCurrency.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            //---hide the soft keyboard---//
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchCurrency.getWindowToken(), 0);
                            return true;
                        }
                    });

                    currencyListView.setAdapter(currencyAdapter);
                    currencyListView.setItemsCanFocus(false);
                    currencyListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    for (int i = 0; i < showCurrencyList.length; i++) {
                        // Entries carry ":value" after the name, so the match is the first entry
                        // containing the selected code rather than an exact equality.
                        if (showCurrencyList[i].contains(selectedDestinationCurrency)) {
                            currencyListView.setItemChecked(i, true);
                            currencyListView.setSelection(i);
                            break;
                        }
                    }

                    TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // This dialog confirms with next instead of OK, and back is hidden as well.
                    TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
                    okBtn.setVisibility(View.GONE);

                    TextView backBtn = (TextView) dialogView.findViewById(R.id.backBtn);
                    backBtn.setVisibility(View.GONE);

                    backBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            showSourceCurrencyDialog(upCurrencyTxt, bottomCurrencyTxt);
                        }
                    });

                    //---setup next button---//
                    TextView nextBtn = (TextView) dialogView.findViewById(R.id.nextBtn);
                    // Next is the only button here that applies the choice; cancel just dismisses.
                    nextBtn.setVisibility(View.VISIBLE);
                    currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // split(":")[0] keeps only the name part of the entry.
                            selectedDestinationCurrency = currencyAdapter.getItem(position).split(":")[0];
                        }
                    });

                    nextBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Next makes a fresh value-list request for the source. On what 0 the
                            // trip goes back to the online rate and the pair is saved.
                            Handler callback = new Handler() {
                                public void handleMessage(Message msg) {
                                    if (msg.what == 0) {
                                        TripHelper.getInstance().setTripUseCustomCurrencyRate(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), false);
                                        TripHelper.getInstance().setTripCurrency(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),
                                                selectedSourceCurrency, selectedDestinationCurrency);

                                        Handler callback = new Handler() {
                                            public void handleMessage(Message msg) {
                                                if (msg.what == 0) {
                                                    //---Refresh Currency UI---//
                                                    if (!upCurrencyNumTxt.equals("")) {
                                                        doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
                                                    }
                                                }
                                            }
                                        };
                                        // The rate for the new pair is fetched, and the bottom
                                        // amount converts when it arrives.
                                        CurrencyRateHelper.getInstance().requestCurrencyRate(getActivity(), selectedSourceCurrency, selectedDestinationCurrency, callback);

                                        Log.d("ETB", "select currency:" + selectedDestinationCurrency);
                                        // The label changes only after the request reports
                                        // success.
                                        bottomCurrencyTxt.setText(selectedDestinationCurrency);
                                        dialog.dismiss();

                                        // The custom-rate dialog opens only when the two
                                        // currencies differ; picking the source currency as
                                        // destination just saves the pair.
                                        if (!selectedSourceCurrency.equals(selectedDestinationCurrency)) {
                                            showCustomRateDialog();
                                        }
                                    }
                                }
                            };
                            TripHelper.getInstance().requestCurrencyValueList(getActivity(), upCurrencyTxt.getText().toString(), callback);
                        }
                    });
                    dialog.show();
                }
            }
        };
        TripHelper.getInstance().requestCurrencyValueList(getActivity(), upCurrencyTxt.getText().toString(), callback);
    }

    /**
     * Shows the trip's rate with a checkbox that switches between the online rate and a typed
     * custom rate. OK saves through saveTripSettings.
     */
    private void showCustomRateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_custom_rate, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.show();

        // The row is looked up after show(), which creates the dialog's views.
        final LinearLayout currencyRateLayout = (LinearLayout) dialog.findViewById(R.id.currencyRateLayout);

        final EditText currencyRate = (EditText) dialog.findViewById(R.id.currencyRate);
        TextView sourceCurrency = (TextView) dialog.findViewById(R.id.display_sourceCurrency);
        TextView destinationCurrency = (TextView) dialog.findViewById(R.id.display_destinationCurrency);
        final TextView currencyRateHint = (TextView) dialog.findViewById(R.id.currencyRateHint);

        CheckBox rateCheckbox = (CheckBox) dialog.findViewById(R.id.rateCheckbox);

        // A single-currency trip hides the rate row. Otherwise the field shows the current rate
        // and is editable only in custom mode.
        if (TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency().
                equals(TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency())) {
            currencyRateLayout.setVisibility(View.GONE);
        } else {
            currencyRateLayout.setVisibility(View.VISIBLE);
            sourceCurrency.setText(getString(R.string.source_currency_unit, TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency()));
            destinationCurrency.setText(TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency());

            // The checkbox starts unchecked for a trip using a custom rate, with the field
            // editable, and checked for the online rate, where the hint shows the helper's last
            // update time.
            if (TripHelper.getInstance().getSelectedTrip(getActivity()).isUseCustomRate()) {
                rateCheckbox.setChecked(false);
                currencyRate.setEnabled(true);
                currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                currencyRateHint.setText(getString(R.string.custom_currency_rate_hint));
            } else {
                rateCheckbox.setChecked(true);
                currencyRate.setEnabled(false);
                currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                currencyRateHint.setText(getString(R.string.auto_currency_rate_hint, CurrencyRateHelper.getInstance().getLastUpdateTime()));
            }
        }

        rateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean useOnlineCurrencyRate) {

                // Each toggle saves the trip's custom-rate flag at once, before OK, and refills
                // the field with the rate the helper holds.
                if (useOnlineCurrencyRate) {
                    TripHelper.getInstance().setTripUseCustomCurrencyRate(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), false);
                    currencyRate.setEnabled(false);
                    currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                    currencyRateHint.setText(getString(R.string.auto_currency_rate_hint, CurrencyRateHelper.getInstance().getLastUpdateTime()));
                } else {
                    TripHelper.getInstance().setTripUseCustomCurrencyRate(getActivity(), TripHelper.getInstance().getSelectedTrip(getActivity()).getId(), true);
                    currencyRate.setEnabled(true);
                    currencyRate.setText(CalculatorUtil.roundString(CurrencyRateHelper.getInstance().getCurrencyRate(getActivity())));
                    // Focus and a cursor at the end let the user edit the rate right away.
                    currencyRate.requestFocus();
                    currencyRate.setSelection(currencyRate.getText().length());
                    currencyRateHint.setText(getString(R.string.custom_currency_rate_hint));
                }
            }
        });

        TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A custom rate that is empty or not a number throws before anything is saved, and
                // the dialog stays open for a number.
                try {
                    saveTripSettings(currencyRate.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                dialog.dismiss();
            }
        });

        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
        // Cancel is hidden, so OK is the visible button that closes this dialog.
        cancelBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Parses and stores the rate only when the trip uses a custom rate, then converts the top
     * amount with the rate CurrencyRateHelper now returns. In online mode it does nothing, because
     * the checkbox has already saved the flag.
     */
    public void saveTripSettings(String currencyRate) {
        Log.d("ETB", "save Trip Settings");

        if (TripHelper.getInstance().getSelectedTrip(getActivity()).isUseCustomRate()) {
            // An empty or non-numeric string throws NumberFormatException here, before anything is
            // stored.
            double customRate = Double.parseDouble(currencyRate);
            Log.d("ETB", "save custom rate:" + customRate);
            Log.d("ETB", "getSourceCurrency:" + TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency());
            Log.d("ETB", "getDestinationCurrency:" + TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency());
            // The custom rate is saved for the trip's current source and destination pair.
            TripHelper.getInstance().setTripCustomCurrencyRate(getActivity(),
                    TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),
                    TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency(),
                    TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency(),
                    customRate);
            doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
        }
    }


    /**
     * Reloads both currency codes from the selected trip into the fields and labels, then converts
     * the top amount with the current rate. The rate callback in onCreateView calls it.
     */
    public void refreshCurrency() {
        selectedSourceCurrency = TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency();
        selectedDestinationCurrency = TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency();
        upCurrencyTxt.setText(selectedSourceCurrency);
        bottomCurrencyTxt.setText(selectedDestinationCurrency);
        if (!upCurrencyNumTxt.equals("")) {
            doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
        }
    }

    /**
     * Builds one expense row for the selected trip and inserts it through the content resolver.
     * order_index is the current expense count, so with 3 expenses the new one gets 3.
     */
    private void chargeNum() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trip_id", TripHelper.getInstance().getSelectedTrip(getActivity()).getId());
        contentValues.put("order_index", TripHelper.getInstance().getCurrentExpenseCount(getActivity()));
        contentValues.put("currency_source", TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency());
        contentValues.put("currency_destination", TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency());
        contentValues.put("image", (byte[]) null);
        // The rate in effect now is stored with the expense, beside the price as shown and fixed
        // defaults for pay type and category.
        contentValues.put("currency_rate", CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
        contentValues.put("price", upCurrencyNumTxt);
        contentValues.put("pay_type", ExpensePayType.CASH);
        contentValues.put("category", ExpenseCategory.OTHERS);

        // Location fields are added only when TripHelper has a current location.
        if (TripHelper.getInstance().getCurrentLocation() != null) {
            try {
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                // The coordinates are put after the geocoder call. If getFromLocation throws,
                // nothing location-related is stored; if it returns an empty list, get(0) throws
                // after latitude and longitude were put. In both cases the insert below still
                // runs.
                List<Address> addresses = geocoder.getFromLocation(
                        TripHelper.getInstance().getCurrentLocation().getLatitude(),
                        TripHelper.getInstance().getCurrentLocation().getLongitude(),
                        1);

                contentValues.put("latitude", TripHelper.getInstance().getCurrentLocation().getLatitude());
                contentValues.put("longitude", TripHelper.getInstance().getCurrentLocation().getLongitude());
                contentValues.put("location", addresses.get(0).getLocality()
                        + " " + addresses.get(0).getAdminArea() + " " + addresses.get(0).getCountryName());
            } catch (Exception e) {
                Log.e("ETB", "geocoder error:" + e);
            }

        }

        // The insert runs whether or not location data was added.
        getContext().getContentResolver().insert(TravelCalculatorContract.ExpenseEntry.CONTENT_URI, contentValues);
    }

    private void exchangeNum() {
        // The labels are captured now, so the callbacks swap the values that were shown when the
        // key was pressed.
        final String exchange_source = upCurrencyTxt.getText().toString();
        final String exchange_destination = bottomCurrencyTxt.getText().toString();

        // On what 0 the swapped pair is saved to the trip and its rate is fetched. Only when that
        // rate request succeeds are the labels swapped and the top amount converted with the new
        // rate.
        Handler callback = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.getData() != null) {
                    if (msg.what == 0) {
                        TripHelper.getInstance().setTripCurrency(getActivity(),
                                TripHelper.getInstance().getSelectedTrip(getActivity()).getId(),
                                exchange_destination, exchange_source);

                        Handler callback = new Handler() {
                            public void handleMessage(Message msg) {
                                if (msg.what == 0) {
                                    //---Refresh Currency UI---//
                                    upCurrencyTxt.setText(exchange_destination);
                                    bottomCurrencyTxt.setText(exchange_source);

                                    selectedSourceCurrency = TripHelper.getInstance().getSelectedTrip(getActivity()).getSourceCurrency();
                                    selectedDestinationCurrency = TripHelper.getInstance().getSelectedTrip(getActivity()).getDestinationCurrency();

                                    if (!upCurrencyNumTxt.equals("")) {
                                        doExchange(Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(getActivity()));
                                    }
                                }
                            }
                        };
                        // The rate is requested for the swapped pair, old destination first.
                        CurrencyRateHelper.getInstance().requestCurrencyRate(getActivity(), exchange_destination, exchange_source, callback);

                    } else if (msg.what == 1) {
                        // On what 1 only a log line is written; the labels and the trip keep their
                        // previous currencies.
                        Log.d("ETB", "no network");
                    }
                }
            }
        };
        // The value list is requested for the old destination, which becomes the new source.
        TripHelper.getInstance().requestCurrencyValueList(getActivity(), exchange_destination, callback);


    }

    /**
     * Sends an implicit broadcast with this action, so a receiver registered for it can redraw. No
     * extras are attached.
     */
    private void updateWidgetUI() {
        Intent updateWidgetIntent = new Intent();
        updateWidgetIntent.setAction("daldelor.com.travelcalculator.widget.UPDATE_UI");
        getActivity().sendBroadcast(updateWidgetIntent);
    }
}
