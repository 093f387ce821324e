package br.com.ixvetor.nr18.adapter;

import android.content.Context;

/**
 * The lists' divider: RecyclerView's own, under the name the screens use.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
