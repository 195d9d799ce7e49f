package com.MelraVia.ToyEggSurpriseGoogle;

/**
 * Automatic build configuration info.
 */
@SuppressWarnings("all")
public final class BuildConfig {
    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;

    /** Application package name. */
    public static final String APPLICATION_ID = "com.MelraVia.ToyEggSurpriseGoogle";

    /** Name of the build type, e.g. debug/release. */
    public static final String BUILD_TYPE = "release";

    /** Name of the build flavor, e.g. demo/production. */
    public static final String FLAVOR = "googleiapNogameNotrackNoobb";

    /** Version code. */
    public static final int VERSION_CODE = 19;

    /** Version name. */
    public static final String VERSION_NAME = "2.8";

    /** Product flavor analytics: notrack */
    public static final String FLAVOR_analytics = "notrack";

    /** Product flavor expansion: noobb */
    public static final String FLAVOR_expansion = "noobb";

    /** Product flavor game: nogame */
    public static final String FLAVOR_game = "nogame";

    /** Product flavor iap: googleiap */
    public static final String FLAVOR_iap = "googleiap";
}
