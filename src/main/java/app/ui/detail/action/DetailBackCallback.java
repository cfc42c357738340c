package app.ui.detail.action;

import com.welvorix.amazfitwatchface.ui.detail.FaceDetailFragment;

/**
 * Forwards a() to the fragment's back navigation; the enabled flag goes to the superclass
 * unchanged.
 */
public final class DetailBackCallback extends o.a.b {
    public final FaceDetailFragment fragment;

    @Override
    public void a() {
        FaceDetailFragment.navigateBackOf(fragment);
    }

    public DetailBackCallback(FaceDetailFragment fragment, boolean enabled) {
        super(enabled);
        this.fragment = fragment;
    }
}
