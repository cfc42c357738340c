package app.watch.faces.ui.home;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvorix.amazfitwatchface.ui.home.HomeFragment;

import u.y.c.j;

public final class HomeRefreshListener implements SwipeRefreshLayout.h {

    public final HomeFragment fragment;

    @Override
    public final void a() {
        FirebaseAnalytics analytics = HomeFragment.analyticsOf(this.fragment);
        j.b(analytics, "analytics");
        j.f(analytics, "$this$logEvent");
        j.f("pull_refresh", "name");
        analytics.a("pull_refresh", null);
        this.fragment.reloadFaces();
    }

    public HomeRefreshListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
