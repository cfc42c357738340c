package app.watch.faces.ui.favorite;

import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvorix.amazfitwatchface.models.WatchFaceItem;
import com.welvorix.amazfitwatchface.ui.favorite.FavoriteFragment;

import java.util.List;

import androidx.lifecycle.Observer;

import com.welvorix.gtswatchface.R;
import app.watch.faces.ui.home.WatchFaceAdapter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Applies a favorites list to the fragment: stops the refresh indicator, toggles the empty image
 * and updates the adapter.
 */
public final class FavoriteListObserver<T> implements Observer {
    public final FavoriteFragment fragment;



    @Override
    public void onChanged(Object t) {

        List<WatchFaceItem> it = (List<WatchFaceItem>) t;

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragment._$_findCachedViewById(R.id.swipeRefreshLayout);
        Intrinsics.checkNotNullExpressionValue(swipeRefreshLayout, "swipeRefreshLayout");
        // The indicator is cleared before the list is checked, so it stops even when a null list
        // makes this throw.
        swipeRefreshLayout.setRefreshing(false);
        Integer valueOf = it != null ? Integer.valueOf(it.size()) : null;
        // A null list ends in "throw null", which throws NullPointerException; the adapter never
        // receives null.
        if (valueOf == null) {
            Intrinsics.throwNpe();
            throw null;
        } else if (valueOf.intValue() > 0) {
            ImageView imageView = (ImageView) fragment._$_findCachedViewById(R.id.iv_empty);
            Intrinsics.checkNotNullExpressionValue(imageView, "iv_empty");
            imageView.setVisibility(View.GONE);
            WatchFaceAdapter faceAdapter = fragment.adapter;
            // Without an adapter, only the empty image changes.
            if (faceAdapter != null) {
                faceAdapter.updateFaces(it);
                return;
            }
            return;
        } else {
            ImageView imageView2 = (ImageView) fragment._$_findCachedViewById(R.id.iv_empty);
            Intrinsics.checkNotNullExpressionValue(imageView2, "iv_empty");
            imageView2.setVisibility(View.VISIBLE);
            WatchFaceAdapter faceAdapter2 = fragment.adapter;
            if (faceAdapter2 != null) {
                faceAdapter2.updateFaces(it);
                return;
            }
            return;
        }
    }

    public FavoriteListObserver(FavoriteFragment fragment) {
        this.fragment = fragment;
    }
}
