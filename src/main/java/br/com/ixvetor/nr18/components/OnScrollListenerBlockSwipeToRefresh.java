/*
 * Turns pull-to-refresh off while the list is scrolled away from its top and back on once it
 * returns. A downward drag in the middle of the list then scrolls instead of refreshing.
 */
package br.com.ixvetor.nr18.components;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class OnScrollListenerBlockSwipeToRefresh extends RecyclerView.OnScrollListener {
    View layout;
    SwipeRefreshLayout swipeRefreshLayout;

    public OnScrollListenerBlockSwipeToRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public OnScrollListenerBlockSwipeToRefresh(View layout, SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.layout = layout;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Re-enabling waits for a scroll state change, so after returning to the top, refresh
        // comes back when the scroll settles or a new drag starts.
        if (!swipeRefreshLayout.isEnabled() && recyclerView.computeVerticalScrollOffset() <= 0) {
            swipeRefreshLayout.setEnabled(true);
        }
        super.onScrollStateChanged(recyclerView, newState);
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Disables refresh on the first scroll that leaves the offset above zero; the isEnabled
        // checks avoid calling setEnabled again on every scroll event.
        if (swipeRefreshLayout.isEnabled() && recyclerView.computeVerticalScrollOffset() > 0) {
            swipeRefreshLayout.setEnabled(false);
        }
        super.onScrolled(recyclerView, dx, dy);
    }
}
