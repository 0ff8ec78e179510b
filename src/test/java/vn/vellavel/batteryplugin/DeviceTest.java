/*
 * Robolectric tests that call MainActivity's static device controls and read the effects back
 * through shadows of the Android system services, settings and toasts. Each test gets an activity
 * already started with a battery level of 20, and most checks pair a setter with its matching
 * getter. MainActivity keeps static state (its shared preferences and a static battery receiver),
 * so what one call stores is read by later calls. The emergency power saving test resets that
 * receiver by reflection to imitate a restart.
 */
package vn.vellavel.batteryplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();
    /**
     * JUnit makes a new instance for every test method, so each test starts from a fresh activity
     * with a sticky battery state of 20 out of 100.
     */
    private final MainActivity game = StartTest.start(20);

    /**
     * Takes the next launched intent off the shadow application's queue, so two calls read two
     * different launches; with nothing launched the getter gives null and the call fails with a
     * NullPointerException.
     */
    private String nextStartedAction() {
        return shadowOf(app).getNextStartedActivity().getAction();
    }

    @Test
    public void popupAndVersion() {
        MainActivity.ShowPopup("hello");
        // Runs work queued on the main looper, so a toast that is posted rather than shown at once
        // is recorded before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.CheckAndroidVersionM());
    }

    @Test
    public void autoKillKillsListedAppsOnScreenOff() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        MainActivity.SetListKillApp("com.a,com.b");
        MainActivity.TurnonAutoKillApp();
        assertEquals(1, MainActivity.GetStatusAutoKillApp());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // The shadow keeps only the last package passed to killBackgroundProcesses, so "com.b"
        // shows that the comma-separated list was walked to its end.
        assertEquals("com.b", shadowOf(am).getBackgroundPackage());

        MainActivity.TurnoffAutoKillApp();
        MainActivity.SetListKillApp("com.c");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(0, MainActivity.GetStatusAutoKillApp());
        // The value is unchanged from the first broadcast, so while the mode is off a screen-off
        // event kills nothing, not even the newly listed "com.c".
        assertEquals("com.b", shadowOf(am).getBackgroundPackage());
        // A newly started activity reads "com.c", so the list is saved to preferences even while
        // the mode is off.
        assertEquals("com.c", StartTest.start(20).mSharedPref.getString("ListAutoKillApp", ""));
    }

    @Test
    public void batteryWifiGpsBluetooth() {
        // The sticky broadcast gives level 20 over a scale of 100, which the test expects back as
        // 20.
        assertEquals(20, MainActivity.GetBatteryLevel());
        MainActivity.TurnoffWifi();
        assertEquals(0, MainActivity.GetWifiStatus());
        MainActivity.TurnonWifi();
        assertEquals(1, MainActivity.GetWifiStatus());

        MainActivity.TurnonGPS();
        // Neither call switches GPS itself: each is expected to open the location settings screen,
        // and each check uses up one launch.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction());
        MainActivity.TurnoffGPS();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction());
        Settings.Secure.putString(settings, Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        // Status is read from the allowed-providers secure setting, where a list containing "gps"
        // counts as on.
        assertEquals(1, MainActivity.GetGPSStatus());

        MainActivity.TurnonBluetooth();
        assertEquals(1, MainActivity.GetBluetoothStatus());
        MainActivity.TurnoffBluetooth();
        assertEquals(0, MainActivity.GetBluetoothStatus());
    }

    @Test
    public void ringerModeNeedsPolicyAccess() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        MainActivity.SettingSilentMode(2);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStartedAction());
        // Without policy access the request only opens the access settings screen, and the mode
        // stays 0.
        assertEquals(0, MainActivity.GetStatusSilentMode());

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        MainActivity.SettingSilentMode(2);
        assertEquals(2, MainActivity.GetStatusSilentMode());
        MainActivity.SettingSilentMode(1);
        assertEquals(1, MainActivity.GetStatusSilentMode());
        // Mode 1 is expected to set the alarms-only interruption filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
        MainActivity.SettingSilentMode(9);
        // A value outside the known modes leaves a reported status of 0.
        assertEquals(0, MainActivity.GetStatusSilentMode());
    }

    @Test
    public void volumeBrightnessAndScreenSleep() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        MainActivity.ChangeVolumeSetting(0.5f);
        // The fraction is cut down to a whole step, so the level read back is a step ratio and not
        // 0.5: with a maximum of 15, 0.5 gives step 7, read back as 7/15, about 0.467.
        assertEquals((int) (max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((int) (max * 0.5f) / (float) max, MainActivity.GetVolumeLevel(), 1e-6);
        assertEquals(MainActivity.GetVolumeLevel(), MainActivity.mSharedPref.getFloat("volumeValue", -1), 1e-6);

        MainActivity.ChangeBrightness(0.5f);
        // 0.5 × 255 = 127.5, which is cut to 127 and read back as 127/255, about 0.498. The window
        // attribute keeps the exact 0.5.
        assertEquals(127, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(127 / 255f, MainActivity.GetBrightness(), 1e-6);
        assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 1e-6);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // 1 is the automatic value of the brightness mode setting.
        assertEquals(1, MainActivity.GetAutoBrightnessStatus());

        MainActivity.SetTimeScreenSleep(30000);
        assertEquals(30000, MainActivity.GetTimeScreenSleep());
    }

    @Test
    public void emergencyPowerSavingBelowPercentAndRestore() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        MainActivity.SetTimeScreenSleep(60000);
        MainActivity.SettingSilentMode(2);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // The battery is at 20, below the threshold of 30, so after the looper runs the mode
        // applies a 5 s timeout, ringer mode 1 and zero music volume.
        MainActivity.TurnonEmergencyPowerSaving(30);
        ShadowLooper.idleMainLooper();
        assertEquals(1, MainActivity.GetEmergencyPowerSavingStatus());
        assertEquals(5000, MainActivity.GetTimeScreenSleep());
        assertEquals(1, MainActivity.GetStatusSilentMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The app restarts with the mode on: the old process and its receiver are gone.
        game.unregisterReceiver(ReflectionHelpers.getStaticField(MainActivity.class, "batteryLevelReceiver"));
        // A new process starts with this static field empty, so the next start runs as it would
        // after a restart.
        ReflectionHelpers.setStaticField(MainActivity.class, "batteryLevelReceiver", null);
        StartTest.start(20);
        MainActivity.SetTimeScreenSleep(60000);
        MainActivity.TurnonEmergencyPowerSaving(30);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, MainActivity.GetTimeScreenSleep());

        MainActivity.TurnoffEmergencyPowerSaving();
        assertEquals(0, MainActivity.GetEmergencyPowerSavingStatus());
        // Turning the mode off puts back the timeout, ringer mode and music volume that were set
        // before it was turned on: 60000, 2 and 5.
        assertEquals(60000, MainActivity.GetTimeScreenSleep());
        assertEquals(2, MainActivity.GetStatusSilentMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void powerProfile() {
        // The framework's default power_profile.xml, as the device gives it.
        assertEquals(1000, game.getBatteryCapacity(), 0);
        assertEquals(0.1, game.getBlueTooth(), 1e-9);
    }
}
