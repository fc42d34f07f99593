// Stand-in for PullToRefreshBase of the Android-PullToRefresh library (com.handmark.pulltorefresh), which is not served.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds the refreshable view. A vertical fling at the top edge calls pullDown(), at the bottom
 * edge pullUp(); each starts a refresh that lasts until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Labels of the start (0) and end (1) loading layouts: pull, release, refreshing. */
    final CharSequence[][] labels = new CharSequence[2][3];
    private final T refreshableView;
    private final GestureDetector gestures;
    private OnRefreshListener2<T> listener;
    /** -1 while idle, else the end (0 start, 1 end) that is refreshing. */
    private int refreshing = -1;
    protected TextView label;

    protected PullToRefreshBase(Context context, AttributeSet attrs, T view) {
        super(context, attrs);
        refreshableView = view;
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Here a fling alone starts a refresh, and both ends always can. PullToRefresh
                // starts one only when a pull past the loading layout's height is released, and it
                // pulls from the end only in a mode that allows it, its default being the start
                // alone.
                if (Math.abs(vy) > Math.abs(vx)) {
                    if (vy > 0 && !refreshableView.canScrollVertically(-1)) pullDown();
                    else if (vy < 0 && !refreshableView.canScrollVertically(1)) pullUp();
                }
                return false;
            }
        });
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return new LoadingLayoutProxy(includeStart, includeEnd);
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void pullDown() {
        refresh(0);
    }

    public void pullUp() {
        refresh(1);
    }

    public boolean isRefreshing() {
        return refreshing >= 0;
    }

    public void onRefreshComplete() {
        refreshing = -1;
        showLabel();
    }

    private void refresh(int end) {
        if (refreshing >= 0) return;
        refreshing = end;
        showLabel();
        if (listener == null) return;
        if (end == 0) listener.onPullDownToRefresh(this);
        else listener.onPullUpToRefresh(this);
    }

    void showLabel() {
        if (label != null) label.setText(refreshing < 0 ? labels[0][0] : labels[refreshing][2]);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps the gesture coming when nothing inside takes it (an empty list's empty view).
        return true;
    }

    public class LoadingLayoutProxy {
        private final boolean start, end;

        LoadingLayoutProxy(boolean start, boolean end) {
            this.start = start;
            this.end = end;
        }

        public void setPullLabel(CharSequence text) {
            set(0, text);
        }

        public void setReleaseLabel(CharSequence text) {
            set(1, text);
        }

        public void setRefreshingLabel(CharSequence text) {
            set(2, text);
        }

        private void set(int kind, CharSequence text) {
            if (start) labels[0][kind] = text;
            if (end) labels[1][kind] = text;
            showLabel();
        }
    }
}
