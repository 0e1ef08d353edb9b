/*
 * Animated icon that morphs between two vertical bars and a single triangle as progress goes from
 * 0 to 1. createToggleAnimator animates progress towards the other shape through
 * PROGRESS_PROPERTY, and paused flips only when that animation ends; draw uses paused to choose
 * the rotation range. Each progress change invalidates the drawable so its callback view redraws,
 * and the size from onBoundsChange supplies the centre used in draw.
 */
package com.altevan.whitenoisednt.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

import com.altevan.whitenoises.R;

public class PauseIconDrawable extends Drawable {

    private final Path barLeft = new Path();
    private final Path barRight = new Path();
    private final Paint paint = new Paint();
    private final RectF bounds = new RectF();
    private final float barWidth;
    private final float barHeight;
    private final float barDistance;
    private float width;
    private float height;
    private boolean paused;
    private float progress;
    /**
     * Lets ObjectAnimator drive the private progress field without a public setter.
     */
    private static final Property<PauseIconDrawable, Float> PROGRESS_PROPERTY = new Property<PauseIconDrawable, Float>(Float.class, "progress") {
        @Override
        public Float get(PauseIconDrawable object) {
            return object.getProgress();
        }

        @Override
        public void set(PauseIconDrawable object, Float value) {
            object.setProgress(value);
        }
    };

    public PauseIconDrawable(Context context) {
        Resources res = context.getResources();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(Color.WHITE);
        // Dimensions are read as whole pixels.
        this.barWidth = res.getDimensionPixelSize(R.dimen.pause_bar_width);
        this.barHeight = res.getDimensionPixelSize(R.dimen.pause_bar_height);
        this.barDistance = res.getDimensionPixelSize(R.dimen.pause_bar_distance);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private void setProgress(float progress) {
        this.progress = progress;
        this.invalidateSelf();
    }

    private float getProgress() {
        return this.progress;
    }

    public Animator createToggleAnimator() {
        // Runs 0 to 1 when not paused and 1 to 0 when paused, so it always starts from the shape
        // currently shown.
        Animator animator = ObjectAnimator.ofFloat(this, PROGRESS_PROPERTY, this.paused ? 1.0F : 0.0F, this.paused ? 0.0F : 1.0F);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                PauseIconDrawable.this.paused = !PauseIconDrawable.this.paused;
            }
        });
        return animator;
    }

    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public void draw(Canvas canvas) {
        // At progress 0 both paths are rectangles barWidth wide and barHeight tall, barDistance
        // apart; at progress 1 the gap is 0, each width is barHeight/2 and the top corners meet at
        // (barHeight/2, -barHeight), so the two halves form one triangle with its base on y = 0
        // and its apex up.
        this.barLeft.rewind();
        this.barRight.rewind();
        float currentDistance = lerp(this.barDistance, 0.0F, this.progress);
        float currentBarWidth = lerp(this.barWidth, this.barHeight / 2.0F, this.progress);
        float leftX = lerp(0.0F, currentBarWidth, this.progress);
        float rightArrowX = lerp(2.0F * currentBarWidth + currentDistance, currentBarWidth + currentDistance, this.progress);
        this.barLeft.moveTo(0.0F, 0.0F);
        this.barLeft.lineTo(leftX, -this.barHeight);
        this.barLeft.lineTo(currentBarWidth, -this.barHeight);
        this.barLeft.lineTo(currentBarWidth, 0.0F);
        this.barLeft.close();
        this.barRight.moveTo(currentBarWidth + currentDistance, 0.0F);
        this.barRight.lineTo(currentBarWidth + currentDistance, -this.barHeight);
        this.barRight.lineTo(rightArrowX, -this.barHeight);
        this.barRight.lineTo(2.0F * currentBarWidth + currentDistance, 0.0F);
        this.barRight.close();
        canvas.save();
        // The shift is applied before rotating, so at progress 1 the shape moves barHeight/8 right
        // on screen.
        canvas.translate(lerp(0.0F, this.barHeight / 8.0F, this.progress), 0.0F);
        // Rotation goes 0 to 90 degrees while morphing into the triangle, then 90 to 180 on the
        // way back; the bars look the same at 180 as at 0, so resetting to 0 after paused flips
        // causes no jump.
        float rotationProgress = this.paused ? 1.0F - this.progress : this.progress;
        float startingDegrees = this.paused ? 90.0F : 0.0F;
        float rotation = lerp(startingDegrees, 90.0F + startingDegrees, rotationProgress);
        canvas.rotate(rotation, this.width / 2.0F, this.height / 2.0F);
        // Centers the shape, whose width is 2*currentBarWidth+currentDistance and which spans y
        // from -barHeight to 0.
        canvas.translate(this.width / 2.0F - (currentBarWidth * 2.0F + currentDistance) / 2.0F, this.height / 2.0F + this.barHeight / 2.0F);
        canvas.drawPath(this.barLeft, this.paint);
        canvas.drawPath(this.barRight, this.paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        this.invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds.set(bounds);
        // width and height feed the rotation pivot and the centring translation in draw.
        this.width = this.bounds.width();
        this.height = this.bounds.height();
    }
}
