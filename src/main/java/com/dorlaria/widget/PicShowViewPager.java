package com.dorlaria.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager of pictures that can be kept from swiping further left or right (at the first or last picture
 * known): a drag towards a closed side is not taken, and the current page stays.
 */
public class PicShowViewPager extends ViewPager {
    private boolean hasSlideLeft = true;
    private boolean hasSlideRight = true;
    private float downX;

    public PicShowViewPager(Context context) {
        super(context);
    }

    public PicShowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the user may swipe to the previous (left) picture. */
    public void setHasSlideLeft(boolean hasSlideLeft) {
        this.hasSlideLeft = hasSlideLeft;
    }

    /** Whether the user may swipe to the next (right) picture. */
    public void setHasSlideRight(boolean hasSlideRight) {
        this.hasSlideRight = hasSlideRight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return allowed(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return allowed(ev) && super.onTouchEvent(ev);
    }

    /** A move towards a closed side is refused (a finger moving right shows the picture on the left). */
    private boolean allowed(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            if (dx > 0 && !hasSlideLeft) {
                return false;
            }
            if (dx < 0 && !hasSlideRight) {
                return false;
            }
        }
        return true;
    }
}
