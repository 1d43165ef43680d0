/*
 * Runs a home-screen calculator widget that converts the typed amount between the selected trip's
 * two currencies and can save it as an expense. Each button sends a broadcast with its own action
 * string back to this provider, and onReceive routes it to a handler. The handlers change the
 * static fields that hold the display texts, the two operands and the pending operator, and push
 * partial RemoteViews updates through updateView. Because the state is static, it outlives each
 * broadcast's receiver object and is shared by every placed widget. Currency labels, rates and
 * conversions come from TripHelper and CurrencyRateHelper, often through Handler callbacks.
 */
package daldelor.com.travelcalculator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import daldelor.com.travelcalculator.R;
import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.data.CurrencyRateHelper;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.expense.ExpensePayType;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Implementation of App Widget functionality.
 */
public class CalculatorWidget extends AppWidgetProvider {

    static final String CAL_CE_ACTION = "CAL_CE_ACTION";
    static final String CAL_DOT_ACTION = "CAL_DOT_ACTION";

    /**
     * Prefix for the ten digit actions, for example "CAL_NUM_ACTION_7". onReceive tests these last
     * with contains and strips the prefix, so "7" reaches typeNum.
     */
    static final String CAL_NUM_ACTION = "CAL_NUM_ACTION_";

    static final String CAL_ADD_ACTION = "CAL_ADD_ACTION";
    static final String CAL_MULTIPLE_ACTION = "CAL_MULTIPLE_ACTION";
    static final String CAL_MINUS_ACTION = "CAL_MINUS_ACTION";
    static final String CAL_DIVIDE_ACTION = "CAL_DIVIDE_ACTION";
    static final String CAL_EQUAL_ACTION = "CAL_EQUAL_ACTION";

    static final String CAL_DEL_ACTION = "CAL_DEL_ACTION";
    static final String CAL_EXCHANGE_ACTION = "CAL_EXCHANGE_ACTION";
    static final String CAL_CHARGE_ACTION = "CAL_CHARGE_ACTION";

    /**
     * Unlike the button actions this one is package-qualified, and receiving it resets the
     * calculator through initTrip.
     */
    public static final String UPDATE_UI = "daldelor.com.travelcalculator.widget.UPDATE_UI";

    //utils fields
    private static String tmpAction = "";
    /**
     * leftNum and rightNum hold the operands as text, and tmpAction holds the operator to apply
     * when the next operator or "=" arrives. The three Txt fields mirror what the display shows. A
     * non-empty upCurrencySymbolTxt means an operator was just pressed, so the next key starts a
     * new number.
     */
    private static String leftNum = "";
    private static String rightNum = "";
    private static String upCurrencyNumTxt = "";
    private static String bottomCurrencyNumTxt = "";
    private static String upCurrencySymbolTxt = "";

    /**
     * Builds the full layout and binds every button to a broadcast or activity PendingIntent
     * before handing it to the manager for this widget id.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calculator_simple_widget);

        //clear all calculator btn
        Intent calClearBtnIntent = new Intent(context, CalculatorWidget.class);
        calClearBtnIntent.setAction(CAL_CE_ACTION);
        // Request code 0 is shared by all button broadcasts. Intents with different actions still
        // count as different, so each button keeps its own PendingIntent.
        PendingIntent calClearBtnPendingIntent = PendingIntent.getBroadcast(context, 0, calClearBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.cal_ce, calClearBtnPendingIntent);

        //dot 0.00 number, add . at right
        Intent calDotBtnIntent = new Intent(context, CalculatorWidget.class);
        calDotBtnIntent.setAction(CAL_DOT_ACTION);
        PendingIntent calDotBtnPendingIntent = PendingIntent.getBroadcast(context, 0, calDotBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.cal_dot, calDotBtnPendingIntent);

        //exchange
        Intent calExchangeBtnIntent = new Intent(context, CalculatorWidget.class);
        calExchangeBtnIntent.setAction(CAL_EXCHANGE_ACTION);
        PendingIntent calExchangeBtnPendingIntent = PendingIntent.getBroadcast(context, 0, calExchangeBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.cal_exchange, calExchangeBtnPendingIntent);

        //num calculator btn
        Intent[] calNumBtnIntent = new Intent[10];
        PendingIntent[] calNumBtnPendingIntent = new PendingIntent[10];
        // Each digit gets its own action, for example i = 3 gives "CAL_NUM_ACTION_3", so the
        // pressed digit comes back in the action string.
        for (int i = 0; i < 10; i++) {
            calNumBtnIntent[i] = new Intent(context, CalculatorWidget.class);
            calNumBtnIntent[i].setAction(CAL_NUM_ACTION + i);
            calNumBtnPendingIntent[i] = PendingIntent.getBroadcast(context, 0, calNumBtnIntent[i], PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.cal_0, calNumBtnPendingIntent[0]);
        views.setOnClickPendingIntent(R.id.cal_1, calNumBtnPendingIntent[1]);
        views.setOnClickPendingIntent(R.id.cal_2, calNumBtnPendingIntent[2]);
        views.setOnClickPendingIntent(R.id.cal_3, calNumBtnPendingIntent[3]);
        views.setOnClickPendingIntent(R.id.cal_4, calNumBtnPendingIntent[4]);
        views.setOnClickPendingIntent(R.id.cal_5, calNumBtnPendingIntent[5]);
        views.setOnClickPendingIntent(R.id.cal_6, calNumBtnPendingIntent[6]);
        views.setOnClickPendingIntent(R.id.cal_7, calNumBtnPendingIntent[7]);
        views.setOnClickPendingIntent(R.id.cal_8, calNumBtnPendingIntent[8]);
        views.setOnClickPendingIntent(R.id.cal_9, calNumBtnPendingIntent[9]);

        //operator, delete and charge btn
        String[] calOpActions = {CAL_ADD_ACTION, CAL_MINUS_ACTION, CAL_MULTIPLE_ACTION, CAL_DIVIDE_ACTION, CAL_EQUAL_ACTION, CAL_DEL_ACTION, CAL_CHARGE_ACTION};
        // Parallel to calOpActions. The entries at each index must match, or a button fires
        // another button's action.
        int[] calOpBtnIds = {R.id.cal_add, R.id.cal_minus, R.id.cal_multiple, R.id.cal_divide, R.id.cal_equal, R.id.cal_delete, R.id.cal_charge};
        for (int i = 0; i < calOpActions.length; i++) {
            Intent calOpBtnIntent = new Intent(context, CalculatorWidget.class);
            calOpBtnIntent.setAction(calOpActions[i]);
            views.setOnClickPendingIntent(calOpBtnIds[i], PendingIntent.getBroadcast(context, 0, calOpBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The currency labels are pushed through updateView as a separate partial update to all
        // widgets rather than set on views.
        updateView(context, R.id.upCurrency, TripHelper.getInstance().getWidgetSourceCurrency(context));
        updateView(context, R.id.bottomCurrency, TripHelper.getInstance().getWidgetDestinationCurrency(context));

        //upCurrency settings
        Intent intent1 = new Intent(context, CalculatorWidgetSettingActivity.class);
        Bundle bundle1 = new Bundle();
        // The "currency" extra tells the settings activity which label was tapped: 0 for the
        // upper, 1 for the lower.
        bundle1.putInt("currency", 0);
        intent1.putExtras(bundle1);
        // The two settings intents differ only in their extras, which intent matching ignores. A
        // random request code keeps them as separate PendingIntents, so one does not replace the
        // other's extras.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.upCurrency, pendingIntent1);
        //bottomCurrency settings
        Intent intent2 = new Intent(context, CalculatorWidgetSettingActivity.class);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("currency", 1);
        intent2.putExtras(bundle2);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.bottomCurrency, pendingIntent2);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    //init fields design for calculator
    private static void initCalculatorWidget() {
        // Resets only the cached texts and operands. The views are blanked later by initTrip's
        // callback.
        upCurrencyNumTxt = "";
        bottomCurrencyNumTxt = "";
        upCurrencySymbolTxt = "";
        tmpAction = "";
        leftNum = "";
        rightNum = "";
    }

    //Change Image drawable color
    private static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint p = new Paint();
        // SRC_IN keeps each pixel's alpha and replaces its colour with the given one, tinting the
        // shape.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, p);
        return resultBitmap;
    }

    /**
     * Every update resets the calculator through initTrip, so a calculation in progress is dropped
     * before each widget is rebuilt.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        initTrip(context);

        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * A resize or other options change also resets the calculator and reloads currencies.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("ETB", "widget onAppWidgetOptionsChanged");
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        initTrip(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        initTrip(context);
    }

    /**
     * The static calculator state is left as it is when the last widget goes away.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    //Calculator main actions
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts such as update, enabled and
        // options changed, which route to the overrides above. The custom actions are then matched
        // below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d("ETB", "widget onReceive:" + action);
        if (action != null) {
            if (action.equals(UPDATE_UI)) {
                initTrip(context);
            } else if (action.equals(CAL_CE_ACTION)) {
                clearNum(context);
            } else if (action.equals(CAL_EXCHANGE_ACTION)) {
                exchange(context);
            } else if (action.equals(CAL_CHARGE_ACTION)) {
                chargeNum(context);
            } else if (action.equals(CAL_DIVIDE_ACTION)) {
                divideNum(context);
            } else if (action.equals(CAL_DOT_ACTION)) {
                // The dot has no handler of its own; typeNum treats "." as a key value.
                typeNum(context, ".");
            } else if (action.equals(CAL_DEL_ACTION)) {
                deleteNum(context);
            } else if (action.equals(CAL_EQUAL_ACTION)) {
                equalNum(context);
            } else if (action.equals(CAL_ADD_ACTION)) {
                addNum(context);
            } else if (action.equals(CAL_MINUS_ACTION)) {
                minusNum(context);
            } else if (action.equals(CAL_MULTIPLE_ACTION)) {
                multipleNum(context);
            } else if (action.contains(CAL_NUM_ACTION)) {
                String actualNum = action.replace(CAL_NUM_ACTION, "");
                typeNum(context, actualNum);
            }
        }
    }

    //update view
    private void updateView(Context context, int resID, String value) {
        //set views

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // Each call pushes a fresh RemoteViews to every widget of this provider, setting only
        // resID, as a partial update merged into the stored views, so the other texts and the
        // click intents survive the launcher re-inflating the widget. The three number and symbol
        // texts are also cached in the static fields, because later steps read them back instead
        // of the view.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.calculator_simple_widget);
        // The cache is written before the view is pushed, so a caller reading upCurrencyNumTxt
        // right after this call already sees the new value. typeNum and doCalculate rely on that.
        if (resID == R.id.upCurrencyNum) {
            Log.d("ETB", "widget upCurrencyNumTxt:" + upCurrencyNumTxt + ",value:" + value);
            upCurrencyNumTxt = value;
            updateViews.setTextViewText(R.id.upCurrencyNum, value);
        } else if (resID == R.id.bottomCurrencyNum) {
            bottomCurrencyNumTxt = value;
        } else if (resID == R.id.upCurrencySymbol) {
            upCurrencySymbolTxt = value;
        }
        updateViews.setTextViewText(resID, value);

        widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(new ComponentName(context, CalculatorWidget.class)),
                updateViews);
    }

    //do calculate
    private void doCalculate(Context context, String action, String lastAction) {
        // A zero divisor ("0", "0." or "0.00") blocks a division; the display and operands stay
        // unchanged.
        if (lastAction.equals("/") && upCurrencyNumTxt.matches("0+\\.?0*")) {
            return;
        }
        // input other symbol, replace with the last one
        if (!upCurrencySymbolTxt.equals("") && !leftNum.equals("")) {
            // An operator pressed right after another one only swaps the pending operator. "=" at
            // that point does nothing, so the operator stays pending.
            if (!action.equals("=")) {
                updateView(context, R.id.upCurrencySymbol, action);
                tmpAction = action;
            }
        } else if (!upCurrencySymbolTxt.equals(action)) {
            updateView(context, R.id.upCurrencySymbol, action);
            if (leftNum.equals("")) {
                leftNum = upCurrencyNumTxt;
            } else {
                rightNum = upCurrencyNumTxt;
                double result = CalculatorUtil.doAction(lastAction, Double.parseDouble(leftNum), Double.parseDouble(rightNum));
                String resultNum = CalculatorUtil.roundString(result);

                // remove a trailing .0, for example 7.0 -> 7
                if (resultNum.contains(".0")) {
                    // Only the last two characters decide. "2.05" contains ".0" but ends in "05",
                    // so it is kept, while "15.0" becomes "15".
                    String tmp = resultNum.substring(resultNum.length() - 2, resultNum.length());
                    Log.d("ETB", "widget tmp:" + tmp);
                    if (tmp.equals(".0")) {
                        resultNum = resultNum.replace(".0", "");
                    }
                }

                // From here upCurrencyNumTxt holds the result, so the conversion below uses it.
                updateView(context, R.id.upCurrencyNum, resultNum);

                //exchange cal
                if (upCurrencyNumTxt.equals("")) {
                    //calculate exchange rate
                    doExchange(context, 0, CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                } else {
                    //calculate exchange rate
                    doExchange(context, Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                }

                updateView(context, R.id.upCurrencySymbol, action);
                // A chained operator continues from the result. For example 12 + 3 then "x" leaves
                // leftNum "15" and tmpAction "x".
                leftNum = resultNum;
                rightNum = "";
            }
            // Clearing leftNum after "=" makes the next operator take the shown result as its
            // first operand.
            if (action.equals("=")) {
                updateView(context, R.id.upCurrencySymbol, "");
                leftNum = "";
                rightNum = "";
                // so a "/" just applied no longer blocks the next operator on a zero result
                tmpAction = "";
            } else {
                tmpAction = action;
            }
        }
    }

    //add number to number
    private void typeNum(Context context, String value) {
        // The first key after an operator starts a new operand, so the operator symbol and the
        // shown number are cleared first.
        if (!upCurrencySymbolTxt.equals("")) {
            updateView(context, R.id.upCurrencySymbol, "");
            updateView(context, R.id.upCurrencyNum, "");
        }
        String currentTyp = upCurrencyNumTxt;
        // Ten characters is the limit, counting "." and "-". At "1234567890" any further key only
        // shows a hint.
        if (upCurrencyNumTxt.length() >= 10) {
            Toast.makeText(context, context.getString(R.string.expense_length_limit_hint), Toast.LENGTH_SHORT).show();
        } else {
            // A second "." is ignored when the number already has one.
            if (!currentTyp.contains(".") || !value.equals(".")) {
                boolean isAppend = false;
                // Leading zero rules: "0" then "." gives "0.", "0" then "0" stays "0", and "0"
                // then "5" gives "5". The empty display (after an operator or initTrip) then "."
                // gives "0." too.
                if (currentTyp.equals("0")) {
                    if (value.equals(".")) {
                        isAppend = true;
                    } else if (value.equals("0")) {
                        isAppend = false;
                    } else {
                        // Replacing the lone "0" with the digit already updates the display, so
                        // isAppend stays false.
                        updateView(context, R.id.upCurrencyNum, value);
                    }
                } else {
                    isAppend = true;
                }

                if (isAppend) {
                    Log.d("ETB", "widget upCurrencyNumTxt:" + upCurrencyNumTxt + ",value:" + value);
                    // upCurrencyNumTxt is read here after any clearing above, so after an operator
                    // the new digit starts a fresh number.
                    updateView(context, R.id.upCurrencyNum, (upCurrencyNumTxt.equals("") && value.equals(".") ? "0" : upCurrencyNumTxt) + value);
                }
                // Every accepted key recomputes the converted lower line with the current rate.
                if (upCurrencyNumTxt.equals("")) {
                    //calculate exchange rate
                    doExchange(context, 0, CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                } else {
                    //calculate exchange rate
                    doExchange(context, Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                }
            }
        }
    }

    //do exchange calculation
    private void doExchange(Context context, double source, double rate) {
        // The raw conversion comes from CalculatorUtil.doExchangeAction and is rounded to text by
        // roundString. A trailing ".0" is then stripped the same way as in doCalculate.
        double exchange_result = CalculatorUtil.doExchangeAction(source, rate);
        Log.d("ETB", "widget doExchange exchange_result:" + exchange_result);
        String resultexchangeNum = CalculatorUtil.roundString(exchange_result);
        Log.d("ETB", "widget doExchange resultexchangeNum:" + resultexchangeNum);
        // remove a trailing .0, for example 7.0 -> 7
        if (resultexchangeNum.contains(".0")) {
            String tmp = resultexchangeNum.substring(resultexchangeNum.length() - 2, resultexchangeNum.length());
            Log.d("ETB", "widget doExchange tmp:" + tmp);
            if (tmp.equals(".0")) {
                resultexchangeNum = resultexchangeNum.replace(".0", "");
            }
        }
        // Nothing is written while both lines are blank, such as after initTrip's callback. Once
        // either holds text, the lower line is refreshed.
        if (!(upCurrencyNumTxt.equals("") && bottomCurrencyNumTxt.equals("")))
            updateView(context, R.id.bottomCurrencyNum, resultexchangeNum);
    }

    //clear number
    private void clearNum(Context context) {
        // Unlike initTrip, which blanks both lines, CE shows "0" on both lines and drops any
        // operands and pending operator.
        updateView(context, R.id.upCurrencyNum, "0");
        updateView(context, R.id.bottomCurrencyNum, "0");
        leftNum = "";
        rightNum = "";
        tmpAction = "";
        updateView(context, R.id.upCurrencySymbol, "");
    }

    //delete number
    private void deleteNum(Context context) {
        // With an operator shown, delete removes the operator and the first operand, and the shown
        // number becomes the entry again.
        if (!upCurrencySymbolTxt.equals("")) {
            updateView(context, R.id.upCurrencySymbol, "");
            leftNum = "";
        } else {
            String currentTyp = upCurrencyNumTxt;
            // An empty display has nothing to delete.
            if (!currentTyp.equals("")) {
                // Deleting the last digit shows "0" on both lines rather than leaving them empty
                // or a lone minus sign.
                if (currentTyp.replace("-", "").length() == 1) {
                    // For example "-5" counts as one digit, so it becomes "0" rather than "-".
                    updateView(context, R.id.upCurrencyNum, "0");
                    updateView(context, R.id.bottomCurrencyNum, "0");
                } else {
                    updateView(context, R.id.upCurrencyNum, currentTyp.substring(0, currentTyp.length() - 1));
                }
                if (upCurrencyNumTxt.equals("")) {
                    //calculate exchange rate
                    doExchange(context, 0, CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                } else {
                    //calculate exchange rate
                    doExchange(context, Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                }
            }
        }
    }

    //add in calculator
    private void addNum(Context context) {
        // The symbol is shown on the display and later passed to CalculatorUtil.doAction as
        // lastAction. The multiply symbol is "x".
        doCalculate(context, "+", tmpAction);
    }

    //minus in calculator
    private void minusNum(Context context) {
        doCalculate(context, "-", tmpAction);
    }

    //multiple in calculator
    private void multipleNum(Context context) {
        doCalculate(context, "x", tmpAction);
    }

    //divide in calculator
    private void divideNum(Context context) {
        doCalculate(context, "/", tmpAction);
    }

    //equal in calculator
    private void equalNum(Context context) {
        if (!tmpAction.equals("=")) {
            // "=" is passed with the pending operator, which doCalculate applies to the two
            // operands.
            doCalculate(context, "=", tmpAction);
        }
    }

    //exchange up and bottom currentcy
    private void exchange(Context context) {
        //init trip in case of destory app
        if (TripHelper.getInstance().getSelectedTrip(context).getSourceCurrency() == null) {
            // Reloads the trip when its currencies were lost, so the swap below has values to
            // read.
            TripHelper.getInstance().init(context);
        }
        //request exchange curreny rate
        final String exchange_source = TripHelper.getInstance().getSelectedTrip(context).getSourceCurrency();
        final String exchange_destination = TripHelper.getInstance().getSelectedTrip(context).getDestinationCurrency();

        // Steps run in order: the value list for the new source currency, then the swap of the
        // trip's currencies, then the new rate, and last the labels and conversion. Each step
        // starts inside the previous callback.
        final Handler callback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                if (b != null) {
                    // The old destination becomes the source and the old source the destination.
                    TripHelper.getInstance().setTripCurrency(context, TripHelper.getInstance().getSelectedTrip(context).getId(), exchange_destination, exchange_source);

                    Handler callback = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {

                                // The upper amount is kept, and only the labels and the converted
                                // lower line change, using the rate just requested.
                                updateView(context, R.id.upCurrency, exchange_destination);
                                updateView(context, R.id.bottomCurrency, exchange_source);

                                if (upCurrencyNumTxt.equals("")) {
                                    //calculate exchange rate
                                    doExchange(context, 0, CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                                } else {
                                    //calculate exchange rate
                                    doExchange(context, Double.valueOf(upCurrencyNumTxt), CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
                                }
                            }
                        }
                    };

                    CurrencyRateHelper.getInstance().requestCurrencyRate(context, exchange_destination, exchange_source, true, callback);
                }
            }
        };
        TripHelper.getInstance().requestCurrencyValueList(context, exchange_destination, callback);
    }


    /**
     * The cached state is cleared at once, while the views are blanked only when the rate request
     * reports what == 0.
     */
    private void initTrip(final Context context){
        //init calculator
        initCalculatorWidget();

        //init trip
        TripHelper.getInstance().init(context);

        Handler callback = new Handler() {
          @Override
          public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    updateView(context, R.id.upCurrency, TripHelper.getInstance().getWidgetSourceCurrency(context));
                    updateView(context, R.id.bottomCurrency, TripHelper.getInstance().getWidgetDestinationCurrency(context));
                    // Blank number lines, with both caches empty, keep doExchange from writing
                    // until a key is pressed.
                    updateView(context, R.id.upCurrencyNum, "");
                    updateView(context, R.id.bottomCurrencyNum, "");
                }
          }
        };

        //init exchange value
        CurrencyRateHelper.getInstance().requestCurrencyRate(context,
                TripHelper.getInstance().getWidgetSourceCurrency(context),
                TripHelper.getInstance().getWidgetDestinationCurrency(context),
                true, callback);
    }




    private void chargeNum(Context context) {
        Log.d("ETB", "widget charge new expense!");

        // An id of -1 leads to the select-trip hint instead of an insert.
        if (TripHelper.getInstance().getSelectedTrip(context).getId() != -1L) {
            ContentValues contentValues=new ContentValues();
            contentValues.put("trip_id", TripHelper.getInstance().getSelectedTrip(context).getId());
            // The current expense count is used as order_index, placing the new expense after the
            // existing ones.
            contentValues.put("order_index", TripHelper.getInstance().getCurrentExpenseCount(context));
            contentValues.put("currency_source", TripHelper.getInstance().getSelectedTrip(context).getSourceCurrency());
            contentValues.put("currency_destination", TripHelper.getInstance().getSelectedTrip(context).getDestinationCurrency());
            contentValues.put("image", 0);
            contentValues.put("currency_rate", CurrencyRateHelper.getInstance().getCurrencyRate(context, true));
            // The price is the upper text as typed, which may be "0" after CE or blank after
            // initTrip.
            contentValues.put("price", upCurrencyNumTxt);
            contentValues.put("pay_type", ExpensePayType.CASH);
            contentValues.put("category", ExpenseCategory.OTHERS);
            // Location is optional. If the geocoder call throws, nothing location-related is
            // stored. If it returns no address, the latitude and longitude are already stored and
            // only the location text is missing.
            if (TripHelper.getInstance().getCurrentLocation() != null) {
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(TripHelper.getInstance().getCurrentLocation().getLatitude(), TripHelper.getInstance().getCurrentLocation().getLongitude(), 1);
                    contentValues.put("latitude", TripHelper.getInstance().getCurrentLocation().getLatitude());
                    contentValues.put("longitude", TripHelper.getInstance().getCurrentLocation().getLongitude());
                    // Builds the place text from the first address as locality, admin area and
                    // country, separated by spaces.
                    contentValues.put("location", addresses.get(0).getLocality() + " " + addresses.get(0).getAdminArea() + " " + addresses.get(0).getCountryName());
                } catch (Exception e) {
                    Log.d("ETB", "widget geo coder error:" + e);
                }
            }
            // The row goes through the content resolver at the expense content URI rather than
            // straight to a database.
            context.getContentResolver().insert(TravelCalculatorContract.ExpenseEntry.CONTENT_URI, contentValues);
        } else {
            Toast.makeText(context, context.getString(R.string.widget_select_trip), Toast.LENGTH_LONG).show();
        }

        // The display is reset after either branch, so the typed amount is cleared even when no
        // trip was selected.
        clearNum(context);
    }
}
