/*
 * A ViewPager whose swiping can be switched off. While swipeDisabled is set, the pager neither
 * intercepts nor consumes touches, so child views still receive them and page changes have to come
 * from code.
 */
package com.telvenia.radioxdevel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// The tab pager; swiping between pages can be turned off (TV mode).
public class CustomViewPager extends ViewPager {
    private boolean swipeDisabled;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeDisabled(boolean disabled) {
        swipeDisabled = disabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is checked before super, so when swiping is disabled the pager's own drag
        // tracking is skipped entirely and the event goes to the children.
        return !swipeDisabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !swipeDisabled && super.onTouchEvent(event);
    }
}
