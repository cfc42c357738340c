package app.ui.detail.action;

import androidx.activity.OnBackPressedCallback;

import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

/**
 * Forwards handleOnBackPressed() to the fragment's back navigation; the enabled flag goes to the
 * superclass unchanged.
 */
public final class DetailBackCallback extends OnBackPressedCallback {
    public final FaceDetailFragment fragment;

    @Override
    public void handleOnBackPressed() {
        FaceDetailFragment.navigateBackOf(fragment);
    }

    public DetailBackCallback(FaceDetailFragment fragment, boolean enabled) {
        super(enabled);
        this.fragment = fragment;
    }
}
