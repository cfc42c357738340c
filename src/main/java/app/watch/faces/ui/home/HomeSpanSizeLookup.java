/*
 * A span lookup for the home grid that keeps the base rule of one cell per face and also holds a
 * reference to the home fragment.
 */
package app.watch.faces.ui.home;

import androidx.recyclerview.widget.GridLayoutManager;

import com.welvorix.amazfitwatchface.ui.home.HomeFragment;

/**
 * Span lookup bound to the given grid layout manager; it also holds the home fragment.
 */
public final class HomeSpanSizeLookup extends BaseSpanLookup {

    public final HomeFragment fragment;

    public HomeSpanSizeLookup(HomeFragment fragment, GridLayoutManager gridLayoutManager) {
        super(gridLayoutManager);
        this.fragment = fragment;
    }
}
