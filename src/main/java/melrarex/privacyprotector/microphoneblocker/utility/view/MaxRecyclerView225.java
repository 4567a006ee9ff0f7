/*
 * A RecyclerView whose measured height is capped at maxHeightDp, converted to pixels, by narrowing
 * the height spec before the normal measure.
 */
package melrarex.privacyprotector.microphoneblocker.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class MaxRecyclerView225 extends RecyclerView
{
    public int maxHeightDp = 225;

    public Context context;

    public MaxRecyclerView225(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public MaxRecyclerView225(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {
        int maxHeightSpec = View.MeasureSpec.makeMeasureSpec(Utility.dpToPx(context, maxHeightDp), View.MeasureSpec.AT_MOST);
        // The specs are compared as raw ints, and AT_MOST sets the sign bit, so every EXACTLY or
        // UNSPECIFIED spec and any AT_MOST spec above the cap is replaced; an AT_MOST spec below
        // the cap is kept.
        if (heightSpec > maxHeightSpec) heightSpec = maxHeightSpec;

        super.onMeasure(widthSpec, heightSpec);
    }
}
