// Stand-in for the chart renderer: the shape of a series' points. Nothing is drawn.
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Only CIRCLE exists here; the real enum has more shapes.
     */
    CIRCLE
}
