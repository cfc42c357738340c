/*
 * Observes error messages for the favorites screen, logging each one as an analytics event and
 * showing it as a short toast.
 */
package app.watch.faces.ui.favorite;

import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvorix.amazfitwatchface.ui.favorite.FavoriteFragment;

import androidx.lifecycle.Observer;

import app.watch.face.extensions.ExtensionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class FavoriteErrorObserver<T> implements Observer {
    public final FavoriteFragment fragment;

    @Override
    public void onChanged(Object t) {
        String it = (String) t;
        FirebaseAnalytics analytics = fragment.analyticsLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(analytics, "analytics");
        // A null message fails this check before anything is logged or shown.
        Intrinsics.checkNotNullExpressionValue(it, "showError");
        ExtensionsKt.logEvent(analytics, "get_data_error", "error", it);
        // The event is logged before the toast, so it is recorded even if showing the toast fails.
        Toast.makeText(fragment.getContext(), it, Toast.LENGTH_SHORT).show();
    }

    public FavoriteErrorObserver(FavoriteFragment fragment) {
        this.fragment = fragment;
    }
}
