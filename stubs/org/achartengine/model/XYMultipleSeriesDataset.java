// Stand-in for the chart renderer: the series of one chart, kept in a list. Nothing is drawn.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    public final List<XYSeries> series = new ArrayList<>();

    /** Adds a series. */
    public void addSeries(XYSeries series) {
        this.series.add(series);
    }
}
