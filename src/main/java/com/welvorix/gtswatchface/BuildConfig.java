package com.welvorix.gtswatchface;

/**
 * The build's settings for the gts flavour.
 */
public final class BuildConfig {
    public static final String TYPE_NAME = "gts";
    // Read only in the branches of other models.
    public static final String BIP_IMAGE_ID = "";
    public static final String BIPUU_IMAGE_ID = "";
    public static final String GTS2MINI_PACKAGE_NAME = "com.huami.midong";
    public static final String GTS3PRO_PACKAGE_NAME = "com.huami.midong";
    // The catalog server: this machine's loopback, where the stub server of stubs/ listens.
    public static final String CATALOG_URL = "http://127.0.0.1:8765";
    // The in-app product that unlocks the pro version.
    public static final String PRO_SKU = "pro_version";
}
