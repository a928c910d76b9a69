package androidx.base.decoration;

import androidx.recyclerview.widget.RecyclerView;

/** SKELETON */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public GridSpacingDecoration(int spanCount, int spacing) {
    }
}
