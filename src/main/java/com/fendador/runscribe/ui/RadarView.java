/*
 * A radar display built as a FrameLayout with three stacked layers: concentric rings, a rotating
 * sweep and a centered launcher icon. onSizeChanged computes the shared geometry (diameter,
 * center, internal disc), and every inner view reads it from the outer fields. The sweep is a
 * TextureView redrawn by its own thread, which starts once the surface exists and is stopped and
 * joined before the surface is released. displayTarget adds a blip at the sweep's current angle;
 * the blip fades in and out, then removes itself.
 */
package com.fendador.runscribe.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.fendador.runscribe.R;
import com.fendador.runscribe.util.ViewUtils;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadarView extends FrameLayout {

    /**
     * Four thin rings plus one wide white outer ring.
     */
    private static final int NUMBER_OF_RINGS = 5;
    /**
     * In dp; onSizeChanged subtracts this outer ring stroke on both sides to get the internal disc
     * that the sweep and the blips use.
     */
    private static final int LAST_RING_STROKE_WIDTH = 21;

    private final int mRadarColor = Color.argb(255, 79, 217, 183);
    /**
     * Same RGB as mRadarColor with an alpha of 10 out of 255; it is the faint end of both sweep
     * gradients.
     */
    private final int mLowAlphaRadarColor =
            Color.argb(10, Color.red(mRadarColor), Color.green(mRadarColor), Color.blue(mRadarColor));

    /**
     * Set in onSizeChanged and read by the inner views when they draw or are built; each is zero
     * before the first layout.
     */
    private float mDiameter;
    private float mCenterX;
    private float mCenterY;
    private int mIconIntrinsicRadius;
    /**
     * In degrees within [0, 360); the sweep thread advances it each frame, and it is read when a
     * blip is placed.
     */
    private float mCurrentDegree;
    private float mInternalDiameter;
    private float mInternalRadius;

    private RadarSweep mHandView;

    public RadarView(Context context) {
        super(context);
        initViews();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        Drawable memberIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_launcher, null);
        if (memberIcon != null) {
            // Half the icon height is the radius the rings keep clear around the icon; it stays 0
            // if the drawable is missing.
            mIconIntrinsicRadius = memberIcon.getIntrinsicHeight() / 2;
        }

        // Children draw in insertion order: rings at the bottom, the sweep over them and the icon
        // on top. Blips added later draw above all three.
        createRadarRings();

        createHandView();

        addRadarIcon();
    }

    private void createHandView() {
        mHandView = new RadarSweep(getContext());
        addView(mHandView);
    }

    private void createRadarRings() {
        RadarRings handView = new RadarRings(getContext());
        addView(handView);
    }

    private void addRadarIcon() {
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_launcher, null));
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        image.setLayoutParams(layoutParams);
        // Calls super.addView so the icon keeps its WRAP_CONTENT, centered params instead of the
        // full-size params that the override imposes.
        super.addView(image);
    }

    @Override
    public void addView(View child) {
        // Every child added through this overload fills the whole view, so all layers share the
        // same center coordinates.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER;
        child.setLayoutParams(layoutParams);
        super.addView(child);
    }

    public void displayTarget() {
        addView(new TargetBlip(getContext()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps two thirds of the shorter side, using integer division: for 900x1200, size 900
        // gives 900 - 300 = 600 and a center of (450, 600).
        int size = Math.min(w, h);
        mDiameter = size - size / 3;
        mCenterX = w / 2;
        mCenterY = h / 2;

        // The disc inside the outer ring's stroke: if dpToPx(21) is 42, this gives 600 - 84 = 516
        // and a radius of 258.
        mInternalDiameter = mDiameter - 2 * dpToPx(LAST_RING_STROKE_WIDTH);
        mInternalRadius = mInternalDiameter / 2f;
    }

    public void startAnimation() {
        // Fades the sweep in over 1500 ms after a 150 ms delay and holds full alpha. startSweep
        // does nothing until the surface exists, and the surface callback then starts it.
        Animation fadeAnim = new AlphaAnimation(0f, 1f);
        fadeAnim.setDuration(1500L);
        fadeAnim.setStartOffset(150L);
        fadeAnim.setFillAfter(true);
        mHandView.startAnimation(fadeAnim);
        mHandView.startSweep();
    }

    public void stopAnimation() {
        // Returns only after the sweep thread has finished its frame and exited.
        mHandView.stopSweep();
    }

    private float dpToPx(float dp) {
        return ViewUtils.dpToPx(getContext(), dp);
    }

    private class RadarRings extends View {

        private Paint ringPaint;

        public RadarRings(Context context) {
            super(context);

            ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Removes every ring stroke (1, 2, 3, 1 and 21 dp) from the space between the icon and
            // the edge, then splits the rest into four equal gaps. With diameter 600, icon radius
            // 48 and 1 dp = 1 px: 252 - 6 - 1 - 21 = 224, so diff = 56.
            float fullRadius = mDiameter / 2f - mIconIntrinsicRadius;
            for (int i = 1; i <= NUMBER_OF_RINGS - 2; i++) {
                fullRadius -= dpToPx(i);
            }

            fullRadius -= dpToPx(1);
            fullRadius -= dpToPx(LAST_RING_STROKE_WIDTH);
            float diff = fullRadius / (NUMBER_OF_RINGS - 1);

            ringPaint.setColor(mRadarColor);

            // The first ring lies one gap outside the icon; in the example it is at radius 104.
            float totalRadius = mIconIntrinsicRadius + diff;
            ringPaint.setStrokeWidth(dpToPx(1));
            canvas.drawCircle(mCenterX, mCenterY, totalRadius, ringPaint);

            // Each step adds half the previous stroke, one gap and half the new stroke, which
            // keeps edge-to-edge gaps equal. Strokes are 2 and 3 dp, then 1 dp for the fourth
            // ring; the example gives radii of 161.5, 220 and 278.
            for (int i = 2; i <= NUMBER_OF_RINGS - 1; i++) {
                float ringWidth = dpToPx(i - 1);
                float diffTotal = diff;
                float strokeWidth = dpToPx(i < NUMBER_OF_RINGS - 1 ? i : 1);
                totalRadius = totalRadius + ringWidth / 2 + diffTotal + strokeWidth / 2;
                ringPaint.setStrokeWidth(strokeWidth);
                canvas.drawCircle(mCenterX, mCenterY, totalRadius, ringPaint);
            }

            // The white outer ring sits just outside the fourth ring: 278 + 0.5 + 10.5 = 289, so
            // its outer edge falls near 300, half the diameter.
            float radiusInsideLastStrokeWidth = dpToPx(1);
            float lastStrokeWidth = dpToPx(LAST_RING_STROKE_WIDTH);
            ringPaint.setColor(Color.WHITE);
            ringPaint.setStrokeWidth(lastStrokeWidth);
            canvas.drawCircle(
                    mCenterX,
                    mCenterY,
                    totalRadius + radiusInsideLastStrokeWidth / 2 + lastStrokeWidth / 2,
                    ringPaint
            );
        }
    }

    /**
     * Draws on its own thread through lockCanvas, outside the UI thread's draw pass.
     */
    private class RadarSweep
            extends TextureView
            implements TextureView.SurfaceTextureListener, Runnable {

        private final Matrix sweepMatrix = new Matrix();

        private float sweepRadius;
        /**
         * Written on the UI thread and polled by the sweep thread.
         */
        private volatile boolean sweepRunning = false;
        /**
         * Changed only in the surface callbacks; startSweep won't start a thread until it is true.
         */
        private boolean surfaceReady;
        private RectF sweepBounds;
        private final Paint sweepPaint;
        private Bitmap sweepBitmap;
        private volatile Thread sweepThread;
        private final Paint sweepLinePaint;

        public RadarSweep(Context context) {
            super(context);
            setSurfaceTextureListener(this);
            // Non-opaque so the rings below show through the cleared parts of each frame.
            setOpaque(false);
            sweepPaint = new Paint();
            sweepPaint.setColor(mRadarColor);
            sweepPaint.setAntiAlias(true);

            sweepLinePaint = new Paint();
            sweepLinePaint.setColor(mRadarColor);
            sweepLinePaint.setAntiAlias(true);
            sweepLinePaint.setStrokeWidth(dpToPx(1));
        }

        private void createSweepBitmap() {
            // Half the larger side, so the line reaches beyond the outer ring, whose radius is
            // about a third of the smaller side.
            sweepRadius = Math.max(getHeight(), getWidth()) / 2;
            int[] colors = new int[]{mLowAlphaRadarColor, mRadarColor};
            // The color rises from faint to full between 295° and 360°, which puts the bright edge
            // at angle 0, where the line also starts. After rotation, both point at
            // mCurrentDegree, and the rest of the disc keeps the faint color.
            float[] positions = new float[]{295f / 360f, 1f};
            // Centered on the bitmap's own center, because the bitmap is drawn from its top-left
            // corner.
            Shader radarShader = new SweepGradient(mInternalRadius, mInternalRadius, colors, positions);

            sweepPaint.setShader(radarShader);

            int sweepBitmapWidth = Math.round(mInternalDiameter);
            int sweepBitmapHeight = sweepBitmapWidth;

            float sweepStartAngle = 295;
            sweepBounds = new RectF(0, 0, sweepBitmapWidth, sweepBitmapHeight);

            sweepBitmap = Bitmap.createBitmap(sweepBitmapWidth,
                    sweepBitmapHeight,
                    Bitmap.Config.ARGB_8888);

            Canvas bitmapCanvas = new Canvas(sweepBitmap);
            // A 360° arc with useCenter fills the whole disc; the shader sets the coloring, not
            // the start angle.
            bitmapCanvas.drawArc(sweepBounds, sweepStartAngle, 360, true, sweepPaint);
        }

        public void startSweep() {
            // Ignored while a thread is running or before the surface exists.
            if (!sweepRunning && surfaceReady) {
                getLogger().info("Start radar animation");
                sweepRunning = true;
                sweepThread = new Thread(this);
                sweepThread.start();
            }
        }

        public void stopSweep() {
            if (sweepRunning) {
                getLogger().info("Stop radar animation");
                sweepRunning = false;
                // sweepRunning is cleared first, so the interrupted sleep lets the loop end on its
                // next check. Waiting for that end keeps the surface from being released while a
                // frame is still being drawn on it.
                sweepThread.interrupt();
                try {
                    sweepThread.join();
                } catch (InterruptedException e) {
                    // Restores the caller's interrupt flag, which was cleared when join threw.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Set before startSweep so that its check passes; the sweep starts whenever the
            // surface appears, even if startAnimation was never called.
            surfaceReady = true;
            startSweep();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // do nothing
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Joins the drawing thread before returning true, so the TextureView releases the
            // SurfaceTexture with no frame in progress.
            stopSweep();
            surfaceReady = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // do nothing
        }

        @Override
        public void run() {
            // Built on this thread when the sweep begins, using the geometry current at that
            // moment; a later size change takes effect only when the sweep restarts.
            createSweepBitmap();
            int[] colors = new int[]{mRadarColor, mLowAlphaRadarColor, 0};
            float[] positions = new float[]{0f, 0.95f, 1f};
            // The identity check stops this loop if a newer thread has replaced it in sweepThread.
            while (sweepRunning && sweepThread == Thread.currentThread()) {
                // At 2° per frame and a 16 ms sleep, one turn takes 180 frames, so at least about
                // 2.9 seconds.
                mCurrentDegree += 2.0f;
                if (mCurrentDegree >= 360f) {
                    mCurrentDegree = 0f;
                }

                // Translating first puts the bitmap's center on the view's center, and the
                // rotation then pivots about that point; the order matters.
                sweepMatrix.setTranslate(mCenterX - mInternalRadius, mCenterY - mInternalRadius);
                sweepMatrix.postRotate(mCurrentDegree, mCenterX, mCenterY);
                // A null canvas skips the frame, but the loop still sleeps.
                Canvas canvas = lockCanvas();
                if (canvas != null) {
                    // Without this clear, earlier sweep positions would stay on the transparent
                    // surface.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(sweepBitmap, sweepMatrix, null);

                    float endX = mCenterX + sweepRadius * (float) Math.cos(
                            Math.toRadians(mCurrentDegree)
                    );
                    float endY = mCenterY + sweepRadius * (float) Math.sin(
                            Math.toRadians(mCurrentDegree)
                    );
                    // Goes from full color at the center to faint at 95% of the length and
                    // transparent at the end; it is rebuilt because the endpoint moves each frame.
                    Shader radarShader = new LinearGradient(
                            mCenterX,
                            mCenterY,
                            endX,
                            endY,
                            colors,
                            positions,
                            Shader.TileMode.MIRROR
                    );
                    sweepLinePaint.setShader(radarShader);
                    canvas.drawLine(mCenterX, mCenterY, endX, endY, sweepLinePaint);

                    unlockCanvasAndPost(canvas);
                }
                try {
                    // stopSweep's interrupt cuts the sleep short, and the loop condition then sees
                    // sweepRunning is false.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
    }

    private class TargetBlip extends View {

        private final float blipSize;
        private final RectF blipBounds;
        private final float blipHeight;
        private final Paint blipPaint = new Paint();

        public TargetBlip(Context context) {
            super(context);
            blipPaint.setColor(mRadarColor);
            blipPaint.setStyle(Paint.Style.FILL);
            blipPaint.setAntiAlias(true);
            // Width is a twentieth of the internal diameter and height is 1.5 times that: 516
            // gives 25.8 by 38.7.
            blipSize = mInternalDiameter / 20f;
            blipHeight = blipSize / 2 + blipSize;
            Random rand = new Random();
            // Keeps the whole blip between the icon and the outer ring: with icon radius 48 and
            // internal radius 258, the bounds round to 67 and 239, so nextInt(172) + 67 falls in
            // 67..238.
            int blipRadius = rand.nextInt(Math.round(mInternalRadius - blipHeight / 2)
                    - Math.round(mIconIntrinsicRadius + blipHeight / 2))
                    + Math.round(mIconIntrinsicRadius + blipHeight / 2);
            float targetPosX =
                    (float) (mCenterX + blipRadius * Math.cos(Math.toRadians(mCurrentDegree)));
            float targetPosY =
                    (float) (mCenterY + blipRadius * Math.sin(Math.toRadians(mCurrentDegree)));

            blipBounds = new RectF(
                    (int) (targetPosX - blipSize / 2),
                    (int) (targetPosY - blipHeight / 2),
                    (int) (targetPosX + blipSize / 2),
                    (int) (targetPosY + blipHeight / 2)
            );
            startFade();
        }

        private void startFade() {
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setInterpolator(new DecelerateInterpolator());
            fadeIn.setDuration(400L);

            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setStartOffset(400L);
            fadeOut.setDuration(400L);

            // Passing false lets each child keep its own interpolator: a decelerating fade in over
            // 0-400 ms, then an accelerating fade out over 400-800 ms.
            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeIn);
            animation.addAnimation(fadeOut);
            animation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // Posted, so the child list changes on a later message rather than
                            // inside the animation callback.
                            RadarView.this.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            RadarView.this.removeView(TargetBlip.this);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // do nothing
                        }
                    }
            );
            // The animation starts when the blip is first drawn after being added.
            setAnimation(animation);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A corner radius of half the width turns the short ends into semicircles.
            canvas.drawRoundRect(blipBounds, blipSize / 2, blipSize / 2, blipPaint);
        }
    }

    private static Logger getLogger() {
        return LOG;
    }

    private static final Logger LOG = LoggerFactory.getLogger(RadarView.class);
}
