/*
 * Applies a new favorites list to the screen. It ends the pull-to-refresh spinner and toggles the
 * empty-state image depending on whether the list has entries. It then hands the list to the
 * fragment's adapter when one exists.
 */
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

public final class FavoriteListObserver<T> implements Observer {
    public final FavoriteFragment fragment;



    @Override
    public void onChanged(Object t) {

        List<WatchFaceItem> it = (List<WatchFaceItem>) t;

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) fragment.findViewById(R.id.swipeRefreshLayout);
        Intrinsics.checkNotNullExpressionValue(swipeRefreshLayout, "swipeRefreshLayout");
        // Refreshing is stopped first, for every delivery including an empty list.
        swipeRefreshLayout.setRefreshing(false);
        // A null list leaves size null and ends in throwNpe, so nothing below runs for it.
        Integer size = it != null ? Integer.valueOf(it.size()) : null;
        if (size == null) {
            Intrinsics.throwNpe();
            throw null;
        } else if (size.intValue() > 0) {
            ImageView imageView = (ImageView) fragment.findViewById(R.id.iv_empty);
            Intrinsics.checkNotNullExpressionValue(imageView, "iv_empty");
            imageView.setVisibility(View.GONE);
            WatchFaceAdapter faceAdapter = fragment.adapter;
            // The adapter may not exist yet; then the list is dropped and only the empty image
            // changes.
            if (faceAdapter != null) {
                faceAdapter.updateFaces(it);
            }
        } else {
            ImageView imageView = (ImageView) fragment.findViewById(R.id.iv_empty);
            Intrinsics.checkNotNullExpressionValue(imageView, "iv_empty");
            imageView.setVisibility(View.VISIBLE);
            WatchFaceAdapter faceAdapter = fragment.adapter;
            if (faceAdapter != null) {
                faceAdapter.updateFaces(it);
            }
        }
    }

    public FavoriteListObserver(FavoriteFragment fragment) {
        this.fragment = fragment;
    }
}
