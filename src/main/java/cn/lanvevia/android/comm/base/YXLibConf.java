package cn.lanvevia.android.comm.base;

/**
 * Settings of the shared module. SERVER names the one server every URL of the app is built from;
 * it can be changed with the system property "yx.server".
 */
public class YXLibConf {
    /**
     * Read once when the class loads, so setting the property later changes nothing. Constants
     * built from it, such as UploadUtils.UPLOAD_URL, keep the old value.
     */
    public static final String SERVER = System.getProperty("yx.server", "http://127.0.0.1:8690");

    /** Turns on the extra argument checks and logs of ArtApiUtil. */
    public static boolean DEBUG = false;

    /** The container that full-screen pages replace. */
    public static final int FULL_SCREEN_ID = android.R.id.content;
}
