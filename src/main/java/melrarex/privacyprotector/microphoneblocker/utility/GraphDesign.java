/*
 * Builds achartengine renderers for a one-series chart colored from the current theme.
 * createRenderer starts from createBaseRenderer, applies colors resolved from the backgroundGraph
 * and backgroundCardView attributes, and adds one series renderer from createFilledSeriesRenderer,
 * which takes createSeriesRenderer's result and adds a fill below or around the line. Every call
 * returns new objects, so a caller can change one chart's renderer without touching another's.
 */
package melrarex.privacyprotector.microphoneblocker.utility;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import melrarex.privacyprotector.microphoneblocker.R;

public class GraphDesign {

    public static XYMultipleSeriesRenderer createRenderer(Context context) {
        XYMultipleSeriesRenderer renderer = createBaseRenderer(context);
        renderer.Z0(Utility.resolveColorAttr(context, R.attr.backgroundGraph));
        renderer.P(Utility.resolveColorAttr(context, R.attr.backgroundCardView));
        // Only the filled variant is added; createSeriesRenderer serves here just as its base.
        renderer.addSeriesRenderer(createFilledSeriesRenderer(context));
        renderer.S(30);
        return renderer;
    }

    public static XYMultipleSeriesRenderer createBaseRenderer(Context context) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.O(false);
        renderer.U(false);
        renderer.Z(false);
        renderer.k1(false, false);
        renderer.a1(false, false);
        renderer.T(false);
        renderer.Q(new int[] {-1, -1, -1, -1});
        renderer.j1(0);
        renderer.e1(0);
        renderer.h1(0.0);
        return renderer;
    }

    public static XYSeriesRenderer createSeriesRenderer(Context context) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        // The line color comes from a fixed color resource rather than a theme attribute, unlike
        // the backgrounds and the fill.
        renderer.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.u(false);
        renderer.v(5.0F);
        renderer.w(1.0F);
        return renderer;
    }

    public static XYSeriesRenderer createFilledSeriesRenderer(Context context) {
        XYSeriesRenderer renderer = createSeriesRenderer(context);
        renderer.w(10.0F);
        XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        // The fill uses the same backgroundGraph attribute color that createRenderer passes to Z0.
        fill.setColor(Utility.resolveColorAttr(context, R.attr.backgroundGraph));
        renderer.addFillOutsideLine(fill);
        return renderer;
    }
}
