/*
 * Draws one horizontal strip split into coloured segments, one per selected sound, each as wide as
 * its share of the total selected weight. The list is held by reference from setSoundList and
 * width comes from onSizeChanged, so changes appear only on the next draw.
 */
package com.altevan.whitenoisednt.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altevan.whitenoisednt.model.Sound;

import java.util.List;

public class LineView extends View {

    Paint paint = new Paint();
    private int width;
    int offset = 0;
    int totalWeight = 0;
    private List<Sound> sounds;
    private Context context;

    public LineView(Context context) {
        super(context);
        this.context = context;
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sounds == null)
            return;

        // Stroke width equals the view width and lines run along y = 0, so only the lower half of
        // each thick line falls inside the view.
        paint.setStrokeWidth(width);
        offset = 0;
        totalWeight = 0;

        for (Sound sound : sounds) {
            if (sound.isSelected()) {
                totalWeight += sound.getWeight();
            }
        }

        // Each selected sound gets a segment proportional to its weight
        float ratio = (float) width / totalWeight;

        // Example: width 300 with selected weights 50 and 100 gives total 150 and ratio 2, so the
        // segments span x 0 to 100 and 100 to 300.
        for (Sound sound : sounds) {
            if (sound.isSelected()) {
                // Color.parseColor needs a "#RRGGBB"-style string, which the default sounds
                // supply.
                paint.setColor(Color.parseColor(sound.getColor()));
                canvas.drawLine(offset * ratio, 0, (sound.getWeight() + offset) * ratio, 0, paint);
                offset += sound.getWeight();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
    }

    public void setSoundList(List<Sound> sounds) {
        this.sounds = sounds;
    }
}
