/*
 * Square view that draws a calibration ring and, while running, a crosshair with roll and pitch
 * level bars. The ring is a colored arc of angle degrees starting at the top, followed by a gray
 * arc for the rest. set() derives angle from progress at 3.6 degrees per unit, while every
 * non-running state forces a full 360. State goes from NOT_RUNNING (START text), through start()
 * to RUNNING, then through completeWithError to SUCCESS or ERROR. reset or showStart return it to
 * NOT_RUNNING. onSizeChanged must run before onDraw, because drawing reads circleRect and
 * graphRect.
 */
package com.fendador.runscribe.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fendador.runscribe.R;

public class MountingCalibrationGraphView extends View {

    /**
     * onDraw handles the first three values by name and treats anything else as ERROR.
     */
    public static enum CalibrationGraphState {
        NOT_RUNNING,
        RUNNING,
        SUCCESS,
        ERROR
    }

    ////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////

    private static final int START_ANGLE_POINT = -90;

    /**
     * Pixel widths, not scaled by density; CIRCLE_STROKE_WIDTH also sets the ring's inset in
     * onSizeChanged.
     */
    private static final int CIRCLE_STROKE_WIDTH = 25;
    private static final int CENTER_LINE_THICKNESS = 3;

    ////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////

    private Paint grayStrokePaint;

    /**
     * Stroke paints draw the ring, crosshair and bars. onDraw changes their widths between uses,
     * so each use sets the width it needs first.
     */
    private Paint greenStrokePaint;
    private Paint orangeStrokePaint;
    private Paint redStrokePaint;

    /**
     * Fill paints are used only for the centered status text.
     */
    private Paint greenFillPaint;
    private Paint orangeFillPaint;
    private Paint redFillPaint;

    /**
     * Sweep of the colored arc in degrees. set() makes it progress × 3.6, so progress 0..100 maps
     * to 0..360.
     */
    private float angle;

    /**
     * Written by set, reset, completeWithError and showStart, but read only by set to compute
     * angle.
     */
    private int progress;

    private CalibrationGraphState graphState = CalibrationGraphState.NOT_RUNNING;

    /**
     * Both rectangles are null until onSizeChanged runs.
     */
    private RectF circleRect;
    private RectF graphRect;

    private int greenColor;
    private int orangeColor;
    private int redColor;

    /**
     * Signed levels, each lighting up to three bars on one side. Negative values light bars left
     * (roll) or above (pitch), positive ones right or below. A magnitude of 3 or more lights all
     * three.
     */
    private int pitchLevel = 0;
    private int rollLevel = 0;

    ////////////////////////////////////////////////////////////////
    // Setup and Teardown
    ////////////////////////////////////////////////////////////////

    public MountingCalibrationGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MountingCalibrationGraphView(Context context) {
        super(context);
        commonInit();
    }

    ////////////////////////////////////////////////////////////////
    // Event Handling
    ////////////////////////////////////////////////////////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = this.getWidth();
        int h = this.getHeight();
        float centerX = w / 2f;
        float centerY = h / 2f;

        Paint layerStrokePaint; // color for the outer circle image
        // NOT_RUNNING shows START inside a full orange ring.
        if (graphState == CalibrationGraphState.NOT_RUNNING) {
            layerStrokePaint = orangeStrokePaint;

            drawText("START", canvas, centerX, centerY, orangeFillPaint);
            // Forces a full ring, overwriting any angle from set or setAngle.
            angle = 360;

        } else if (graphState == CalibrationGraphState.RUNNING) {
            layerStrokePaint = greenStrokePaint;
            Paint bubbleStrokePaint; // color for the bubble edges

            // Each crosshair arm reaches half of w/6 from the center; e.g. w = 600 gives
            // crossHairRadius 100 and arms of 50 px.
            float crossHairRadius = w / 6f;
            float pitchLineMinusCrossHairRadius = crossHairRadius / 2f;

            // Thin width for the crosshair only. The same paint is widened for the bars below and
            // reset for the ring at the end, so this order matters.
            orangeStrokePaint.setStrokeWidth(CENTER_LINE_THICKNESS);
            float startCenterLineDim = centerX - pitchLineMinusCrossHairRadius;
            float endCenterLineDim = centerX + pitchLineMinusCrossHairRadius;
            float startCenterLineDimY = centerY - pitchLineMinusCrossHairRadius;
            float endCenterLineDimY = centerY + pitchLineMinusCrossHairRadius;

            canvas.drawLine(centerX, startCenterLineDimY, centerX, endCenterLineDimY, orangeStrokePaint);
            canvas.drawLine(centerX - pitchLineMinusCrossHairRadius, centerY, centerX + pitchLineMinusCrossHairRadius, centerY, orangeStrokePaint);

            // graphRect is inset 50 px per side, so w = 600 gives graphWidth 500.
            float graphWidth = graphRect.right - graphRect.left;

            int padding = 12;
            int numOfOrangeBubbles = 36;
            // Bar thickness. For w = 600 this is (500 - 100 - 12 - 36) / 6, about 58.7 px.
            float bubbleSpacingY = (graphWidth - crossHairRadius - padding - numOfOrangeBubbles) / 6f;
            float bubbleHeight = crossHairRadius * 0.1f; // 10% of the cross hair size
            // Bars are inset from the crosshair ends by bubbleHeight. At w = h = 600 that is 10
            // px, so vertical bars span y 260 to 340.
            float bubbleStartY = startCenterLineDimY + bubbleHeight;
            float bubbleEndY = endCenterLineDimY - bubbleHeight;

            // Lines drawn with this width become bars bubbleSpacingY thick.
            orangeStrokePaint.setStrokeWidth(bubbleSpacingY);
            grayStrokePaint.setStrokeWidth(bubbleSpacingY);

            // draw left bubbles
            bubbleStrokePaint = rollLevel < 0 ? orangeStrokePaint : grayStrokePaint;
            // The first bar's center sits half a bar plus 6 px beyond the crosshair end, leaving a
            // 6 px gap. Each further bar steps one bar width plus 6 px outward; at w = 600 the
            // left centers are about 214.7, 150 and 85.3.
            float startBubbleX = startCenterLineDim - (bubbleSpacingY / 2f) - 6;
            canvas.drawLine(startBubbleX, bubbleStartY, startBubbleX, bubbleEndY, bubbleStrokePaint);

            // Bars light outward in order: rollLevel -1 lights one, -2 two, and -3 or lower all
            // three.
            bubbleStrokePaint = rollLevel < -1 ? orangeStrokePaint : grayStrokePaint;
            startBubbleX = startBubbleX - bubbleSpacingY - 6;
            canvas.drawLine(startBubbleX, bubbleStartY, startBubbleX, bubbleEndY, bubbleStrokePaint);

            bubbleStrokePaint = rollLevel < -2 ? orangeStrokePaint : grayStrokePaint;
            startBubbleX = startBubbleX - bubbleSpacingY - 6;
            canvas.drawLine(startBubbleX, bubbleStartY, startBubbleX, bubbleEndY, bubbleStrokePaint);

            // draw right bubbles

            bubbleStrokePaint = rollLevel > 0 ? orangeStrokePaint : grayStrokePaint;
            // Right bars mirror the left ones and are lit by positive rollLevel.
            startBubbleX = endCenterLineDim + (bubbleSpacingY / 2f) + 6;
            canvas.drawLine(startBubbleX, bubbleStartY, startBubbleX, bubbleEndY, bubbleStrokePaint);

            bubbleStrokePaint = rollLevel > 1 ? orangeStrokePaint : grayStrokePaint;
            startBubbleX = startBubbleX + bubbleSpacingY + 6;
            canvas.drawLine(startBubbleX, bubbleStartY, startBubbleX, bubbleEndY, bubbleStrokePaint);

            bubbleStrokePaint = rollLevel > 2 ? orangeStrokePaint : grayStrokePaint;
            startBubbleX = startBubbleX + bubbleSpacingY + 6;
            canvas.drawLine(startBubbleX, bubbleStartY, startBubbleX, bubbleEndY, bubbleStrokePaint);

            // draw vertical bubbles

            float startBubbleY;

            // Pitch bars are horizontal lines stacked above the crosshair for negative pitchLevel,
            // with the same spacing as the roll bars.
            bubbleStrokePaint = pitchLevel < 0 ? orangeStrokePaint : grayStrokePaint;
            // Horizontal bar ends are inset by bubbleHeight, like the vertical ones.
            float bubbleStartX = startCenterLineDim + bubbleHeight;
            float bubbleEndX = endCenterLineDim - bubbleHeight;
            startBubbleY = startCenterLineDimY - (bubbleSpacingY / 2f) - 6;
            canvas.drawLine(bubbleStartX, startBubbleY, bubbleEndX, startBubbleY, bubbleStrokePaint);

            bubbleStrokePaint = pitchLevel < -1 ? orangeStrokePaint : grayStrokePaint;
            startBubbleY = startBubbleY - bubbleSpacingY - 6;
            canvas.drawLine(bubbleStartX, startBubbleY, bubbleEndX, startBubbleY, bubbleStrokePaint);

            bubbleStrokePaint = pitchLevel < -2 ? orangeStrokePaint : grayStrokePaint;
            startBubbleY = startBubbleY - bubbleSpacingY - 6;
            canvas.drawLine(bubbleStartX, startBubbleY, bubbleEndX, startBubbleY, bubbleStrokePaint);

            bubbleStrokePaint = pitchLevel > 0 ? orangeStrokePaint : grayStrokePaint;
            // Bars for positive pitchLevel restart from the lower crosshair end and step downward.
            startBubbleY = endCenterLineDimY + (bubbleSpacingY / 2f) + 6;
            canvas.drawLine(bubbleStartX, startBubbleY, bubbleEndX, startBubbleY, bubbleStrokePaint);

            bubbleStrokePaint = pitchLevel > 1 ? orangeStrokePaint : grayStrokePaint;
            startBubbleY = startBubbleY + bubbleSpacingY + 6;
            canvas.drawLine(bubbleStartX, startBubbleY, bubbleEndX, startBubbleY, bubbleStrokePaint);

            bubbleStrokePaint = pitchLevel > 2 ? orangeStrokePaint : grayStrokePaint;
            startBubbleY = startBubbleY + bubbleSpacingY + 6;
            canvas.drawLine(bubbleStartX, startBubbleY, bubbleEndX, startBubbleY, bubbleStrokePaint);

        } else if (graphState == CalibrationGraphState.SUCCESS) {

            // SUCCESS shows CALIBRATED inside a full green ring.
            layerStrokePaint = greenStrokePaint;
            drawText("CALIBRATED", canvas, centerX, centerY, greenFillPaint);
            this.angle = 360;

        } else { // Calibration error

            // ERROR shows RETRY inside a full red ring.
            layerStrokePaint = redStrokePaint;
            drawText("RETRY", canvas, centerX, centerY, redFillPaint);
            this.angle = 360;
        }

        // Restores the ring width, since the RUNNING branch may have changed the orange paint's
        // width.
        layerStrokePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        // Arc angles run clockwise in degrees from 3 o'clock, so -90 starts the colored sweep at
        // the top.
        canvas.drawArc(circleRect, START_ANGLE_POINT, angle, false, layerStrokePaint);
        grayStrokePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        // The gray arc starts where the colored one ends and covers the rest. For angle 90 it
        // sweeps the other 270 degrees; at 360 its sweep is zero.
        canvas.drawArc(circleRect, angle - 90, 360 - angle, false, grayStrokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the smaller measured side for both, so 600 x 800 becomes 600 x 600.
        int size = this.getMeasuredWidth();
        size = Math.min(size, this.getMeasuredHeight());
        this.setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Strokes are centered on their path, so a 25 px inset keeps the outer half of the ring
        // stroke inside the view.
        float circleMargin = CIRCLE_STROKE_WIDTH;
        float graphMargin = CIRCLE_STROKE_WIDTH + 25;
        // The view is square (see onMeasure), so the width is used for both axes
        this.circleRect = new RectF(circleMargin, circleMargin, w - circleMargin, w - circleMargin);
        this.graphRect = new RectF(graphMargin, graphMargin, w - graphMargin, w - graphMargin);

    }

    ////////////////////////////////////////////////////////////////
    // Convenience / Helper Methods
    ////////////////////////////////////////////////////////////////

    private void commonInit() {
        Resources res = this.getResources();

        this.greenColor = res.getColor(R.color.greenGraph);
        this.orangeColor = res.getColor(R.color.orangeGraph);
        this.redColor = res.getColor(R.color.redGraph);

        this.grayStrokePaint = new Paint();
        this.grayStrokePaint.setAntiAlias(true);
        this.grayStrokePaint.setStyle(Paint.Style.STROKE);
        this.grayStrokePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.grayStrokePaint.setColor(res.getColor(R.color.medGray));

        this.greenStrokePaint = new Paint();
        this.greenStrokePaint.setAntiAlias(true);
        this.greenStrokePaint.setStyle(Paint.Style.STROKE);
        this.greenStrokePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.greenStrokePaint.setColor(this.greenColor);

        float fontSize = 18; // dp
        // Converts the dp size to pixels; e.g. density 2 gives 36 px.
        float actualFontSize = res.getDisplayMetrics().density * fontSize;
        this.greenStrokePaint.setTextSize(actualFontSize);

        this.orangeStrokePaint = new Paint();
        this.orangeStrokePaint.setAntiAlias(true);
        this.orangeStrokePaint.setStyle(Paint.Style.STROKE);
        this.orangeStrokePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.orangeStrokePaint.setColor(this.orangeColor);

        this.orangeStrokePaint.setTextSize(actualFontSize);

        this.redStrokePaint = new Paint();
        this.redStrokePaint.setAntiAlias(true);
        this.redStrokePaint.setStyle(Paint.Style.STROKE);
        this.redStrokePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.redStrokePaint.setColor(this.redColor);

        this.redStrokePaint.setTextSize(actualFontSize);

        this.orangeFillPaint = new Paint();
        this.orangeFillPaint.setAntiAlias(true);
        this.orangeFillPaint.setStyle(Paint.Style.FILL);
        this.orangeFillPaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.orangeFillPaint.setColor(this.orangeColor);

        this.orangeFillPaint.setTextSize(actualFontSize);

        this.greenFillPaint = new Paint();
        this.greenFillPaint.setAntiAlias(true);
        this.greenFillPaint.setStyle(Paint.Style.FILL);
        this.greenFillPaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.greenFillPaint.setColor(this.greenColor);
        this.greenFillPaint.setTextSize(actualFontSize);

        this.redFillPaint = new Paint();
        this.redFillPaint.setAntiAlias(true);
        this.redFillPaint.setStyle(Paint.Style.FILL);
        this.redFillPaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        this.redFillPaint.setColor(this.redColor);
        this.redFillPaint.setTextSize(actualFontSize);

        // The ring starts empty until set() runs or a non-running state forces 360.
        this.angle = 0;
    }

    /**
     * Centers msg horizontally on centerX and puts the baseline a quarter of the text height below
     * centerY. textWidth / 2 is integer division, so odd widths drop the half pixel.
     */
    private void drawText(String msg, Canvas canvas, float centerX, float centerY, Paint textPaint) {
        int textWidth = (int) textPaint.measureText(msg);
        float textHeight = (-textPaint.ascent()) + textPaint.descent();

        // Stroke width is set to 1 for the text and then restored, so the paint keeps its earlier
        // width for later use.
        float textThickness = textPaint.getStrokeWidth();
        textPaint.setStrokeWidth(1f);
        canvas.drawText(msg, centerX - textWidth / 2, centerY + textHeight / 4f, textPaint);
        textPaint.setStrokeWidth(textThickness);
    }

    /**
     * Clears the level bars and sets progress to 100. The ring fills because onDraw forces angle
     * to 360 in SUCCESS and ERROR.
     */
    public void completeWithError(boolean error) {
        if (error) {
            graphState = MountingCalibrationGraphView.CalibrationGraphState.ERROR;
        } else {
            graphState = MountingCalibrationGraphView.CalibrationGraphState.SUCCESS;
        }

        rollLevel = 0;
        pitchLevel = 0;
        progress = 100;

        invalidate();
    }

    public float getAngle() {
        return this.angle;
    }

    public CalibrationGraphState getState() {
        return this.graphState;
    }

    /**
     * Leaves angle as it is, but onDraw forces 360 in NOT_RUNNING anyway.
     */
    public void reset() {
        graphState = CalibrationGraphState.NOT_RUNNING;
        rollLevel = 0;
        pitchLevel = 0;
        progress = 0;
        invalidate();
    }

    /**
     * Progress 25 gives angle 90, a quarter ring. The state is left unchanged, so bars and
     * crosshair appear only once start() has set RUNNING.
     */
    public void set(int rollLevel, int pitchLevel, int progress) {
        this.rollLevel = rollLevel;
        this.pitchLevel = pitchLevel;
        this.progress = progress;
        this.angle = this.progress * 3.6f;
        invalidate();
    }

    /**
     * Does not invalidate, and onDraw overwrites angle in every state but RUNNING.
     */
    public void setAngle(float a) {
        this.angle = a;
    }

    /**
     * Unlike reset, keeps the current roll and pitch levels.
     */
    public void showStart() {
        graphState = CalibrationGraphState.NOT_RUNNING;
        progress = 100;
        invalidate();
    }

    /**
     * Only switches the state, with no invalidate; the running graph appears on the next redraw,
     * such as the one set() requests.
     */
    public void start() {
        this.graphState = CalibrationGraphState.RUNNING;
    }
}
