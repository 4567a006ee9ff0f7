/*
 * Draws a ring-shaped progress indicator: a full background ring, a foreground arc whose sweep is
 * progressAngle, and, when showText is set, a centred percentage label. Progress values and angles
 * convert linearly through maxProgress and maxAngle. setProgressAnimated stores the target and
 * then either jumps to the new angle or animates progressAngle with a ValueAnimator. Each change
 * calls invalidate, so onDraw reads the current angle. onDraw refreshes viewWidth and viewHeight
 * first, because both the arc bounds and the text size are computed from them.
 */
package melrarex.privacyprotector.microphoneblocker.utility.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import melrarex.privacyprotector.microphoneblocker.R;
import melrarex.privacyprotector.microphoneblocker.utility.Utility;

public class CircularProgressBar extends View {

    public final Paint backgroundPaint;
    public final Paint progressPaint;
    public float progressAngle = 0;
    public float maxAngle = 360;
    public int maxProgress = 100;
    public int currentProgress = 0;
    public boolean showText = false;
    public boolean roundCap = true;
    /**
     * Field initializers run after the View super constructor, so getContext() is already usable
     * here; the value is in pixels, 8dp converted.
     */
    public int strokeWidth = Utility.dpToPx(getContext(), 8.0);
    /**
     * Both colour fields hold colour resource ids, not ARGB values; they are resolved on every
     * draw, so setProgressColor and setTextColor must be given ids.
     */
    public int progressColor = R.color.colorAccent;
	public int textColor = R.color.colorAccent;
	public int viewWidth, viewHeight;
    public ValueAnimator progressAnimator;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.backgroundProgressBar));
        // The background paint's width and cap are fixed here from the default field values; later
        // changes to strokeWidth or roundCap reach only progressPaint, which is reconfigured every
        // frame.
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        backgroundPaint.setStyle(Paint.Style.STROKE);
    }

    public final int angleToProgress(float angle) {
        // The result truncates toward zero: 179.9 degrees with maxProgress 100 and maxAngle 360
        // gives 49.97, returned as 49.
        return (int) (angle * maxProgress / maxAngle);
    }
		
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateSize();
		drawProgressArc(canvas);
		if (showText) {
			drawProgressText(canvas);
		}
	}

	public final void drawProgressArc(Canvas canvas) {
        // Half the stroke is inset so the ring stays inside the view: for 200x200 with an 8px
        // stroke, padding is 4 and the oval is (4, 4, 196, 196).
        float padding = (float) (strokeWidth / 2.0);
        RectF oval;
        float diameter = Math.min(viewWidth, viewHeight) - padding;
        oval = new RectF(padding, padding, diameter, diameter);
        // progressPaint is reset in full here because drawProgressText changes its stroke width
        // and colour in the same frame.
        progressPaint.setColor(getResources().getColor(progressColor));
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        progressPaint.setStyle(Paint.Style.STROKE);

        // The background sweep is always maxAngle, while the progress arc starts at -90, the top,
        // and runs clockwise.
        canvas.drawArc(oval, 0, progressToAngle(maxProgress), false, backgroundPaint);
        canvas.drawArc(oval, -90, progressAngle, false, progressPaint);
	}

    public final float progressToAngle(int progress) {
        // With the defaults, a progress of 25 gives 360 / 100 * 25 = 90 degrees.
        return maxAngle / maxProgress * progress;
    }

    public final void drawProgressText(Canvas canvas) {
        progressPaint.setTextSize(Math.min(viewWidth, viewHeight) / 5f);
        progressPaint.setTextAlign(Paint.Align.CENTER);
        progressPaint.setStrokeWidth(0);
        progressPaint.setColor(getResources().getColor(textColor));
		int xPos = canvas.getWidth() / 2;
		// ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
		// until the glyphs are vertically centred; text size is one fifth of the smaller side,
		// 40px for 200px.
		int yPos = (int) ((canvas.getHeight() / 2) - ((progressPaint.descent() + progressPaint.ascent()) / 2));

        // The label comes from the displayed angle rather than currentProgress, so it counts up
        // during an animation.
        canvas.drawText(angleToProgress(progressAngle) + "%", xPos, yPos, progressPaint);
    }

	public final void updateSize() {
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
	}

    // Public methods
    public void setProgressAnimated(int progress, int duration) {
        float oldAngle = progressAngle;
        currentProgress = progress;
        // The target angle is set at once. When animating, the listener overwrites it starting
        // from the old angle. currentProgress changes immediately either way, and an earlier
        // animation still running is cancelled so it cannot overwrite the new target.
        if (progressAnimator != null) progressAnimator.cancel();
        progressAngle = progressToAngle(progress);
        invalidate();

        // setProgress passes 0, and any duration of zero or less keeps the immediate jump.
        if (duration > 0) {
            progressAnimator = ValueAnimator.ofFloat(oldAngle, progressToAngle(progress));
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.setDuration(duration);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Every frame overwrites progressAngle with the decelerating value between the
                    // old and new angle.
                    progressAngle = (float) animator.getAnimatedValue();
                    invalidate();
                }
            });
            progressAnimator.start();
        }
    }

    /**
     * Returns the target of the last call, even while an animation is still moving the arc.
     */
    public int getCurrentProgress() {
        return currentProgress;
    }

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		// progressAngle is not recomputed, so the arc keeps its sweep until the next setProgress,
		// while the label is converted with the new maximum.
		this.maxProgress = maxProgress;
		invalidate();
	}

	public void setProgress(int progress) {
		setProgressAnimated(progress, 0);
	}

	public void setProgressColor(int color) {
		progressColor = color;
		invalidate();
	}

	public void setProgressWidth(int progressWidth) {
		strokeWidth = progressWidth;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}
}
