/*
 * Holds the shared start helper that the other tests use to launch MainActivity at a chosen
 * battery level, plus a check that the level given at start ends up in preferences.
 */
package vn.vellavel.batteryplugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Gives the device's sticky battery state, then starts MainActivity as Android does. */
    public static MainActivity start(int level) {
        // Sticky, so the battery state stays available to anything that registers for or reads
        // battery changes later; a scale of 100 makes the level a percentage, so 42 means 42 %.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startStoresBatteryLevel() {
        start(42);
        assertEquals(42, MainActivity.mSharedPref.getInt("Battery", -1));
    }
}
