/*
 * Draws a horizontal progress bar: a grey track, a green fill proportional to a percentage, and
 * the rounded percentage as text to its right. The constructor converts the percentage once into a
 * pixel length, and onDraw converts that back for the label.
 */
package de.jalvivan.q.android.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class BarView extends View {
    private Paint paint;
    private int width;
    private int height;
    private int level;
    private float textSize;
    private int wOffset;
    private int textColor;

    public BarView(Context context) {
        this(context, 100, 10, 0.0d);
    }

    public BarView(Context context, int width, int height, double level) {
        super(context);
        this.width = width;
        this.height = height;
        // Percent to pixels, truncated: width 200 and level 45.5 give (int)(2.0 * 45.5) = 91.
        this.level = (int) (width / 100.0d * level);
        setPadding(3, 3, 3, 3);
        paint = new Paint();
        paint.setAntiAlias(true);
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        textColor = ta.getColor(0, 0xFFFFFF);
        ta.recycle();
        // Space kept to the right of the bar for the widest label. It is measured with the paint's
        // text size at construction, before any setTextSize call.
        wOffset = (int) paint.measureText("100%") + 10; // addition of 10 for difference
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the view asks for the bar width plus the label
        // space, and for exactly its bar height.
        setMeasuredDimension(width + wOffset, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 1. Draw the progress bar gray background
        RectF backPgrBar = new RectF();
        backPgrBar.set(0, 0, width, height);
        paint.setColor(Color.rgb(170, 170, 170));
        canvas.drawRect(backPgrBar, paint);

        // 2. Draw the real progress
        int realProgressWidth = level > width ? width : level;
        paint.setColor(Color.rgb(0, 153, 0));
        RectF progressBar = new RectF();
        // The fill is inset by one pixel on each side, so a thin grey border stays visible around
        // it.
        progressBar.set(1, 1, realProgressWidth - 1, height - 1);
        canvas.drawRect(progressBar, paint);

        // 3. Draw the number of percentage done
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        // Pixels back to percent: 91 of 200 gives round(45.5) = 46%, so the label can differ
        // slightly from the level passed in. With right alignment the text ends at the right edge
        // of the measured view.
        canvas.drawText(Math.round(level * 100f / width) + "%", width + wOffset, height, paint);
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
