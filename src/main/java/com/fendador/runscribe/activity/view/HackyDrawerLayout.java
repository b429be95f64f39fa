/*
 * DrawerLayout that wraps touch interception in a try/catch. Any Throwable from the parent's
 * onInterceptTouchEvent is logged, and the event is then reported as not intercepted. The three
 * constructors only pass through to DrawerLayout.
 */
package com.fendador.runscribe.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class HackyDrawerLayout extends DrawerLayout {

  private static final Logger LOG = LoggerFactory.getLogger(HackyDrawerLayout.class);

  public HackyDrawerLayout(Context context) {
    super(context);
  }

  public HackyDrawerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // The parent's result is returned unchanged whenever no throwable occurs.
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (Throwable t) {
      // Prevent app crash due to the dragging view using many fingers.
      LOG.error("Prevent app crash due to the dragging view using many fingers. Error: {}", t);
    }
    // Reached only after a failure; false means the drawer does not take the gesture, so it goes
    // on to the child views.
    return false;
  }
}
