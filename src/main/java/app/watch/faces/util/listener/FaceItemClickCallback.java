/*
 * A callback from a face list to its screen, giving the tapped face together with its image view.
 */
package app.watch.faces.util.listener;

import android.widget.ImageView;

import com.welvorix.amazfitwatchface.models.WatchFaceItem;

/**
 * A tapped face in a list, with the image view it was tapped on.
 */
public interface FaceItemClickCallback {
    void onFaceClick(ImageView imageView, WatchFaceItem watchFaceItem);
}
