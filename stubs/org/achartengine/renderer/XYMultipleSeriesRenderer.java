// Stand-in for the chart renderer: how a whole chart looks. A plain holder under the callers' setter
// names (each stores its argument in a field of the same name); nothing is drawn.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    public int Z0;
    public int P;
    public int S;
    public boolean O;
    public boolean U;
    public boolean Z;
    public boolean[] k1 = new boolean[2];
    public boolean[] a1 = new boolean[2];
    public boolean T;
    public int[] Q;
    public int j1;
    public int e1;
    public double h1;
    public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

    public void Z0(int color) {
        this.Z0 = color;
    }

    public void P(int color) {
        this.P = color;
    }

    /** Adds the renderer of one series. */
    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void S(int value) {
        this.S = value;
    }

    public void O(boolean value) {
        this.O = value;
    }

    public void U(boolean value) {
        this.U = value;
    }

    public void Z(boolean value) {
        this.Z = value;
    }

    public void k1(boolean first, boolean second) {
        this.k1 = new boolean[] {first, second};
    }

    public void a1(boolean first, boolean second) {
        this.a1 = new boolean[] {first, second};
    }

    public void T(boolean value) {
        this.T = value;
    }

    public void Q(int[] values) {
        this.Q = values;
    }

    public void j1(int value) {
        this.j1 = value;
    }

    public void e1(int value) {
        this.e1 = value;
    }

    public void h1(double value) {
        this.h1 = value;
    }
}
