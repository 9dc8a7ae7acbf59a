// Stand-in for the JellyRefresh pull-to-refresh library, which no registry serves: a downward drag on
// the first child, when it cannot scroll up, past a threshold shows the loading view and calls onRefresh.
package uk.co.imallan.jellyrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final int threshold = (int) (64 * getResources().getDisplayMetrics().density);
    private PullToRefreshListener listener;
    private View loadingView;
    private boolean refreshing;
    private float startY;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPullToRefreshListener(PullToRefreshListener listener) {
        this.listener = listener;
    }

    public void setLoadingView(View view) {
        if (loadingView != null) removeView(loadingView);
        loadingView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (loadingView != null) loadingView.setVisibility(refreshing ? VISIBLE : GONE);
        View content = getChildAt(0);
        if (content != null && content != loadingView) content.setTranslationY(refreshing ? threshold : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) startY = ev.getY();
        View content = getChildAt(0);
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && content != null
                && content != loadingView && ev.getY() - startY > touchSlop && !content.canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        if (refreshing || content == null || content == loadingView) return false;
        // The content moves down by half the drag, capped at twice the threshold, and no jelly
        // shape is drawn, unlike the library's animated header.
        float pull = Math.min(Math.max(ev.getY() - startY, 0) / 2, threshold * 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(pull);
                if (loadingView != null) loadingView.setVisibility(pull > 0 ? VISIBLE : GONE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean start = pull >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP;
                setRefreshing(start);
                if (start && listener != null) listener.onRefresh(this);
                break;
        }
        return true;
    }

    public interface PullToRefreshListener {
        void onRefresh(PullToRefreshLayout layout);
    }
}
