/*
 * Draws a row of bars whose heights scale with a set of values, each bar with a value text above
 * it and an optional name label. changeBalls builds the bar containers, setLabels supplies
 * fallback names, and setData starts the animation, or defers it to onSizeChanged while the view
 * has no height yet. For each positive value a BarTransitioner blends the bar from the default to
 * the active colour, then grows it to its target height, then fades in its value text, with
 * visible bars staggered one after another. Every setData or changeBalls call first cancels all
 * running transitioners.
 */
package com.fendador.runscribe.activity.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendador.runscribe.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatGraphView extends LinearLayout {
    private static final Logger LOG = LoggerFactory.getLogger(StatGraphView.class);

    /**
     * Parallel arrays indexed by bar position and built by changeBalls; mMinHeight is the bar size
     * passed there and is a bar's height for a zero share.
     */
    private TextView[] mValues;
    private VerticalArcBar[] mBars;
    private int mMinHeight;
    private String[] mDefaultLabels;

    /**
     * Colours resolved once in init; the colour animation blends from the first to the second.
     */
    private int mDefaultBarColor = 0;
    private int mActiveBarColor = 0;
    private boolean mLabelsEnabled;

    /**
     * Data kept only while an animation waits for a non-zero height; mAnimateOnMeasure tells
     * onSizeChanged to run it once.
     */
    private StatSummaryItem[] mDataSet;
    private boolean mAnimateOnMeasure;

    /**
     * One bar's input: backingValue sets the bar height relative to the largest value,
     * displayValue is the text shown above the bar and label names it.
     */
    public static class StatSummaryItem {
        public double backingValue;
        public String label;
        public String displayValue;

        public StatSummaryItem(double _backingValue, String _label, String _displayValue) {
            backingValue = _backingValue;
            label = _label;
            displayValue = _displayValue;
        }

        @Override
        public String toString() {
            return "StatSummaryItem{" +
                    "backingValue=" + backingValue +
                    ", displayValue='" + displayValue + '\'' +
                    ", label='" + label + '\'' +
                    '}';
        }

        public StatSummaryItem() {}
    }

    /**
     * Gives ObjectAnimator a 'height' property: the animator calls getHeight and setHeight, and
     * setHeight writes the layout height and requests layout so the bar is actually resized.
     */
    private class HeightTarget {
        private final View view;

        public HeightTarget(View v) {
            view = v;
        }

        public int getHeight() {
            return view.getHeight();
        }

        public void setHeight(int height) {
            view.getLayoutParams().height = height;
            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Transitioners are removed when their animations are cancelled.
     */
    private List<BarTransitioner> mTransitioners = new CopyOnWriteArrayList<>();

    /**
     * Runs one bar's animation chain; the final fields are fixed at construction, while the
     * animators are created by go and animateBar.
     */
    private class BarTransitioner {
        private final int mIndex;
        private final int mTargetHeight;
        private final long mAnimationDelay;
        private final long mDuration;
        private final VerticalArcBar mBar;
        private final TextView mTextView;

        /**
         * Set by cancel and checked in each end listener, because a cancelled animator still
         * delivers onAnimationEnd and would otherwise start the next stage.
         */
        private boolean mCanceled;

        private HeightTarget mTarget;
        private ObjectAnimator mHeightAnim;
        private ValueAnimator mColorAnimator;
        private ArgbEvaluator mRgbEvaluator;

        public BarTransitioner(int index, int height, long delay, long duration) {
            mIndex = index;
            mTargetHeight = height;
            mAnimationDelay = delay;
            mDuration = duration;
            mBar = mBars[index];
            mTextView = mValues[index];
        }

        /**
         * After the start delay, the height moves from the bar's current height to the target over
         * mDuration; the value text fades in over 200 ms only when the animation finishes without
         * being cancelled.
         */
        private void animateBar() {
            mTarget = new HeightTarget(mBar);
            mHeightAnim = ObjectAnimator.ofInt(mTarget, "height", mTargetHeight)
                    .setDuration(mDuration);
            mHeightAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            mHeightAnim.setStartDelay(mAnimationDelay);
            mHeightAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mCanceled) {
                        mTextView.animate().alpha(1).setDuration(200).start();
                    }
                }
            });
            mHeightAnim.start();
        }

        /**
         * Either animator may still be null if go or animateBar has not run yet.
         */
        public void cancel() {
            mCanceled = true;
            if (mColorAnimator != null) {
                mColorAnimator.cancel();
            }
            if (mHeightAnim != null) {
                mHeightAnim.cancel();
            }
        }

        /**
         * First stage: a 400 ms blend from default to active colour driven by the animated
         * fraction, after which the height stage begins unless cancelled.
         */
        public void go() {
            mRgbEvaluator = new ArgbEvaluator();
            mColorAnimator = ValueAnimator.ofFloat(0, 1);
            mColorAnimator.setDuration(400);
            mColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int color = (Integer) mRgbEvaluator.evaluate(valueAnimator.getAnimatedFraction(),
                            mDefaultBarColor, mActiveBarColor);
                    mBar.setBarColor(color);
                }
            });
            mColorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mCanceled) {
                        animateBar();
                    }
                }
            });
            mColorAnimator.start();
        }
    }

    public StatGraphView(Context context) {
        super(context);
        init();
    }

    public StatGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The first point at which a deferred setData can use a real height; the flag is cleared
     * before animating so a later resize does not replay it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mAnimateOnMeasure) {
            mAnimateOnMeasure = false;
            animateDataSetChange(mDataSet);
        }
    }

    private void init() {
        mDefaultBarColor = getContext().getResources().getColor(R.color.lightGray);
        mActiveBarColor = getContext().getResources().getColor(R.color.gween);
    }

    private void cancelAllAnimations() {
        for (BarTransitioner transitioner : mTransitioners) {
            transitioner.cancel();
        }
        mTransitioners.clear();
    }

    /**
     * A bar set of the same count is kept and only reset; otherwise the children are rebuilt with
     * one equal-weight container per bar. Labels appear only for up to 10 bars and 25 px side
     * margins only for up to 7, so 12 bars get neither.
     */
    public void changeBalls(int numBalls, int ballSize) {
        cancelAllAnimations();
        if (mBars != null && mBars.length == numBalls) {
            resetAllBars();
            return;
        }
        mLabelsEnabled = numBalls <= 10;
        removeAllViews();
        setWeightSum(numBalls);

        mTransitioners.clear();

        mValues = new TextView[numBalls];
        mBars = new VerticalArcBar[numBalls];
        mMinHeight = ballSize;

        for (int i = 0; i < numBalls; i++) {
            LinearLayout barContainer = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_stat_bar, this, false);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            layoutParams.gravity = Gravity.BOTTOM;
            if (numBalls <= 7) {
                layoutParams.setMargins(25, 0, 25, 0);
            }
            barContainer.setLayoutParams(layoutParams);
            barContainer.setOrientation(LinearLayout.VERTICAL);

            // The view_stat_bar layout is read by position: child 0 must be the value TextView and
            // child 1 the VerticalArcBar.
            mValues[i] = (TextView) barContainer.getChildAt(0);
            mBars[i] = (VerticalArcBar) barContainer.getChildAt(1);

            if (!mLabelsEnabled) {
                mValues[i].setVisibility(GONE);
            }

            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ballSize, ballSize);
            barParams.gravity = Gravity.CENTER;
            mBars[i].setLayoutParams(barParams);
            mBars[i].setBarColor(mDefaultBarColor);
            if (!mLabelsEnabled) {
                mBars[i].setLabelText(null);
            } else if (mDefaultLabels != null && i < mDefaultLabels.length){
                mBars[i].setLabelText(mDefaultLabels[i]);
            }

            addView(barContainer);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Returns bars to their starting size and colour and sets the value texts to alpha 0, so the
     * later fade-in starts from invisible; does nothing before changeBalls has run.
     */
    public void resetAllBars() {
        if (mBars == null) {
            return;
        }
        for (int i = 0; i < mBars.length; ++i) {
            VerticalArcBar bar = mBars[i];
            bar.resetSize();
            bar.setBarColor(mDefaultBarColor);
            if (mLabelsEnabled && mDefaultLabels != null && i < mDefaultLabels.length) {
                bar.setLabelText(mDefaultLabels[i]);
            }
        }
        for (TextView value : mValues) {
            value.setText("");
            value.setAlpha(0);
        }
    }

    private void animateDataSetChange(StatSummaryItem[] dataSet) {
        // The largest value is above zero whenever any item passes the backingValue > 0 check
        // below, so the ratio never divides by zero.
        double myLargestValue = getLargestValue(dataSet);
        LOG.info("Largest value is {}", myLargestValue);

        // Measuring with a zero spec, which is UNSPECIFIED, gives the text's natural height; the
        // space left after padding, one text line and the minimum bar height is what a full-size
        // bar grows into.
        mValues[0].measure(0, 0);
        int tvHeight = mValues[0].getMeasuredHeight();
        int availableSpace = getHeight() - getPaddingTop() - getPaddingBottom() - tvHeight - mMinHeight;
        LOG.info("Available space is {}", availableSpace);
        if (availableSpace < 0) {
            LOG.info("Height: {}, padding: {} {}, tvHeight: {}",
                    getHeight(), getPaddingTop(), getPaddingBottom(), tvHeight);
        }

        // Counts only bars that actually animate, so each such bar starts 162 ms after the
        // previous one: the third waits 324 ms.
        int delaySlots = 0;
        for (int i = 0; i < dataSet.length; ++i) {
            StatSummaryItem item = dataSet[i];
            if (item != null && item.backingValue > 0) {
                double fullRatio = item.backingValue / myLargestValue;
                long delay = 0;
                long duration = 0;
                // Bars under 1% of the largest take no delay slot and get zero duration, so they
                // jump straight to their small height.
                if (fullRatio < .01) {
                    // Do nothing!
                } else {
                    delay = delaySlots * 162L;
                    duration = 325;
                    ++delaySlots;
                }
                // Height grows linearly from the minimum: with mMinHeight 40, availableSpace 200,
                // value 5 and largest 10, the ratio 0.5 gives 40 + 100 = 140.
                int height = (int) (mMinHeight + fullRatio * availableSpace);

                BarTransitioner t = new BarTransitioner(i, height, delay, duration);
                mTransitioners.add(t);
                t.go();

                // The text is set at once; its fade to full opacity happens only when this bar's
                // height animation ends.
                mValues[i].setText(item.displayValue);
            } else {
                // Null or non-positive items get no animation and an empty value text.
                mValues[i].setText("");
            }

            if (mLabelsEnabled) {
                // The label comes from the item, then the default label at this index, and
                // otherwise an empty string.
                String label = item != null ? item.label : "";
                if (TextUtils.isEmpty(label) && mDefaultLabels != null && i < mDefaultLabels.length) {
                    label = mDefaultLabels[i];
                }
                if (TextUtils.isEmpty(label)) {
                    mBars[i].setLabelText("");
                } else {
                    mBars[i].setLabelText(label);
                }
            }
        }
        invalidate();
        requestLayout();
    }

    /**
     * Requires that changeBalls has created the bars, and dataSet is indexed alongside them, so it
     * must be no longer than the bar count; while the height is still zero the data is stored and
     * animated from onSizeChanged instead.
     */
    public void setData(StatSummaryItem[] dataSet) {
        cancelAllAnimations();
        if (mValues == null || mValues.length < 1) {
            LOG.info("Unable to draw values - no children exist!");
            return;
        }
        mAnimateOnMeasure = getHeight() <= 0;
        if (mAnimateOnMeasure) {
            mDataSet = dataSet;
        } else {
            animateDataSetChange(dataSet);
        }
    }

    public void setLabels(String[] labels) {
        mDefaultLabels = labels;
    }

    /**
     * Skips null entries; because the maximum starts at 0, the result is 0 for an empty or
     * all-null array or when no value exceeds 0.
     */
    private double getLargestValue(StatSummaryItem[] values) {
        double largest = 0;
        for (StatSummaryItem v : values) {
            if (v != null) {
                largest = Math.max(largest, v.backingValue);
            }
        }
        return largest;
    }
}
