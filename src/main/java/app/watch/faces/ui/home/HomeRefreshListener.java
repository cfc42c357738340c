/*
 * On a pull-to-refresh gesture it records a pull_refresh analytics event with no parameters, then
 * reloads the home fragment's watch faces.
 */
package app.watch.faces.ui.home;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvorix.amazfitwatchface.ui.home.HomeFragment;

import kotlin.jvm.internal.Intrinsics;

public final class HomeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final HomeFragment fragment;

    @Override
    public final void onRefresh() {
        FirebaseAnalytics analytics = HomeFragment.analyticsOf(this.fragment);
        Intrinsics.checkNotNullExpressionValue(analytics, "analytics");
        analytics.logEvent("pull_refresh", null);
        // Logging comes first, so the event is recorded even if the reload fails.
        this.fragment.reloadWatchFaces();
    }

    public HomeRefreshListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
