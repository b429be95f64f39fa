/*
 * Draws a vertical pill-shaped bar: a filled circle at the top and the bottom joined by a
 * rectangle, with an optional centred label at the bottom cap. Colours, label text and font size
 * come from XML attributes in parseAttrs, which init calls before building the paints that use
 * them. Radius, centre and font offset are fixed on the first onSizeChanged and kept afterwards,
 * so later height changes stretch only the rectangle while the caps keep their first size. The
 * first measured height is remembered so resetSize can restore it.
 */
package com.fendador.runscribe.activity.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fendador.runscribe.R;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view class for a single-dimensional graph item that shows a vertical progress bar with a label inside of it.
 */
@SuppressWarnings("WeakerAccess")
public class VerticalArcBar extends View {
  private static final Logger LOG = LoggerFactory.getLogger(VerticalArcBar.class);
  /**
   * Height from the first onSizeChanged; zero means not yet measured, which is what lets
   * onSizeChanged compute the geometry just once.
   */
  private float mOriginalHeight;
  private float mHeight;
  private float mWidth;
  private int mBarColor;
  private int mTextColor = Color.BLACK;
  private float mCenterX;
  private Paint mPaint;
  private TextPaint mTextPaint;
  private float mMinHeight;
  private int mOffsetLeft;
  private int mOffsetTop;
  private String mLabelValue;
  /**
   * mFontQuartet is a quarter of the font's top-to-bottom height, added to the baseline so the
   * label sits roughly centred on the bottom cap.
   */
  private float mFontQuartet, mFontHeight;
  private float mRadius;
  private float mDiameter;
  private int mLabelColor;
  private int mLabelFontSize;

  public VerticalArcBar(Context context) {
    super(context);
    init(context, null);
  }

  public VerticalArcBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public VerticalArcBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  /**
   * Returns the first measured height, or 0 before the view has been sized.
   */
  public int getMinHeight() {
    return (int) mOriginalHeight;
  }

  public void init(Context context, AttributeSet attrs) {
    // Must run before the paints are built, since it fills mBarColor, mLabelColor and
    // mLabelFontSize, which they read.
    parseAttrs(context, attrs);
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(mBarColor);

    Typeface typeface = TypefaceUtils.load(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
    mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    mTextPaint.setTextSize(mLabelFontSize);
    mTextPaint.setTypeface(typeface);
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    mTextPaint.setColor(mLabelColor);
  }


  @Override
  protected void onDraw(Canvas canvas) {
    // Example: w=40, h=200 and padding 4 on each side give diameter min(32,192)=32, radius 16 and
    // centre x 20; the caps are centred at y=20 and y=180, and the rectangle spans x 4..36 between
    // them.
    canvas.drawCircle(mCenterX, mRadius + mOffsetTop, mRadius, mPaint);
    canvas.drawCircle(mCenterX, mHeight - mRadius - mOffsetTop, mRadius, mPaint);
    canvas.drawRect(mCenterX - mRadius, mRadius + mOffsetTop, mCenterX + mDiameter - mRadius, mHeight - mRadius - mOffsetTop, mPaint);

    if (mLabelValue != null) {
      canvas.drawText(mLabelValue, mCenterX, mHeight - mOffsetTop - mRadius + mFontQuartet, mTextPaint);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    final float xpad = getPaddingLeft() + getPaddingRight();
    final float ypad = getPaddingTop() + getPaddingBottom();
    mWidth = (float) w;
    mHeight = (float) h;
    mOffsetLeft = getPaddingLeft();
    mOffsetTop = getPaddingTop();
    if (mOriginalHeight == 0) {
      mOriginalHeight = mHeight;
      mDiameter = Math.min(mWidth - xpad, mHeight - ypad);

      mRadius = mDiameter / 2;
      mCenterX = mWidth / 2;

      // Needs mTextPaint, so init must have run; the metrics reflect the mLabelFontSize set there.
      Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
      mFontHeight = Math.abs(metrics.top - metrics.bottom);
      mFontQuartet = mFontHeight / 4;
    }
  }


  void parseAttrs(Context context, AttributeSet attrs) {
    TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalArcBar, 0, 0);
    try {
      int defaultBarColor = context.getResources().getColor(R.color.medGray);
      int defaultLabelColor = context.getResources().getColor(R.color.darkestGray);
      int defaultLabelFontSize = context.getResources().getDimensionPixelSize(R.dimen.bodyText);
      mBarColor = ta.getInt(R.styleable.VerticalArcBar_barColor, defaultBarColor);
      mLabelColor = ta.getInt(R.styleable.VerticalArcBar_labelColor, defaultLabelColor);
      mLabelFontSize = ta.getDimensionPixelSize(R.styleable.VerticalArcBar_labelFontSize, defaultLabelFontSize);
      mLabelValue = ta.getString(R.styleable.VerticalArcBar_labelText);
    } catch (Exception e) {
      LOG.error("Exception reading vertical bar color from XML attribute.", e);
    } finally {
      ta.recycle();
    }

    // The layout editor preview gets a fixed bar colour instead of the attribute value.
    if (isInEditMode()) {
      mBarColor = context.getResources().getColor(R.color.gween);
      mTextColor = Color.BLACK;
    }
  }

  public void resetSize() {
    // Requires layout params, which exist once the view has a parent; restores the first measured
    // height.
    this.getLayoutParams().height = (int) mOriginalHeight;
    invalidate();
    requestLayout();
  }

  public void setBarColor(int barColor) {
    mBarColor = barColor;
    mPaint.setColor(mBarColor);
    invalidate();
    requestLayout();
  }

  public void setLabelText(String labelText) {
    mLabelValue = labelText;
    invalidate();
    requestLayout();
  }

  public void setTextColor(int color) {
    mTextColor = color;
    mTextPaint.setColor(mTextColor);
    invalidate();
    requestLayout();
  }
}
