/*
 * Reads and writes single values in one private preferences file. The typed put or get is chosen
 * by the runtime class of the value or of the default. Any other type is stored as its
 * String.valueOf text, so a null value is stored as the text "null".
 */
package cn.lanvevia.android.comm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores simple values in the app's shared preferences. get returns a value of the default's
 * type, or the default when the key is missing.
 */
public class SPUtils {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            // Anything else, such as a String or a Double, is kept as text; a Double 1.5 can later
            // be read back only as the String "1.5".
            editor.putString(key, String.valueOf(object));
        }
        // commit writes the change to the file synchronously before returning.
        editor.commit();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = sp(context);
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // The key must have been stored with the type of the default, or SharedPreferences throws
        // ClassCastException. A null default gives null for a missing key.
        return sp.getString(key, defaultObject == null ? null : String.valueOf(defaultObject));
    }

    public static boolean contains(Context context, String key) {
        return sp(context).contains(key);
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).commit();
    }

    /** The signed-in user's id (key "UID"), or "" when nobody is signed in. */
    public static String getUid(Context context) {
        // The cast holds because a String default makes get use getString.
        return (String) get(context, "UID", "");
    }
}
