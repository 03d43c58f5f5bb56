// Stand-in for the chart library's ValueFormatter: turns an axis or bar value into its label.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return new DecimalFormat("0.#").format(value);
    }
}
