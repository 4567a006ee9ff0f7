package melrarex.privacyprotector.microphoneblocker.utility.adapter;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import allaren.a.b.x.z.c.s.b.s.c.hc0;

/**
 * a() is true when the view can scroll no further down, and b() is true when it can scroll no
 * further up.
 */
public class NestedScrollViewOverScrollDecorAdapter implements hc0 {
    public final NestedScrollView scrollView;

    public NestedScrollViewOverScrollDecorAdapter(final NestedScrollView scrollView, boolean flag) {

        this.scrollView = scrollView;
    }

    @Override
    public boolean a() {
        return !scrollView.canScrollVertically(1);
    }

    @Override
    public boolean b() {
        return !scrollView.canScrollVertically(-1);
    }

    @Override
    public View getView() {
        return scrollView;
    }
}
