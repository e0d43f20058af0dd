/*
 * ViewPager whose touch handling returns false, rather than throwing, when the base class raises
 * IllegalArgumentException. A GestureDetector fed from the view's own OnTouchListener turns
 * confirmed single taps into calls on an optional click listener.
 */
package com.vallelia.app.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that swallows IllegalArgumentExceptions thrown while handling touch events
 * and reports single taps to a click listener.
 */
public class ViewPagerFixed extends ViewPager {

    /**
     * This is null until setOnViewPagerClickListener is called. Taps are ignored while it is null.
     */
    private OnClickListener mOnClickListener;

    public ViewPagerFixed(Context context) {
        super(context);
        // Both constructors call setup, so tap reporting works whether the pager is built in code
        // or inflated from XML.
        setup();
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        try {
            // When the base class throws, the trace is printed and false is returned, so the event
            // counts as not consumed.
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;

        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private void setup() {
        // The detector takes the view's OnTouchListener slot. A later setOnTouchListener call from
        // outside would replace it and stop tap reports.
        final GestureDetector tapGestureDetector = new GestureDetector(getContext(), new TapGestureListener());
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                tapGestureDetector.onTouchEvent(motionEvent);
                // Return false so that the pager still handles the event itself.
                return false;
            }
        });
    }

    public interface OnClickListener {
        void onViewPagerClick(ViewPager pager);
    }

    /**
     * Gesture listener that notifies the click listener on a confirmed single tap.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnClickListener != null) {
                mOnClickListener.onViewPagerClick(ViewPagerFixed.this);
            }
            // The tap is reported as handled whether or not a listener was set.
            return true;
        }

    }

    public void setOnViewPagerClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }
}
