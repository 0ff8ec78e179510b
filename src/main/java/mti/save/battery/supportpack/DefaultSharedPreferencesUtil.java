/*
 * Reads and writes one long under the key LastActivedAt in the app's default preferences. A
 * missing value reads as 0, which callers also write to reset it. Saving uses commit, which writes
 * synchronously before returning.
 */
package mti.save.battery.supportpack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DefaultSharedPreferencesUtil {

    public static long LastActivedAt(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long lastActivedAt = preferences.getLong("LastActivedAt", 0l);
        return lastActivedAt;
    }

    public static void SaveLastActivedAt(Context context, Long lastActivedAt) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("LastActivedAt", lastActivedAt);
        editor.commit();
    }
}
