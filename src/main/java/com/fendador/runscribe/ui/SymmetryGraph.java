/*
 * Draws a symmetry meter: a 6 px orange center line with three equal bars on each side, each bar
 * orange or gray depending on the level. Negative levels light left bars outward from the center,
 * and positive levels light right bars. Level 0 leaves all six gray, and levels beyond ±3 light
 * all three bars on that side. setSymmetryLevel stores the level and invalidates, so onDraw
 * recomputes every position from the current size.
 */
package com.fendador.runscribe.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fendador.runscribe.R;

public class SymmetryGraph extends View {
    /**
     * In pixels; it is also used as the gap between bars.
     */
    private static final int CENTER_LINE_THICKNESS = 6;

    private Paint grayStrokePaint;
    private Paint orangeStrokePaint;
    /**
     * Only the sign and size up to 3 affect drawing.
     */
    private int level = 0;

    public SymmetryGraph(Context context) {
        super(context);
        commonInit();
    }

    public SymmetryGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    private void commonInit() {
        grayStrokePaint = new Paint();
        grayStrokePaint.setAntiAlias(true);
        grayStrokePaint.setStyle(Paint.Style.STROKE);
        grayStrokePaint.setColor(getResources().getColor(R.color.medGray));

        orangeStrokePaint = new Paint();
        orangeStrokePaint.setAntiAlias(true);
        orangeStrokePaint.setStyle(Paint.Style.STROKE);
        orangeStrokePaint.setColor(getResources().getColor(R.color.orangeGraph));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();

        // Orange, center line
        float centerX = w / 2;
        orangeStrokePaint.setStrokeWidth(CENTER_LINE_THICKNESS);
        canvas.drawLine(centerX, 0, centerX, h, orangeStrokePaint);

        // Determine the stroke widths for the 6 lines
        float lineSpacing = CENTER_LINE_THICKNESS;
        // For w = 600: 600 - 6 - 36 = 558, which gives a bar width of 46.5.
        float outerPadding = 6 * lineSpacing;
        float availableLineWidth = w - lineSpacing - outerPadding;
        float lineWidth = availableLineWidth / 12;

        // Bars run from 6 px below the top to 6 px above the bottom.
        float lineY1 = 6;
        float lineY2 = h - CENTER_LINE_THICKNESS;

        orangeStrokePaint.setStrokeWidth(lineWidth);
        grayStrokePaint.setStrokeWidth(lineWidth);

        // Level -1 (left)
        Paint leftStroke = (level < 0) ? orangeStrokePaint : grayStrokePaint;
        // For w = 600 the center is 264.75, so the bar spans 241.5 to 288 and leaves 9 px before
        // the center line's edge.
        float lineX1 = centerX - lineSpacing - lineSpacing - (lineWidth / 2);
        canvas.drawLine(lineX1, lineY1, lineX1, lineY2, leftStroke);

        // Level -2 (left)
        leftStroke = (level < -1) ? orangeStrokePaint : grayStrokePaint;
        // Each step moves a bar width plus one spacing, leaving a 6 px gap: 212.25, then 159.75.
        lineX1 = lineX1 - lineWidth - lineSpacing;
        canvas.drawLine(lineX1, lineY1, lineX1, lineY2, leftStroke);

        // Level -3 (left)
        leftStroke = (level < -2) ? orangeStrokePaint : grayStrokePaint;
        lineX1 = lineX1 - lineWidth - lineSpacing;
        canvas.drawLine(lineX1, lineY1, lineX1, lineY2, leftStroke);

        // Level 1
        Paint rightStroke = (level > 0) ? orangeStrokePaint : grayStrokePaint;
        // Mirrors the left side: 335.25, 387.75, 440.25 for w = 600.
        float lineX2 = centerX + lineSpacing + lineSpacing + (lineWidth / 2);
        canvas.drawLine(lineX2, lineY1, lineX2, lineY2, rightStroke);

        // Level 2
        rightStroke = (level > 1) ? orangeStrokePaint : grayStrokePaint;
        lineX2 = lineX2 + lineWidth + lineSpacing;
        canvas.drawLine(lineX2, lineY1, lineX2, lineY2, rightStroke);

        // Level 3
        rightStroke = (level > 2) ? orangeStrokePaint : grayStrokePaint;
        lineX2 = lineX2 + lineWidth + lineSpacing;
        canvas.drawLine(lineX2, lineY1, lineX2, lineY2, rightStroke);
    }

    public void setSymmetryLevel(int newLevel) {
        level = newLevel;
        // The new colors appear on the next draw.
        invalidate();
    }
}
