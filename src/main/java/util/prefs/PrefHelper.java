/*
 * Wraps one private SharedPreferences file, named after the package, behind static getters and
 * setters. init must run before any other call: every static method reads instance, which stays
 * null until then, so an earlier call throws NullPointerException. Setters use apply, so a new
 * value can be read at once while the disk write happens later.
 */
package util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one store of settings over its SharedPreferences, initialised when the app starts.
 * Java, so that getStringVal gives Kotlin callers a platform type.
 */
public final class PrefHelper {
    private static PrefHelper instance;
    private final SharedPreferences sharedPreferences;

    private PrefHelper(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static void init(Context context) {
        // Calling init again replaces the store for all later calls.
        instance = new PrefHelper(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
    }

    /**
     * Gives access to the raw preferences for types that have no helper here, such as longs.
     */
    public static PrefHelper prefs() {
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static boolean contains(String key) {
        return instance.sharedPreferences.contains(key);
    }

    public static void remove(String key) {
        instance.sharedPreferences.edit().remove(key).apply();
    }

    /**
     * An unset key reads as false here; getInt(key) reads it as 0 and getStringVal(key) as null.
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return instance.sharedPreferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        instance.sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return instance.sharedPreferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        instance.sharedPreferences.edit().putInt(key, value).apply();
    }

    public static String getStringVal(String key) {
        return getStringVal(key, null);
    }

    public static String getStringVal(String key, String defValue) {
        return instance.sharedPreferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        instance.sharedPreferences.edit().putString(key, value).apply();
    }
}
