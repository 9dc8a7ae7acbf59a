// Stand-in for the JellyRefresh pull-to-refresh library, which no registry serves: the plain pull layout.
package uk.co.imallan.jellyrefresh;

import android.content.Context;
import android.util.AttributeSet;

public class JellyRefreshLayout extends PullToRefreshLayout {

    public JellyRefreshLayout(Context context) {
        super(context);
    }

    public JellyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
