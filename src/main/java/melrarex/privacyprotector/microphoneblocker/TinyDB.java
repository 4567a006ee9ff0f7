/*
 * Stores app settings in the context's default SharedPreferences. Booleans, ints and strings pass
 * straight through. Lists are kept as one string joined by a fixed separator and split back on
 * read. Objects are kept as Gson JSON, and object lists as a string list of JSON documents. Writes
 * go through apply, so the in-memory value changes at once while the disk write happens later.
 */
package melrarex.privacyprotector.microphoneblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class TinyDB {
    public SharedPreferences prefs;
    
    public TinyDB(Context mContext) {
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }
    
    /**
     * Every put method calls this before opening an editor, so a null key fails without changing
     * anything; remove skips the check.
     */
    public void checkKey(String key) {
        if (key == null)
            throw new NullPointerException();
    }
    
    public void checkValue(String value) {
        if (value == null)
            throw new NullPointerException();
    }
    
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
    
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    
    /**
     * A missing key reads as an empty string, which TextUtils.split turns into an empty array, so
     * the result is an empty list. Items 3 and 7 stored by putIntList read back as [3, 7]. A
     * non-numeric item makes parseInt throw NumberFormatException.
     */
    public ArrayList<Integer> getIntList(String key) {
        String joined = prefs.getString(key, "");
        ArrayList<String> stringList = new ArrayList<>(Arrays.asList(TextUtils.split(joined, "‚‗‚")));
        ArrayList<Integer> intList = new ArrayList<>();
        
        for (String item : stringList)
            intList.add(Integer.parseInt(item));
        return intList;
    }
    
    /**
     * Each stored string is parsed as its own JSON document of type mClass, matching what
     * putObjectList writes.
     */
    public ArrayList<Object> getObjectList(String key, Class<?> mClass) {
        Gson gson = new Gson();
        ArrayList<String> objStrings = getStringList(key);
        ArrayList<Object> objects = new ArrayList<>();
        
        for (String jObjString : objStrings) {
            Object value = gson.fromJson(jObjString, mClass);
            objects.add(value);
        }
        return objects;
    }
    
    /**
     * Uses the same separator as putStringList. An item that itself contains the separator comes
     * back as several items.
     */
    public ArrayList<String> getStringList(String key) {
        String joined = prefs.getString(key, "");
        return new ArrayList<>(Arrays.asList(TextUtils.split(joined, "‚‗‚")));
    }
    
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }
    
    /**
     * A missing key yields an empty string, which Gson parses to null, so this throws
     * NullPointerException instead of returning null.
     */
    public Object getObject(String key, Class<?> classOfT) {
        String json = getString(key, "");
        Object value = new Gson().fromJson(json, classOfT);
        if (value == null)
            throw new NullPointerException();
        return value;
    }
    
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
    
    public void putBoolean(String key, boolean value) {
        checkKey(key);
        prefs.edit().putBoolean(key, value).apply();
    }
    
    public void putInt(String key, int value) {
        checkKey(key);
        prefs.edit().putInt(key, value).apply();
    }
    
    /**
     * An empty list is stored as an empty string, which getIntList reads back as an empty list.
     */
    public void putIntList(String key, ArrayList<Integer> intList) {
        checkKey(key);
        Integer[] myIntList = intList.toArray(new Integer[intList.size()]);
        prefs.edit().putString(key, TextUtils.join("‚‗‚", myIntList)).apply();
    }
    
    /**
     * Each object is serialised separately, so getObjectList can parse the items one at a time.
     */
    public void putObjectList(String key, ArrayList<Object> objArray) {
        checkKey(key);
        Gson gson = new Gson();
        ArrayList<String> objStrings = new ArrayList<>();
        
        for (Object obj : objArray)
            objStrings.add(gson.toJson(obj));
        
        putStringList(key, objStrings);
    }
    
    public void putStringList(String key, ArrayList<String> stringList) {
        checkKey(key);
        String[] myStringList = stringList.toArray(new String[stringList.size()]);
        prefs.edit().putString(key, TextUtils.join("‚‗‚", myStringList)).apply();
    }
    
    public void putObject(String key, Object obj) {
        checkKey(key);
        String jObjString = new Gson().toJson(obj);
        putString(key, jObjString);
    }
    
    /**
     * Both key and value are checked, so a null string is never stored.
     */
    public void putString(String key, String value) {
        checkKey(key);
        checkValue(value);
        prefs.edit().putString(key, value).apply();
    }
    
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
