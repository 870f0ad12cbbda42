/*
 * Filters touch input to a ViewPager so that swiping can be allowed, blocked, or limited to one
 * finger direction. Both the touch and the intercept paths ask isSwipeAllowed, which keeps the x
 * of the last down event as state for judging later move events.
 */
package com.zentavan.callrecordercore.introscreen;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager whose swiping is limited by SwipeMode. The default is NONE, so every swipe is blocked
 * until setSwipeMode is called.
 */
public class CustomViewPager extends ViewPager {

  private float touchStartX;
  private SwipeMode swipeMode = SwipeMode.NONE;

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setSwipeMode(SwipeMode mode) {
    swipeMode = mode;
  }

  @Override 
  public boolean onTouchEvent(MotionEvent event) { 
    // Returning false drops the event, so the pager does not scroll.
    return this.isSwipeAllowed(event) ? super.onTouchEvent(event) : false; 
  } 

  @Override 
  public boolean onInterceptTouchEvent(MotionEvent event) { 
    return this.isSwipeAllowed(event) ? super.onInterceptTouchEvent(event) : false; 
  } 

  /**
   * LEFT blocks moves with a negative delta and RIGHT blocks a positive one; down, up and other
   * events pass. Example: down at x=300 then move to x=250 gives deltaX=-50, blocked under LEFT
   * and allowed under RIGHT.
   */
  private boolean isSwipeAllowed(MotionEvent event) { 
    boolean retval = true;

    if (swipeMode == SwipeMode.ALL) {
      retval = true;
    } else if (swipeMode == SwipeMode.NONE) {
      retval = false;
    } else {

      if(event.getAction() == MotionEvent.ACTION_DOWN) { 
        touchStartX = event.getX(); 
      } else if(event.getAction() == MotionEvent.ACTION_MOVE) { 
        try {
          final float deltaX = event.getX() - touchStartX;

          if (deltaX > 0 && swipeMode == SwipeMode.RIGHT) {
            retval = false;
          } else if (deltaX < 0 && swipeMode == SwipeMode.LEFT) {
            retval = false;
          }

        } catch (Exception e) {
          e.printStackTrace();
        } 
      } 
    }

    return retval; 
  }

  public enum SwipeMode {
    ALL, LEFT, RIGHT, NONE
  }

}
