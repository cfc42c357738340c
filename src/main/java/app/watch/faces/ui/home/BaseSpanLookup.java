/*
 * Gives span sizes for the face grid, where each position fills a single cell whatever the grid's
 * span count.
 */
package app.watch.faces.ui.home;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Span lookup built on the grid's layout manager: every face takes one cell.
 */
public class BaseSpanLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Kept for subclasses; this class never reads it.
     */
    public final GridLayoutManager gridLayoutManager;

    public BaseSpanLookup(GridLayoutManager gridLayoutManager) {
        this.gridLayoutManager = gridLayoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        return 1;
    }
}
