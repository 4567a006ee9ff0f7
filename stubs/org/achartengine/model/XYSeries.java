// Stand-in for the chart renderer: a titled series of (x, y) points, kept in lists. Nothing is drawn.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    public final String title;
    public final List<Double> xValues = new ArrayList<>();
    public final List<Double> yValues = new ArrayList<>();

    public XYSeries(String title) {
        this.title = title;
    }

    /** Adds the point (x, y). */
    public void add(double x, double y) {
        xValues.add(x);
        yValues.add(y);
    }
}
