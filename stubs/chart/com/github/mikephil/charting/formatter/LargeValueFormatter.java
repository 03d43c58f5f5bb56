// Stand-in for the chart library's LargeValueFormatter: shortens thousands, millions... to
// k, m, b, t.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class LargeValueFormatter extends ValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};

    @Override
    public String getFormattedValue(float value) {
        int i = 0;
        while (Math.abs(value) >= 1000f && i < SUFFIX.length - 1) {
            value /= 1000f;
            i++;
        }
        return new DecimalFormat("0.#").format(value) + SUFFIX[i];
    }
}
