package app.watch.faces.ui.favorite;

import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvorix.amazfitwatchface.ui.favorite.FavoriteFragment;

import o.o.r_2;

import p.e.d.y.h;

import u.y.c.j;

/**
 * Each error message is passed to analytics as "get_data_error" under key "error", then shown in a
 * short toast. Repeated messages are not merged.
 */
public final class FavoriteErrorObserver<T> implements r_2 {
    public final FavoriteFragment fragment;

    @Override
    public void a(Object t) {
        String it = (String) t;
        FirebaseAnalytics analytics = (FirebaseAnalytics) fragment.analyticsLazy.getValue();
        j.b(analytics, "analytics");
        j.b(it, "showError");
        h.p0(analytics, "get_data_error", "error", it);
        Toast.makeText(fragment.l(), it, Toast.LENGTH_SHORT).show();
    }

    public FavoriteErrorObserver(FavoriteFragment fragment) {
        this.fragment = fragment;
    }
}
