package app.ralnonor.mobile;

/**
 * Build switches generated from the selected Gradle flavor.
 **/
public final class BuildConfig {
    /**
     * The address this build is for.
     **/
    public static final String APP_URL = "https://workspace.example";

    /** The address of the design viewer. **/
    public static final String DESIGN_URL = "https://design.workspace.example";

    /**
     * The channel this build ships through.
     **/
    public static final String CHANNEL = "direct";

    public static final String FLAVOR = "direct";

    public static final String BUILD_TYPE = "release";

    /**
     * Whether this build may update itself.
     **/
    public static final boolean SELF_UPDATE = true;

    /**
     * Whether this is a test build.
     **/
    public static final boolean TEST_BUILD = false;

    /** The link that checks for a new version. **/
    public static final String UPDATE_URL = "https://downloads.home.example/android/latest.json";

    /**
     * The channels this build can receive a push from, in order.
     **/
    public static final String PUSH = "fcm,unifiedpush";

    /** The HMS app id. **/
    public static final String HMS_APP_ID = "";

    /** The RuStore project id. **/
    public static final String RUSTORE_PROJECT_ID = "";

    /** The build's application id. **/
    public static final String APPLICATION_ID = "app.ralnonor.mobile";

    public static final String VERSION_NAME = "1.1.0";
    public static final int VERSION_CODE = 1010000;

    /** true for a developer build, false for a release. **/
    public static final boolean DEBUG = false;

    // MARK: - Push
    public static final String FCM_PROJECT_ID = "";
    public static final String FCM_APP_ID = "";
    public static final String FCM_API_KEY = "";
    public static final String FCM_SENDER_ID = "";
}
