/*
 * Circular play/pause button: onDraw fills a circle in the current colour and draws a
 * PauseIconDrawable over it. animateToggle runs a colour animation and the drawable's own toggle
 * animation together for 200 ms with deceleration, and toggleImmediately builds the same set with
 * zero duration. Any running set is cancelled before the next one starts.
 */
package com.altevan.whitenoisednt.custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.altevan.whitenoises.R;

public class PlayPauseView extends FrameLayout {

    /**
     * Lets ObjectAnimator animate the private color field; each set calls invalidate so the circle
     * redraws.
     */
    private static final Property<PlayPauseView, Integer> COLOR_PROPERTY = new Property<PlayPauseView, Integer>(Integer.class, "color") {
        @Override
        public Integer get(PlayPauseView object) {
            return object.getColor();
        }

        @Override
        public void set(PlayPauseView object, Integer value) {
            object.setColor(value);
        }
    };
    private final Paint paint = new Paint();
    private final PauseIconDrawable pauseDrawable;
    private AnimatorSet animatorSet;
    private int color;
    private int width;
    private int height;
    private final int colorPrimary;
    private final int colorRed;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips its own onDraw by default; without this the circle and icon would not
        // be drawn.
        setWillNotDraw(false);
        this.color = getResources().getColor(R.color.colorPrimary);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.pauseDrawable = new PauseIconDrawable(context);
        // With this callback and verifyDrawable accepting the drawable, its invalidateSelf calls
        // during animation redraw this view.
        this.pauseDrawable.setCallback(this);
        colorPrimary = getResources().getColor(R.color.colorPrimary);
        colorRed = getResources().getColor(R.color.red);
    }

    private int getColor() {
        return this.color;
    }

    private void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void animateToggle() {
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }

        this.animatorSet = new AnimatorSet();
        // Read before the toggle animator is built, because the drawable flips its state only when
        // that animation ends; a paused drawable sends the colour back to colorPrimary, otherwise
        // it goes to colorRed.
        boolean isPaused = pauseDrawable.isPaused();
        // Given a single value, the animator starts from the current colour read through
        // COLOR_PROPERTY.
        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, COLOR_PROPERTY, isPaused ? colorPrimary : colorRed);
        // ArgbEvaluator blends each colour channel separately; the default int evaluator would
        // interpolate the packed value as one number.
        colorAnimator.setEvaluator(new ArgbEvaluator());
        Animator drawableAnimator = this.pauseDrawable.createToggleAnimator();
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.setDuration(200L);
        this.animatorSet.playTogether(colorAnimator, drawableAnimator);
        this.animatorSet.start();
    }

    public void toggleImmediately() {
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }

        this.animatorSet = new AnimatorSet();
        boolean isPaused = pauseDrawable.isPaused();
        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, COLOR_PROPERTY, isPaused ? colorPrimary : colorRed);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        Animator drawableAnimator = this.pauseDrawable.createToggleAnimator();
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.setDuration(0L);
        this.animatorSet.playTogether(colorAnimator, drawableAnimator);
        this.animatorSet.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.paint.setColor(this.color);
        // The radius uses the smaller side, so the circle fits even if the view is not square.
        float radius = Math.min(this.width, this.height) / 2.0F;
        canvas.drawCircle(this.width / 2.0F, this.height / 2.0F, radius, this.paint);
        this.pauseDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the smaller measured side for both dimensions so the view is requested as a
        // square.
        int size = Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable covers the whole view, so it centres its icon on the view's centre.
        this.pauseDrawable.setBounds(0, 0, w, h);
        this.width = w;
        this.height = h;
        // On Lollipop and later the view is clipped to an oval outline matching the circle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            this.setClipToOutline(true);
        }

    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == this.pauseDrawable || super.verifyDrawable(who);
    }
}
