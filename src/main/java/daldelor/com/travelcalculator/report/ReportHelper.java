package daldelor.com.travelcalculator.report;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import daldelor.com.travelcalculator.calculator.CalculatorUtil;
import daldelor.com.travelcalculator.data.TravelCalculatorContract;
import daldelor.com.travelcalculator.expense.ExpenseCategory;
import daldelor.com.travelcalculator.trip.TripHelper;

/**
 * Sums a trip's expenses per category, converted to the budget currency, and reports through
 * Handler messages instead of return values.
 */
public class ReportHelper {

    private static ReportHelper ourInstance = new ReportHelper();

    public static ReportHelper getInstance() {
        return ourInstance;
    }

    private ReportHelper() {
    }

    /**
     * Each category gets its own handler that adds converted amounts into the shared array. The
     * whole array is forwarded once, with what 0, when every category has sent its what 1 end
     * signal after its last amount (quotes fetched on a background thread answer late).
     */
    public void getExpenseRatio(final Context context, final long tripID, final String tripBudgetCurrency, final Handler expenseCallback){
        final float[] expenseRatio = new float[ExpenseCategory.Names.length];
        final int[] ended = {0};
        for(int i=0;i<expenseRatio.length;i++){
            expenseRatio[i] = 0;
            Handler callback = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Each category sends its end signal after its last amount.
                    if(msg.what == 1){
                        if(++ended[0] < expenseRatio.length) return;
                        Log.d("ETB", "getExpenseRatio callback");
                        Message message = new Message();
                        Bundle data = new Bundle();
                        data.putFloatArray("expenseRatio", expenseRatio);
                        data.putLong("tripID", tripID);
                        message.setData(data);
                        expenseCallback.sendMessage(message);
                    }else{
                       if(msg.getData() != null) {
                           int expenseCategory = msg.getData().getInt("expenseCategory");
                           float expenseData = (float)msg.getData().getDouble("expenseData");
                           Log.d("ETB", "getExpenseRatio expenseCategory:"+expenseCategory+",expenseData:"+expenseData);
                           // The category index comes from the message, not from the loop
                           // variable.
                           expenseRatio[expenseCategory] += expenseData;
                       }
                    }
                }
            };

            getCategoryExpense(context, tripID, tripBudgetCurrency,i, callback);
        }
    }

    /**
     * Counts every expense row of the trip, in any category.
     */
    public int getAllExpenseCount(Context context, long tripID){
        Cursor cursor = context.getContentResolver().query(
                TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                null,
                "trip_id=?",
                new String[]{String.valueOf(tripID)},
                null
        );
        int count = cursor.getCount();
        cursor.close();
        Log.d("ETB", "Trip total expense count:"+count);
        return count;
    }

    /**
     * Each row's price is converted from its own currency to the budget currency, and each result
     * is posted as a separate message. A category with no rows posts a single 0. The what 1 end
     * signal follows the category's last message.
     */
    public void getCategoryExpense(final Context context, final long tripID, final String tripBudgetCurrency, final int category, final Handler expenseCallback){

        Cursor cursor = context.getContentResolver().query(
                TravelCalculatorContract.ExpenseEntry.CONTENT_URI,
                null,
                "trip_id=? AND category=?",
                new String[]{String.valueOf(tripID),String.valueOf(category)},
                null
        );

        int expenseCount = cursor.getCount();
        if(expenseCount > 0){
            // Counts the rate replies, which may come after the row loop and the cursor closed.
            final int[] replies = {0};
            while (cursor.moveToNext()) {

                final double expense = cursor.getDouble(cursor.getColumnIndex("price"));
                final String currencyFrom = cursor.getString(cursor.getColumnIndex("currency_source"));

                Handler callback = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {

                        if(msg.getData() != null){
                            // The rate is rounded before the conversion, so the converted amount
                            // uses the rounded rate.
                            double currencyRate = CalculatorUtil.round(msg.getData().getDouble("currencyRate"));
                            int expenseCategory = msg.getData().getInt("category");

                            double expenseData = CalculatorUtil.doExchangeAction(expense,currencyRate);
                            Log.d("ETB",context.getResources().getString(ExpenseCategory.Names[expenseCategory])+", expense:"+expense+", rate:"+currencyRate+", data:"+expenseData);

                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putInt("expenseCategory",expenseCategory);
                            data.putDouble("expenseData",expenseData);
                            message.setData(data);
                            expenseCallback.sendMessage(message);

                            // last row's reply: signal that all of this category was reported
                            if(++replies[0] == expenseCount)
                                expenseCallback.sendEmptyMessage(1);
                        }
                    }
                };

                TripHelper.getInstance().requestCurrencyRate(context,currencyFrom,tripBudgetCurrency,category,callback);
            }
        }
        else{
            Log.d("ETB",context.getResources().getString(ExpenseCategory.Names[category])+", no expense");
            Message message = new Message();
            Bundle data = new Bundle();
            data.putInt("expenseCategory",category);
            // The zero message keeps the flow the same for empty categories.
            data.putDouble("expenseData",0);
            message.setData(data);
            expenseCallback.sendMessage(message);
            // An empty category's end signal follows its zero message at once.
            expenseCallback.sendEmptyMessage(1);
        }
        cursor.close();
    }

}
