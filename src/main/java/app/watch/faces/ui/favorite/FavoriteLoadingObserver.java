package app.watch.faces.ui.favorite;

import android.view.View;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.welvorix.amazfitwatchface.ui.favorite.FavoriteFragment;

import o.o.r_2;

import app.watch.faces.ViewIds;

import u.y.c.j;

public final class FavoriteLoadingObserver<T> implements r_2 {
    public final FavoriteFragment fragment;

    @Override
    public void a(Object t) {
        Boolean it = (Boolean) t;
        j.b(it, "showLoading");
        // A true value calls d() and false calls e() on the shimmer container. A null value fails
        // at unboxing.
        if (it.booleanValue()) {
            ((ShimmerFrameLayout) this.fragment._$_findCachedViewById(ViewIds.shimmer_view_container)).d();
        } else {
            ((ShimmerFrameLayout) this.fragment._$_findCachedViewById(ViewIds.shimmer_view_container)).e();
        }
        ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) this.fragment._$_findCachedViewById(ViewIds.shimmer_view_container);
        j.b(shimmerFrameLayout, "shimmer_view_container");
        // Visibility follows the same flag, so the container is GONE whenever loading is false.
        shimmerFrameLayout.setVisibility(it.booleanValue() ? View.VISIBLE : View.GONE);
    }

    public FavoriteLoadingObserver(FavoriteFragment fragment) {
        this.fragment = fragment;
    }
}
