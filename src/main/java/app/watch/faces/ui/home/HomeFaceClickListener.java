/*
 * Routes a face click from the list to the home fragment's detail navigation, passing the clicked
 * image view and item.
 */
package app.watch.faces.ui.home;

import android.widget.ImageView;

import com.welvorix.amazfitwatchface.models.WatchFaceItem;
import com.welvorix.amazfitwatchface.ui.home.HomeFragment;

import app.watch.faces.util.listener.FaceItemClickCallback;

import kotlin.jvm.internal.Intrinsics;

public final class HomeFaceClickListener implements FaceItemClickCallback {
    public final HomeFragment fragment;

    public HomeFaceClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFaceClick(ImageView imageView, WatchFaceItem watchFaceItem) {
        // Both arguments must be non-null; a null one throws before any navigation happens.
        Intrinsics.checkNotNullParameter(imageView, "imageView");
        Intrinsics.checkNotNullParameter(watchFaceItem, "watchFaceItem");
        HomeFragment.openFaceDetail(this.fragment, imageView, watchFaceItem);
    }
}
