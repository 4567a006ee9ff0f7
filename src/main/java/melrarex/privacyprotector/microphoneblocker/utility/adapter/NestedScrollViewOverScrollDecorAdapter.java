package melrarex.privacyprotector.microphoneblocker.utility.adapter;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * isInAbsoluteEnd() is true when the view can scroll no further down, and isInAbsoluteStart() is
 * true when it can scroll no further up.
 */
public class NestedScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {
    public final NestedScrollView scrollView;

    public NestedScrollViewOverScrollDecorAdapter(final NestedScrollView scrollView, boolean onlyWhileOverscrolling) {

        this.scrollView = scrollView;
    }

    @Override
    public boolean isInAbsoluteEnd() {
        return !scrollView.canScrollVertically(1);
    }

    @Override
    public boolean isInAbsoluteStart() {
        return !scrollView.canScrollVertically(-1);
    }

    @Override
    public View getView() {
        return scrollView;
    }
}
