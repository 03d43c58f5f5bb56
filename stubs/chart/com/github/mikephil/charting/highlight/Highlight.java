// Stand-in for the chart library's Highlight: the entry a marker is shown for. This stand-in
// never highlights, so it carries nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
