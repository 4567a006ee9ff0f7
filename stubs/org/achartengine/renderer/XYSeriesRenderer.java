// Stand-in for the chart renderer: how one series looks. A plain holder under the callers' setter
// names (each stores its argument in a field); nothing is drawn.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    public int color;
    /**
     * Starts null here, where the real renderer defaults to POINT.
     */
    public PointStyle pointStyle;
    public boolean u;
    public float v;
    public float w;
    public final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    /** Sets the series colour. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Sets the point style. */
    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void u(boolean value) {
        this.u = value;
    }

    public void v(float value) {
        this.v = value;
    }

    public void w(float value) {
        this.w = value;
    }

    /** Adds a fill around the line. */
    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    /** A fill of the area around a series' line. */
    public static class FillOutsideLine {
        public enum Type {
            /**
             * Only BOUNDS_ALL exists here; the real enum has more fill types.
             */
            BOUNDS_ALL
        }

        public final Type type;
        public int color;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        /** Sets the fill colour. */
        public void setColor(int color) {
            this.color = color;
        }
    }
}
