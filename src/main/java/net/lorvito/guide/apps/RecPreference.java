package net.lorvito.guide.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's stored settings: Strings and Serializable models kept in the SharedPreferences of the
 * given name, so that they are read back after the app restarts.
 */
public class RecPreference {

    private final SharedPreferences prefs;

    public RecPreference(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // Each value is kept serialized, as Base64 text; null removes the key.
    public void put(String key, Serializable value) {
        if (value == null) {
            prefs.edit().remove(key).commit();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object get(String key) {
        String stored = prefs.getString(key, null);
        if (stored == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            return in.readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
