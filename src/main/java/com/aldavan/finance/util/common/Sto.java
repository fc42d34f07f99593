/*
 * Wraps SharedPreferences. There is one default instance on a file named after the package, and
 * one cached instance per other file name. Strings are encrypted through DES.encryptDES,
 * Base64-encoded before storing, and reversed on read. Ints, longs and booleans are stored
 * plainly. Each instance, when created, runs chmod 750 on its preferences file path. Every write
 * uses commit, so it is synchronous.
 */
package com.aldavan.finance.util.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.aldavan.finance.util.en.DES;

import java.util.HashMap;
import java.util.Map;

public class Sto {
    private SharedPreferences sp;
    /**
     * Created on the first getInstance(Context) call and reused afterwards, whatever Context later
     * calls pass.
     */
    private static Sto store;
    /**
     * Caches named stores by file name, so each file name gets only one Sto.
     */
    private static Map<String, Sto> storeMap = new HashMap<>();

    public static Sto getInstance(Context c) {
        if (store == null)
            store = new Sto(c);
        return store;
    }

    public static Sto getInstance(Context c, String fileName) {
        if (!storeMap.containsKey(fileName)) {
            Sto newStore = new Sto(c, fileName);
            storeMap.put(fileName, newStore);
        }
        return storeMap.get(fileName);
    }

    private Sto(Context c) {
        sp = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        try {
            // Builds the preferences XML path by hand from the package name, for example
            // shared_prefs/<package>.xml under /data/data/<package>.
            String path = "/data/data/" + c.getPackageName() + "/" + "shared_prefs/" + c.getPackageName() + ".xml";
            LOG.w(path);
            // Waits for chmod to finish. Any failure is printed and ignored, and the preferences
            // stay usable either way.
            Runtime.getRuntime().exec("chmod 750 " + path).waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    private Sto(Context c, String fileName) {
        sp = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        try {
            String path = "/data/data/" + c.getPackageName() + "/" + "shared_prefs/" + fileName + ".xml";
            LOG.w(path);
            Runtime.getRuntime().exec("chmod 750 " + path).waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    public enum StoreKey {
        TEMP1,
    }

    public void putString(StoreKey k, String value) {
        // Uses the enum constant's name as the key, so TEMP1 is stored under "TEMP1".
        putString(k.name(), value);
    }

    public void putString(String k, String value) {
        try {
            // A null value is passed through without encryption.
            if (value != null) {
                value = encrypt(value);
            }
            sp.edit().putString(k, value).commit();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public String encrypt(String value) {
        if (value != null) {
            // The string is turned into bytes with the platform default charset. decrypt rebuilds
            // it the same way.
            value = android.util.Base64.encodeToString(DES.encryptDES(value.getBytes()), Base64.DEFAULT);
        }
        return value;
    }

    @SuppressLint("NewApi")
    public String decrypt(String value) {
        if (value != null) {
            value = new String(DES.decryptDES(Base64.decode(value, Base64.DEFAULT)));
        }
        return value;
    }

    public String getString(String k, String defaultValue) {
        String ret = defaultValue;
        try {
            ret = sp.getString(k, defaultValue);
            // A stored value equal to the default is returned as is without decrypting, as is a
            // missing key.
            if (ret == null || ret.equals(defaultValue)) {
                ret = defaultValue;
            } else {
                ret = decrypt(ret);
            }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return ret;
    }

    public void putInt(String k, int v) {
        // Unlike strings, ints, longs and booleans are written without encryption.
        sp.edit().putInt(k, v).commit();
    }

    public int getInt(String k, int v) {
        return sp.getInt(k, v);
    }

    public void putBoolean(String k, boolean v) {
        sp.edit().putBoolean(k, v).commit();
    }

    public void putLong(String k, long v) {
        sp.edit().putLong(k, v).commit();
    }

    public long getLong(String k, long v) {
        return sp.getLong(k, v);
    }

    public boolean getBoolean(String k, boolean v) {
        return sp.getBoolean(k, v);
    }

    public void remove(String k) {
        // commit blocks until the removal is written to disk.
        sp.edit().remove(k).commit();
    }
}
