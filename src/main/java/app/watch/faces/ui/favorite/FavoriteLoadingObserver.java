/*
 * Mirrors a loading flag onto the shimmer placeholder, which animates and is visible while loading
 * and is stopped and hidden otherwise.
 */
package app.watch.faces.ui.favorite;

import android.view.View;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.welvorix.amazfitwatchface.ui.favorite.FavoriteFragment;

import androidx.lifecycle.Observer;

import com.welvorix.gtswatchface.R;

import kotlin.jvm.internal.Intrinsics;

public final class FavoriteLoadingObserver<T> implements Observer {
    public final FavoriteFragment fragment;

    @Override
    public void onChanged(Object t) {
        Boolean it = (Boolean) t;
        Intrinsics.checkNotNullExpressionValue(it, "showLoading");
        // A true value starts and false stops the shimmer container. A null value fails
        // at unboxing.
        if (it.booleanValue()) {
            ((ShimmerFrameLayout) this.fragment.findViewById(R.id.shimmer_view_container)).startShimmer();
        } else {
            ((ShimmerFrameLayout) this.fragment.findViewById(R.id.shimmer_view_container)).stopShimmer();
        }
        // Visibility follows the same flag after the animation call, so a true value starts the
        // shimmer and then shows it, and a false value gives stopShimmer and then GONE.
        ShimmerFrameLayout shimmerFrameLayout = (ShimmerFrameLayout) this.fragment.findViewById(R.id.shimmer_view_container);
        Intrinsics.checkNotNullExpressionValue(shimmerFrameLayout, "shimmer_view_container");
        shimmerFrameLayout.setVisibility(it.booleanValue() ? View.VISIBLE : View.GONE);
    }

    /**
     * The fragment's shimmer_view_container is looked up again on every change, not cached here.
     */
    public FavoriteLoadingObserver(FavoriteFragment fragment) {
        this.fragment = fragment;
    }
}
