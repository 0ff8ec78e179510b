/*
 * Plays the host app under Robolectric. It posts a battery state, starts MainActivity and prints
 * what the game's static calls return. It then opens the membership page from that activity and
 * backs out of it.
 */
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import mti.save.battery.supportpack.AuthWebViewActivity;
import mti.save.battery.supportpack.Callback;
import mti.save.battery.supportpack.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.vellavel.batteryplugin.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: the device gives its battery state, Android launches MainActivity, and
 * the game's scripts call its methods and open the membership page.
 * Run with: mvn -B test -Dtest=BatteryPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryPluginExample {
    @Test
    public void run() {
        // The broadcast is sticky, so code that reads the last battery broadcast sees 80 of 100
        // even though it was sent before MainActivity existed.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("GetBatteryLevel: " + MainActivity.GetBatteryLevel());
        System.out.println("GetRemainingTime: " + MainActivity.GetRemainingTime());
        MainActivity.ShowPopup("Hello from the game");
        // Runs the work queued on the main thread so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        System.out.println("ShowPopup: " + ShadowToast.getTextOfLatestToast());

        SplashActivity.Instance().ShowWebview(activity, new Callback() {
            @Override
            public void onSuccess(String arg) {
                System.out.println("membership page: " + arg);
            }
        });
        // ShowWebview started AuthWebViewActivity from the game's activity; that intent is taken
        // here so the page can be built from it.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(AuthWebViewActivity.class, auth).setup().get().onBackPressed();
    }
}
