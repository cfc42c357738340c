package app.ui.detail.action;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvorix.amazfitwatchface.models.WatchFaceItem;
import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

import java.io.File;

import p.e.d.y.h;
import app.watch.faces.util.listener.FaceSelectCallback;

import u.y.c.j;

/**
 * Starts a download of a chosen face image and passes it to the fragment together with the watch
 * face's normal thumbnail.
 */
public final class FaceSelectListener implements FaceSelectCallback {
    public final FaceDetailFragment fragment;

    @Override
    public void downloadAndSelect(String imageUrl) {
        j.f(imageUrl, "url");
        FirebaseAnalytics analytics = FaceDetailFragment.analyticsOf(fragment);
        j.b(analytics, "analytics");
        h.p0(analytics, "down_face_after_select", "face_url", imageUrl);
        WatchFaceItem item = FaceDetailFragment.watchFaceOf(fragment);
        // The file name is the last path segment of the URL, e.g. "a/b/face.png" gives "face.png".
        String name = new File(imageUrl).getName();
        j.b(name, "File(url).name");
        fragment.requestDownload(item, imageUrl, name, h.S(new File(imageUrl)), FaceDetailFragment.watchFaceOf(fragment).getThumb_normal());
    }

    public FaceSelectListener(FaceDetailFragment fragment){
        this.fragment = fragment;
    }
}
