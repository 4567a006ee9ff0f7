package melrarex.privacyprotector.microphoneblocker.utility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

	//Whether the user can swipe between pages
    public boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When paging is disabled, super is never called, so the pager never starts tracking a drag,
     * and touches stay with the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		// If paging is enabled, intercept touch. If not, cancel it
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// If paging is enabled, allow touch. If not, cancel it
        return pagingEnabled && super.onTouchEvent(event);
    }

	/* 
	 * Enables or disables swiping between pages
	 * 
	 * @param enabled 
	 */
    public void setPagingEnabled(boolean enabled) {
        // Takes effect from the next touch event.
        pagingEnabled = enabled;
    }
}
