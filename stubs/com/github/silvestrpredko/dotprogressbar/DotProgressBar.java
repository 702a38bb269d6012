/*
 * Replacement for com.github.silvestrpredko.dotprogressbar.DotProgressBar, which is not served:
 * a row of dots shading from the start colour to the end colour, with only the members the app
 * calls.
 */
package com.github.silvestrpredko.dotprogressbar;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private int startColor;
    private int endColor;
    private int dotAmount;

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setEndColor(int color) {
        endColor = color;
        invalidate();
    }

    public void setDotAmount(int amount) {
        dotAmount = amount;
        invalidate();
    }

    /**
     * Draws a still row of dots shaded by colour, unlike the library's DotProgressBar, which
     * animates its dots; nothing in this stub starts an animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float step = (float) getWidth() / (dotAmount + 1);
        float radius = Math.min(step, getHeight()) / 4;
        for (int i = 0; i < dotAmount; i++) {
            float fraction = dotAmount > 1 ? (float) i / (dotAmount - 1) : 0;
            paint.setColor((Integer) evaluator.evaluate(fraction, startColor, endColor));
            canvas.drawCircle(step * (i + 1), getHeight() / 2f, radius, paint);
        }
    }
}
