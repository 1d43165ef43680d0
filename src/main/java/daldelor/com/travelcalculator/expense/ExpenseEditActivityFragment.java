/*
 * Shows one expense row and lets the user edit its name, price with pay type, date and time, and
 * category through dialogs. The row id comes from the hosting activity's intent extras.
 * onCreateView queries the expense content provider once, fills the labels, and keeps the price,
 * category index and pay type in fields that the click listeners and dialogs later read and
 * overwrite. Each confirmed edit writes only its own column through an "_id=?" update on the
 * content resolver and refreshes the matching label. Date and time are picked in two steps: the
 * date dialog stores its values in fields, then the time dialog combines them into pickCalendar
 * and saves.
 */
package daldelor.com.travelcalculator.expense;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.Utility;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;

public class ExpenseEditActivityFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Row id of the expense being edited, set in onCreateView. The name, price and date-time
     * handlers skip their update while it is -1.
     */
    private long expense_id = -1;
    /**
     * Last price shown, in the source currency. It seeds the price dialog and is overwritten only
     * after that dialog's OK passes its checks.
     */
    private double currentPrice = 0;
    /**
     * Category currently shown. It stays OTHERS until the row is read, and the category dialog
     * preselects it.
     */
    private int selectCategoryIndex = ExpenseCategory.OTHERS;
    /**
     * Pay type currently shown. NONE is displayed with the cash icon and preselects the cash
     * button.
     */
    private int selectPayTypeIndex = ExpensePayType.NONE;

    private ImageView nameView, priceView, locationView, timeView;
    private TextView priceValueView, priceValue2View, locationValueView;
    private TextView expenseNameValueView, timeValueView;
    private ImageView categoryView;
    private TextView categoryValueView;
    /**
     * Date-time the label shows and both pickers open at. It is created only when the row is
     * found.
     */
    private Calendar pickCalendar;
    /**
     * Date chosen in onDateSet, held until onTimeSet applies it together with the chosen hour and
     * minute.
     */
    private int tmp_year, tmp_month, tmp_day;
    private int hourOfDay, minute;

    public ExpenseEditActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Tells the host that this fragment takes part in the options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_expense_edit, container, false);

        // Bundle.getLong returns 0, not -1, when the "expense_id" key is absent.
        expense_id = this.getActivity().getIntent().getExtras().getLong("expense_id");
        Log.d("ETB", "expense id:" + expense_id);
        nameView = (ImageView) rootView.findViewById(R.id.name_icon);
        priceView = (ImageView) rootView.findViewById(R.id.price_icon);
        locationView = (ImageView) rootView.findViewById(R.id.location_icon);
        timeView = (ImageView) rootView.findViewById(R.id.time_icon);
        expenseNameValueView = (TextView) rootView.findViewById(R.id.name_value);
        priceValueView = (TextView) rootView.findViewById(R.id.price_value);
        priceValue2View = (TextView) rootView.findViewById(R.id.price_value2);
        timeValueView = (TextView) rootView.findViewById(R.id.time_value);
        locationValueView = (TextView) rootView.findViewById(R.id.location_value);
        categoryValueView = (TextView) rootView.findViewById(R.id.category_value);
        categoryView = (ImageView) rootView.findViewById(R.id.category_icon);

        LinearLayout expenseNameLayout = (LinearLayout) rootView.findViewById(R.id.expenseNameLayout);
        LinearLayout priceLayout = (LinearLayout) rootView.findViewById(R.id.priceLayout);
        LinearLayout dateTimeLayout = (LinearLayout) rootView.findViewById(R.id.dateTimeLayout);
        LinearLayout locationLayout = (LinearLayout) rootView.findViewById(R.id.locationLayout);
        LinearLayout categoryLayout = (LinearLayout) rootView.findViewById(R.id.categoryLayout);

        // Null projection returns every column; the selection matches the single row whose _id
        // equals expense_id.
        Cursor cursor = getContext().getContentResolver().query(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                null,
                "_id=?",
                new String[]{String.valueOf(expense_id)},
                null);

        // On a fresh cursor, moveToNext moves to the first row. With no row, the labels keep their
        // layout text, the price row gets no listener and pickCalendar stays null.
        if (cursor.moveToNext()) {
            String datetime = cursor.getString(cursor.getColumnIndex("datetime"));
            // The stored datetime must be in JDBC timestamp form, e.g. "2020-01-31 18:05:00", for
            // Timestamp.valueOf to parse it.
            Timestamp dateValue = Timestamp.valueOf(datetime);
            pickCalendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            try {
                // Stored millis pass through Utility.getConvertTime before they are shown;
                // onTimeSet uses Utility.getConvertTime2 on the way back to storage.
                Date convertDate = new Date(Utility.getConvertTime(dateValue.getTime()));
                String dateString = dateFormat.format(convertDate);
                timeValueView.setText(dateString);
                // pickCalendar takes the converted value, so the pickers open at the time the
                // label shows.
                pickCalendar.setTime(convertDate);
            } catch (Exception ex) {
                Log.e("ETB", "parse time error:" + ex);
            }

            String expense_name = cursor.getString(cursor.getColumnIndex("title"));
            // The category doubles as an index into ExpenseCategory.Names, Icons and resID.
            // Negative values fall back to OTHERS.
            selectCategoryIndex = cursor.getInt(cursor.getColumnIndex("category"));
            if (selectCategoryIndex < 0)
                selectCategoryIndex = ExpenseCategory.OTHERS;
            currentPrice = cursor.getDouble(cursor.getColumnIndex("price"));
            final String currency_source = cursor.getString(cursor.getColumnIndex("currency_source"));
            final String currency_destination = cursor.getString(cursor.getColumnIndex("currency_destination"));
            // The rate is rounded once here, and this rounded value feeds both the second price
            // label and the price dialog's preview.
            final double currency_rate = CalculatorUtil.round(cursor.getDouble(cursor.getColumnIndex("currency_rate")));

            String location = cursor.getString(cursor.getColumnIndex("location"));
            selectPayTypeIndex = cursor.getInt(cursor.getColumnIndex("pay_type"));
            refreshPayTypeUI(selectPayTypeIndex);

            // A null or empty title shows the "unnamed" string in both the label and the activity
            // title; the stored title is left as is.
            if (expense_name == null || expense_name.equals("")) {
                expenseNameValueView.setText(getString(R.string.unnamed));
                getActivity().setTitle(getString(R.string.unnamed));
            } else {
                expenseNameValueView.setText(expense_name);
                getActivity().setTitle(expense_name);
            }
            // First line is the price in the source currency; the second is the same price
            // converted with the rounded rate, in the destination currency.
            priceValueView.setText(CalculatorUtil.roundString(currentPrice) + " " + currency_source);
            priceValue2View.setText(CalculatorUtil.roundString(CalculatorUtil.doExchangeAction(currentPrice, currency_rate)) + " " + currency_destination);
            categoryValueView.setText(getString(ExpenseCategory.Names[selectCategoryIndex]));
            categoryView.setImageResource(ExpenseCategory.Icons[selectCategoryIndex]);
            nameView.setColorFilter(Color.BLACK);
            categoryView.setColorFilter(Color.BLACK);
            priceView.setColorFilter(Color.BLACK);
            locationView.setColorFilter(Color.BLACK);
            timeView.setColorFilter(Color.BLACK);
            locationValueView.setText(location);

            // The currencies and rate are captured as finals. currentPrice is read at click time,
            // so a price saved earlier shows up when the dialog opens again.
            priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditPriceDialog(currentPrice, currency_rate, currency_source, currency_destination, selectPayTypeIndex);
                }
            });

        }

        // Name, date and category listeners are attached even when no row was found.
        expenseNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditNameDialog(expenseNameValueView.getText().toString());
            }
        });

        dateTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker();
            }
        });

        // The location row is hidden and its click does nothing; the location changes only through
        // updateLocation.
        locationLayout.setVisibility(View.GONE);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog(selectCategoryIndex);
            }
        });

        // Closed only after every needed value has been copied into fields or captured finals.
        cursor.close();
        return rootView;
    }

    private void showEditNameDialog(String name) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_name, null);
        dialogBuilder.setView(dialogView);
        // builder.show() creates and displays the dialog, so the button handlers below can dismiss
        // this same instance.
        final AlertDialog dialog = dialogBuilder.show();
        final EditText nameValue = (EditText) dialogView.findViewById(R.id.nameValue);
        nameValue.setText(name);
        nameValue.requestFocus(nameValue.getText().length());

        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String showName = nameValue.getText().toString();
                // An empty name or a missing row leaves the stored name unchanged, but the dialog
                // closes either way.
                if (expense_id != -1 && showName.length() > 0) {
                    updateName(showName);
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Updates the label, the activity title and the activity's own display before writing the
     * title column.
     */
    private void updateName(String showName) {
        expenseNameValueView.setText(showName);
        getActivity().setTitle(showName);

        // The host must be an ExpenseEditActivity, or this cast throws ClassCastException.
        ExpenseEditActivity exp_edit = (ExpenseEditActivity) getActivity();
        exp_edit.showName(showName);

        saveName(showName, expense_id);
    }

    /**
     * Show date, time picker dialog
     */
    private void showDateTimePicker() {
        Log.d("ETB", "showDateTimePicker");
        // This fragment is the listener, so onDateSet runs when a date is chosen. pickCalendar
        // must be set, which happens only when the row was found.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.getActivity(),
                this,
                pickCalendar.get(Calendar.YEAR),
                pickCalendar.get(Calendar.MONTH),
                pickCalendar.get(Calendar.DAY_OF_MONTH)
        );

        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        tmp_year = year;
        tmp_month = month;
        tmp_day = day;
        // The final true selects 24-hour mode. The picker opens at pickCalendar's current hour and
        // minute.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this.getActivity(),
                this,
                pickCalendar.get(Calendar.HOUR_OF_DAY),
                pickCalendar.get(Calendar.MINUTE),
                true
        );
        timePickerDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Log.d("ETB", "onTimeSet");
        pickCalendar.set(Calendar.YEAR, tmp_year);
        pickCalendar.set(Calendar.MONTH, tmp_month);
        pickCalendar.set(Calendar.DAY_OF_MONTH, tmp_day);
        pickCalendar.set(Calendar.HOUR_OF_DAY, hour);
        pickCalendar.set(Calendar.MINUTE, minute);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            // The label shows pickCalendar directly, in the same pattern onCreateView uses.
            Date convertDate = new Date(pickCalendar.getTime().getTime());
            String dateString = dateFormat.format(convertDate);
            timeValueView.setText(dateString);

            // The stored string is converted with getConvertTime2 and formatted in the same
            // pattern, so onCreateView can read it back with Timestamp.valueOf.
            Date convertDate2 = new Date(Utility.getConvertTime2(pickCalendar.getTime().getTime()));
            dateString = dateFormat.format(convertDate2);
            // With no row, the label changes but nothing is saved.
            if (expense_id != -1) {
                saveDateTime(dateString, expense_id);
            }
            Log.d("ETB", "onTimeSet saveDateTime dateString:" + dateString);
        } catch (Exception ex) {
            Log.e("ETB", "onTimeSet saveDateTime error:" + ex);
        }
    }

    /**
     * Opens the price editor with a live preview of the converted amount, using the fixed rate,
     * and a pay type choice. OK writes the price and the pay type, then refreshes both price
     * labels and the icon.
     */
    private void showEditPriceDialog(double initPrice, final double initRate, final String source, final String destination, int payType) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_price, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.show();
        final TextView priceValue2 = (TextView) dialogView.findViewById(R.id.priceValue2);
        // The preview fills the currency_equal string template with the converted, rounded amount.
        String priceValue = this.getString(R.string.currency_equal, CalculatorUtil.roundString(CalculatorUtil.doExchangeAction(initPrice, initRate)));
        priceValue2.setText(priceValue);

        final EditText priceValue1 = (EditText) dialogView.findViewById(R.id.priceValue1);
        priceValue1.setText(CalculatorUtil.roundString(initPrice));
        priceValue1.requestFocus(priceValue1.getText().length());

        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.payGroup);
        int resId;
        // NONE and unknown values preselect cash, matching the icon refreshPayTypeUI shows for
        // them.
        switch (payType) {
            case ExpensePayType.CASH:
            case ExpensePayType.NONE:
                resId = R.id.cash;
                break;
            case ExpensePayType.CREDIT_CARD:
                resId = R.id.credit_card;
                break;
            case ExpensePayType.E_PAYMENT:
                resId = R.id.e_payment;
                break;
            default:
                resId = R.id.cash;
        }
        // The button is looked up inside the group. The layout must contain all three ids, or
        // setChecked runs on null.
        final RadioButton radioButton = (RadioButton) radioGroup.findViewById(resId);
        radioButton.setChecked(true);

        // setText inside onTextChanged fires this watcher again, so each rewrite below is followed
        // by a fresh pass over the new text.
        priceValue1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String value = priceValue1.getText().toString();
                // Strips one leading zero when there is no decimal point. For example, "05"
                // becomes "5", and "005" becomes "05" and then "5" on the re-entered pass; "0.5"
                // is kept.
                if (value.length() > 1 && !value.contains(".") && value.substring(0, 1).equals("0")) {
                    priceValue1.setText(value.substring(1, value.length()));
                }
                // An emptied field is refilled with "0". The re-entered pass then parses "00" as 0
                // and updates the preview.
                if (priceValue1.getText().toString().equals("")) {
                    priceValue1.setText("0");
                } else {
                    // The field takes digits and one ".": a leading 0 reads a lone "." as 0.
                    double inputPrice = Double.parseDouble("0" + priceValue1.getText().toString());
                    String priceValue = ExpenseEditActivityFragment.this.getString(R.string.currency_equal,
                            CalculatorUtil.roundString(CalculatorUtil.doExchangeAction(inputPrice, initRate)));
                    priceValue2.setText(priceValue);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        TextView sourceCurrency = (TextView) dialogView.findViewById(R.id.sourceCurrency);
        sourceCurrency.setText(source);

        TextView destinationCurrency = (TextView) dialogView.findViewById(R.id.destinationCurrency);
        destinationCurrency.setText(destination);

        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The price is rounded before it is saved and shown. A negative amount, or no row
                // id, saves nothing, but the dialog still closes. A lone "." reads as 0.
                double inputPrice = CalculatorUtil.round(Double.parseDouble("0" + priceValue1.getText().toString()));
                if (expense_id != -1 && inputPrice >= 0) {
                    savePrice(inputPrice, expense_id);
                    currentPrice = inputPrice;
                    priceValueView.setText(CalculatorUtil.roundString(inputPrice) + " " + source);
                    priceValue2View.setText(CalculatorUtil.roundString(CalculatorUtil.doExchangeAction(inputPrice, initRate)) + " " + destination);

                    // Maps the checked button to a pay type, and any unmatched id saves CASH. NONE
                    // is therefore never written from this dialog.
                    switch (radioGroup.getCheckedRadioButtonId()) {
                        case R.id.cash:
                            selectPayTypeIndex = ExpensePayType.CASH;
                            break;
                        case R.id.credit_card:
                            selectPayTypeIndex = ExpensePayType.CREDIT_CARD;
                            break;
                        case R.id.e_payment:
                            selectPayTypeIndex = ExpensePayType.E_PAYMENT;
                            break;
                        default:
                            selectPayTypeIndex = ExpensePayType.CASH;
                    }
                    // The pay type is saved after the price, and only inside the same guard, so a
                    // rejected price also leaves the pay type unchanged.
                    savePayType(selectPayTypeIndex, expense_id);
                    refreshPayTypeUI(selectPayTypeIndex);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets the price icon for a pay type. The choices match the entries of ExpensePayType.Icons at
     * each constant.
     */
    private void refreshPayTypeUI(int payTypeIndex) {
        switch (payTypeIndex) {
            case ExpensePayType.CASH:
            case ExpensePayType.NONE:
                priceView.setImageResource(R.drawable.cash);
                break;
            case ExpensePayType.CREDIT_CARD:
                priceView.setImageResource(R.drawable.creditcard);
                break;
            case ExpensePayType.E_PAYMENT:
                priceView.setImageResource(R.drawable.payonline);
                break;
            default:
                priceView.setImageResource(R.drawable.cash);
        }
    }

    /**
     * Writes only the price column of the row with this id.
     */
    private void savePrice(double price, long expense_id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("price", price);

        getContext().getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                contentValues,
                "_id=?",
                new String[]{String.valueOf(expense_id)});
    }

    /**
     * Writes only the pay_type column of the row with this id.
     */
    private void savePayType(int payTypeIndex, long expense_id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("pay_type", payTypeIndex);

        getContext().getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                contentValues,
                "_id=?",
                new String[]{String.valueOf(expense_id)});
    }


    /**
     * Preselects the button for the current category, then on OK saves the chosen category and
     * updates its label and icon.
     */
    private void showCategoryDialog(int categoryIndex) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_category, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog dialog = dialogBuilder.show();

        final RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.categoryGroup);
        // categoryIndex must be within ExpenseCategory.resID, or this lookup throws
        // ArrayIndexOutOfBoundsException.
        int resID = ExpenseCategory.resID[categoryIndex];
        RadioButton radioButton = (RadioButton) radioGroup.findViewById(resID);
        radioButton.setChecked(true);

        TextView cancelBtn = (TextView) dialogView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView okBtn = (TextView) dialogView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the checked button's view id to a category constant.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.food:
                        selectCategoryIndex = ExpenseCategory.FOOD;
                        break;
                    case R.id.shop:
                        selectCategoryIndex = ExpenseCategory.SHOP;
                        break;
                    case R.id.traffic:
                        selectCategoryIndex = ExpenseCategory.TRAFFIC;
                        break;
                    case R.id.hotel:
                        selectCategoryIndex = ExpenseCategory.HOTEL;
                        break;
                    case R.id.ticket:
                        selectCategoryIndex = ExpenseCategory.TICKET;
                        break;
                    case R.id.others:
                        selectCategoryIndex = ExpenseCategory.OTHERS;
                        break;
                    default:
                        selectCategoryIndex = ExpenseCategory.OTHERS;
                        break;
                }
                // The index is saved first and then the label and icon are refreshed; an unmatched
                // button id saves OTHERS.
                saveCategory(selectCategoryIndex, expense_id);

                categoryValueView.setText(getString(ExpenseCategory.Names[selectCategoryIndex]));
                categoryView.setImageResource(ExpenseCategory.Icons[selectCategoryIndex]);
                categoryView.setColorFilter(Color.BLACK);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Writes only the category column for the id given, with no -1 check of its own.
     */
    private void saveCategory(int categoryIndex, long expense_id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("category", categoryIndex);

        getContext().getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                contentValues,
                "_id=?",
                new String[]{String.valueOf(expense_id)});
    }

    /**
     * The -1 check here repeats the one in the name dialog's OK handler, so a direct call is
     * guarded too.
     */
    private void saveName(String name, long expense_id) {
        if (expense_id != -1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("title", name);

            getContext().getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(expense_id)});
        }
    }

    /**
     * Stores the string as given; callers pass the "yyyy-MM-dd HH:mm:ss" form that onCreateView
     * parses.
     */
    private void saveDateTime(String date, long expense_id) {
        if (expense_id != -1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("datetime", date);

            getContext().getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                    contentValues,
                    "_id=?",
                    new String[]{String.valueOf(expense_id)});
        }
    }

    /**
     * Writes only the location column for the id given.
     */
    private void saveLocation(String location, long expense_id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("location", location);

        getContext().getContentResolver().update(TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                contentValues,
                "_id=?",
                new String[]{String.valueOf(expense_id)});
    }

    /**
     * Public, so code outside this fragment can set the location. It saves first and then shows
     * the value, since the location row has no editor of its own.
     */
    public void updateLocation(String location) {
        saveLocation(location, expense_id);
        locationValueView.setText(location);
    }
}
