/*
 * Pay-type codes as stored in the expense pay_type column, with Icons indexed by code so that NONE
 * and CASH share the cash drawable.
 */
package daldelor.com.travelcalculator.expense;

import daldelor.com.travelcalculator.R;

public class ExpensePayType {
    public static final int NONE = 0;
    public static final int CASH = 1;
    public static final int CREDIT_CARD = 2;
    public static final int E_PAYMENT = 3;

    public static int[] Icons = new int[]{
            R.drawable.cash,
            R.drawable.cash,
            R.drawable.creditcard,
            R.drawable.payonline,
    };
}
