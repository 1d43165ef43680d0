/*
 * Holds the six expense categories as constants 0 to 5, each used as an index into four parallel
 * resource arrays: colour, name string, icon drawable and view id. Every array must list its
 * entries in the same order as the constants; ExpenseAdapter indexes Colors with the category read
 * from the cursor.
 */
package daldelor.com.travelcalculator.expense;

import daldelor.com.travelcalculator.R;

/**
 * Expense Category Class
 */
public class ExpenseCategory {
    /**
     * Each value is an array index, so the numbers must stay consecutive from 0 and match the
     * array order.
     */
    public static final int FOOD=0;
    public static final int SHOP=1;
    public static final int TRAFFIC= 2;
    public static final int HOTEL=3;
    public static final int TICKET=4;
    public static final int OTHERS=5;

    public static int[] Colors= new int[]{
            R.color.ec_food,
            R.color.ec_shop,
            R.color.ec_traffic,
            R.color.ec_hotel,
            R.color.ec_ticket,
            R.color.ec_other
    };
    public static int[] Names= new int[]{
            R.string.expense_category_food,
            R.string.expense_category_shop,
            R.string.expense_category_traffic,
            R.string.expense_category_hotel,
            R.string.expense_category_ticket,
            R.string.expense_category_others
    };
    public static int[] Icons= new int[]{
            R.drawable.ec_food,
            R.drawable.ec_shop,
            R.drawable.ec_traffic,
            R.drawable.ec_hotel,
            R.drawable.ec_ticket,
            R.drawable.other
    };

    /**
     * These are view ids, one per category and in constant order, so a selected view can be
     * matched to its category index.
     */
    public static int[] resID=new int[]{
            R.id.food,
            R.id.shop,
            R.id.traffic,
            R.id.hotel,
            R.id.ticket,
            R.id.others
    };
}
