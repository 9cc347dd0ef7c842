/*
 * Stores named PC connection configs as rows of one SQLite table keyed by name, and single app
 * settings, including which config is the default, in a private SharedPreferences file. Every
 * static call opens its own helper on the application context and closes it before returning, so
 * nothing stays open between calls. The default is kept only as a name: getDefaultConfig looks
 * that name up in the table and falls back to an empty NetworkConfig, so a deleted or never-set
 * default reads the same as none.
 */
package com.dravora.cwt;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravora.cwt.network.Endpoint;
import com.dravora.cwt.network.NetworkConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved PC configs live in an SQLite table; single settings in SharedPreferences.
 */
public class SettingsDatabase extends SQLiteOpenHelper {
  /**
   * Holds one row per config; name is the primary key, so saving under an existing name replaces
   * that row.
   */
  private static final String TABLE = "configs";

  private SettingsDatabase(Context context) {
    // Version 1 of settings.db; using the application context keeps the helper from holding on to
    // an activity.
    super(context.getApplicationContext(), "settings.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Booleans are stored as INTEGER 0 or 1; the password field's text goes in address and the
    // quoted Wi-Fi SSID in secret, as SettingsActivity.readConfig fills them.
    db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, host TEXT, port INTEGER, "
        + "address TEXT, wifiOnly INTEGER, internetOk INTEGER, password TEXT, secret TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  // Saves the config under its name, replacing one saved before under that name.
  public static void saveConfig(NetworkConfig config, Context context) {
    ContentValues values = new ContentValues();
    values.put("name", config.getName());
    // Without an endpoint, host and port are left out; the replace then stores them as NULL, and
    // getConfig reads the null host back as no endpoint.
    if (config.getEndpoint() != null) {
      values.put("host", config.getEndpoint().getHost());
      values.put("port", config.getEndpoint().getPort());
    }
    values.put("address", config.getAddress());
    values.put("wifiOnly", config.isWifiOnly());
    values.put("internetOk", config.isInternetOk());
    values.put("password", config.getPassword());
    values.put("secret", config.getSecret());
    SettingsDatabase helper = new SettingsDatabase(context);
    // CONFLICT_REPLACE deletes the old row of the same name and inserts this one, so columns not
    // put here do not carry over from the old row.
    helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
        SQLiteDatabase.CONFLICT_REPLACE);
    helper.close();
  }

  // Returns the saved config of that name, or null when there is none.
  public static NetworkConfig getConfig(String name, Context context) {
    SettingsDatabase helper = new SettingsDatabase(context);
    // Selecting by the primary key gives at most one row.
    Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "name = ?",
        new String[] {name}, null, null, null);
    NetworkConfig config = null;
    if (cursor.moveToFirst()) {
      String host = cursor.getString(cursor.getColumnIndex("host"));
      config = new NetworkConfig(name,
          host != null ? new Endpoint(host, cursor.getInt(cursor.getColumnIndex("port"))) : null,
          cursor.getString(cursor.getColumnIndex("address")),
          cursor.getInt(cursor.getColumnIndex("wifiOnly")) != 0,
          cursor.getInt(cursor.getColumnIndex("internetOk")) != 0,
          cursor.getString(cursor.getColumnIndex("password")),
          cursor.getString(cursor.getColumnIndex("secret")));
    }
    cursor.close();
    helper.close();
    return config;
  }

  public static List<String> getConfigNames(Context context) {
    SettingsDatabase helper = new SettingsDatabase(context);
    // Sorted by SQLite's default binary collation, so upper-case names come before lower-case
    // ones; SettingsActivity shifts these indexes by one for its new-PC item.
    Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {"name"}, null, null,
        null, null, "name");
    List<String> names = new ArrayList<>();
    while (cursor.moveToNext()) {
      names.add(cursor.getString(0));
    }
    cursor.close();
    helper.close();
    return names;
  }

  public static void deleteConfig(String name, Context context) {
    SettingsDatabase helper = new SettingsDatabase(context);
    helper.getWritableDatabase().delete(TABLE, "name = ?", new String[] {name});
    helper.close();
  }

  // Never null: an empty config stands for no default.
  public static NetworkConfig getDefaultConfig(Context context) {
    // An empty name means no default was set.
    String name = preferences(context).getString("defaultConfig", "");
    NetworkConfig config = name.isEmpty() ? null : getConfig(name, context);
    return config != null ? config : new NetworkConfig();
  }

  // "" or null leaves no default.
  public static void setDefaultConfig(String name, Context context) {
    // Null is stored as "" so the key always holds a string.
    preferences(context).edit().putString("defaultConfig", name != null ? name : "").apply();
  }

  // The base name when it is free, else the first free of "base 2", "base 3", ...
  public static String generateUniqueName(String base, Context context) {
    List<String> names = getConfigNames(context);
    String name = base;
    // Example: with "PC" and "PC 2" saved, base "PC" tries "PC", then "PC 2", and returns "PC 3".
    for (int i = 2; names.contains(name); i++) {
      name = base + " " + i;
    }
    return name;
  }

  /**
   * Null, empty or non-numeric text such as "12x" makes parseInt throw NumberFormatException,
   * which yields defaultValue.
   */
  public static int parseIntOrDefault(String text, int defaultValue) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  // Vibration length in ms for widget actions; 0 turns it off.
  public static int getVibration(Context context) {
    // 40 ms when never set.
    return preferences(context).getInt("vibration", 40);
  }

  // True once the user asked not to see the feedback dialog again.
  public static boolean isFeedbackDismissed(Context context) {
    return preferences(context).getBoolean("feedback", false);
  }

  public static void setFeedbackDismissed(boolean dismissed, Context context) {
    preferences(context).edit().putBoolean("feedback", dismissed).apply();
  }

  public static boolean isHelpShown(Context context) {
    return preferences(context).getBoolean("helpShown", false);
  }

  public static void setHelpShown(Context context, boolean shown) {
    preferences(context).edit().putBoolean("helpShown", shown).apply();
  }

  public static int getSensitivity(Context context) {
    // 50 when never set; no range is enforced here.
    return preferences(context).getInt("sensitivity", 50);
  }

  public static void setSensitivity(int sensitivity, Context context) {
    preferences(context).edit().putInt("sensitivity", sensitivity).apply();
  }
}
