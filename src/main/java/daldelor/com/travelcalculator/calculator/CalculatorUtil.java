package daldelor.com.travelcalculator.calculator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Arithmetic helpers for the calculator: a product for currency exchange, one binary operation
 * chosen by its symbol, and rounding to at most four decimals.
 */
public class CalculatorUtil {

    public static double doExchangeAction(double a, double b) {
        return a * b;
    }

    //action +,-,/,x
    public static double doAction(String action, double a, double b) {
        // Any symbol other than the four cases leaves the result at 0; dividing by zero gives
        // infinity or NaN rather than an exception.
        double result = 0;
        switch (action) {
            case "+":
                result = a + b;
                break;
            case "-":
                result = a - b;
                break;
            case "x":
                result = a * b;
                break;
            case "/":
                result = a / b;
                break;
        }

        return result;
    }

    //display 4 decimal
    public static double round(double input) {

        // English symbols keep the dot as decimal separator so parseDouble can read the text back;
        // 2.34567 becomes 2.3457 and 3.10 becomes 3.1.
        DecimalFormatSymbols enSymbol = new DecimalFormatSymbols(Locale.ENGLISH);

        String output = new DecimalFormat("#.####", enSymbol).format(input);

        return Double.parseDouble(output);
    }

    public static String roundString(double input) {

        DecimalFormatSymbols enSymbol = new DecimalFormatSymbols(Locale.ENGLISH);

        return new DecimalFormat("#.####", enSymbol).format(input);
    }

}
