// A plain stand-in for the pie chart library, which is not served here: it formats nothing.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
