/*
 * Lets a parent ViewGroup take over touches only when this list rests at its top. This is judged
 * once per gesture, on ACTION_DOWN, from the first visible child's offset.
 */
package com.zaltanix.ship.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 滚动冲突解决listView
 */
public class RefreshListView extends ListView {
    private static final String TAG = "RefreshListView";
    public RefreshListView(Context context) {
        super(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RefreshListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }




    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                View view = getChildAt(0);
                if (null != view) {
                    Log.i(TAG, "onTouchEvent: "+view.getTop());
                }

                // A first-child top in (-5, 0] counts as at rest. Top -3 lets the parent
                // intercept, while top -10 or any positive top blocks it; an empty list lets the
                // parent intercept.
                if (null != view && (view.getTop() > 0 || view.getTop() <= -5)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
