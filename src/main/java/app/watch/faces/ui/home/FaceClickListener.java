/*
 * Turns a click on a face cell into a callback carrying that cell's image view and the item it was
 * bound with.
 */
package app.watch.faces.ui.home;

import android.view.View;
import android.widget.ImageView;

import com.welvorix.amazfitwatchface.models.WatchFaceItem;

import app.watch.faces.util.listener.FaceItemClickCallback;

import kotlin.jvm.internal.Intrinsics;

public final class FaceClickListener implements View.OnClickListener {
    public final WatchFaceAdapter.FaceViewHolder holder;
    public final FaceItemClickCallback listener;
    public final WatchFaceItem item;

    @Override
    public final void onClick(View v) {
        // The image view is read from the holder at click time, while the item is the one captured
        // when the listener was created during binding.
        ImageView faceImage = this.holder.faceImage;
        Intrinsics.checkNotNullExpressionValue(faceImage, "imageView");
        this.listener.onFaceClick(faceImage, this.item);
    }

    public FaceClickListener(WatchFaceAdapter.FaceViewHolder holder, FaceItemClickCallback listener, WatchFaceItem item) {
        this.holder = holder;
        this.listener = listener;
        this.item = item;
    }
}
