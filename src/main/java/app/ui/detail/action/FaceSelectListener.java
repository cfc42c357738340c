/*
 * Reacts to a face being picked by logging an analytics event with its URL, then asks the detail
 * fragment to download it for the current watch face item.
 */
package app.ui.detail.action;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvorix.amazfitwatchface.models.WatchFaceItem;
import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

import java.io.File;

import app.watch.face.extensions.ExtensionsKt;
import kotlin.io.FilesKt;
import app.watch.faces.util.listener.FaceSelectCallback;

import kotlin.jvm.internal.Intrinsics;

public final class FaceSelectListener implements FaceSelectCallback {
    public final FaceDetailFragment fragment;

    @Override
    public void downloadAndSelect(String imageUrl) {
        Intrinsics.checkNotNullParameter(imageUrl, "url");
        FirebaseAnalytics analytics = FaceDetailFragment.analyticsOf(fragment);
        Intrinsics.checkNotNullExpressionValue(analytics, "analytics");
        ExtensionsKt.logEvent(analytics, "down_face_after_select", "face_url", imageUrl);
        WatchFaceItem item = FaceDetailFragment.watchFaceOf(fragment);
        // The name is the URL's last path segment, e.g. ".../faces/blue.bin" gives "blue.bin", and
        // getExtension on the same path gives "bin".
        String name = new File(imageUrl).getName();
        Intrinsics.checkNotNullExpressionValue(name, "File(url).name");
        // The thumbnail passed along is the current item's thumb_normal, not derived from the
        // chosen URL.
        fragment.downloadFace(item, imageUrl, name, FilesKt.getExtension(new File(imageUrl)), FaceDetailFragment.watchFaceOf(fragment).getThumb_normal());
    }

    public FaceSelectListener(FaceDetailFragment fragment){
        this.fragment = fragment;
    }
}
