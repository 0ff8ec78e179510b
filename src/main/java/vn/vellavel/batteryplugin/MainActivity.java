/*
 * Serves as the app's Unity activity and as a set of static device utilities. It reads and toggles
 * Wi-Fi, Bluetooth, ringer, volume, brightness and screen timeout, and it watches battery
 * broadcasts to switch on power saving or post notifications. It also lists installed, running and
 * cache-holding packages as delimited strings and reports storage and memory sizes. onCreate
 * stores the activity in m_instance and fills the static service handles and preference state, so
 * every static method expects onCreate to have run first. Enabled features are saved in activity
 * preferences and mirrored in static flags, and each battery watcher is a receiver registered in
 * code and kept in a static field so its off method can unregister it. Package lists come back as
 * one string in which each record holds index, label and package name, plus a count or size for
 * some lists, joined by one token and closed by another.
 */
package vn.vellavel.batteryplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Values of the manifest installLocation attribute; GetListMovingApp compares the parsed
     * integer against these three.
     */
    private static final int auto = 0;
    private static final int internalOnly = 1;
    private static final int preferExternal = 2;
    /**
     * The live activity set in onCreate; every static method reaches system services, preferences
     * and the window through it.
     */
    private static MainActivity m_instance;

    /**
     * System service handles cached once in onCreate; the static toggles use them without null
     * checks, so they must not be called before onCreate.
     */
    private static WifiManager wifiManager;
    private static BluetoothAdapter mBluetoothAdapter;
    private static AudioManager mAudioManager;
    private static NotificationManager mNotificationManager;
    private static ActivityManager mActivityManager;
    /**
     * Screen-off receiver registered by TurnonAutoKillApp; it is non-null exactly while
     * registered, which lets TurnoffAutoKillApp unregister it once.
     */
    private static BroadcastReceiver autoKillAppReceiver;
    /**
     * Runtime mirrors of the AutoKillApp and TurnOnEmergency preference keys, read back in
     * onCreate.
     */
    private static boolean isAutoKillApp = false;
    private static boolean isTurnOnEmergency = false;
    private static boolean isTurnOnBatteryEmergency = false;
    /**
     * Activity-scoped preferences holding feature flags, the kill list, the last notification
     * message and the values saved before emergency mode.
     */
    public static SharedPreferences mSharedPref;
    /**
     * Kill list parsed from a comma-separated string by ConvertToStringArray; null when the stored
     * string is empty.
     */
    private static String[] _listKillApp = null;
    /**
     * Cache size text per package, sized and indexed to match the package list built by
     * GetListCacheApp; GetCacheSize writes into it, below API 26 from an asynchronous observer.
     */
    private static String[] listCacheSize = null;
    /**
     * One receiver per battery watcher, each non-null only while registered.
     */
    private static BroadcastReceiver batteryLevelReceiver, batteryLevelEmergencyReceiver, batteryFullPowerReceiver, batteryLowPowerReceiver;
    /**
     * Byte totals of code plus data for apps on internal and external storage, summed by size
     * observers and reported by the storage summaries.
     */
    private static long appSizeInternal, appSizeExternal;
    /**
     * Callback saved by CheckAgreeUsageSetting and answered with yes, no or load.
     */
    public static Callback mCallback;
    static String TAG = "TAG";
    /**
     * Scratch cache byte count that getApplicationSize writes through the instance for each
     * volume.
     */
    long size;

    /**
     * Returns the activity stored by onCreate and constructs one with new only when none is
     * stored; a constructed one has not gone through onCreate.
     */
    public static MainActivity instance() {
        if (null == m_instance)
            m_instance = new MainActivity();
        return m_instance;
    }

    /**
     * Sets m_instance before anything else, because every line below reaches services and
     * preferences through it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        m_instance = this;
        wifiManager = (WifiManager) m_instance.getSystemService(Context.WIFI_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mAudioManager = (AudioManager) m_instance.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager) m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
        mActivityManager = (ActivityManager) m_instance.getSystemService(Context.ACTIVITY_SERVICE);
        // getPreferences is scoped to this activity class, so all keys used here live in one
        // private file tied to it.
        mSharedPref = m_instance.getPreferences(MODE_PRIVATE);
        isAutoKillApp = mSharedPref.getBoolean("AutoKillApp",false);
        isTurnOnEmergency = mSharedPref.getBoolean("TurnOnEmergency",false);
        // Stores the current battery percentage under Battery on each creation; GetBatteryLevel
        // depends on m_instance being set above.
        mSharedPref.edit().putInt("Battery", GetBatteryLevel()).commit();
        // A missing key reads as an empty string, which ConvertToStringArray turns into null.
        _listKillApp = ConvertToStringArray(mSharedPref.getString("ListAutoKillApp",""));

        // Both totals are reset to zero here and then grow as the size observers report, so values
        // read right after onCreate may be partial.
        appSizeInternal = getAppSizeInternal();
        appSizeExternal = getAppSizeExternal();
	}

    @Override
    protected void onPause () {
        super.onPause();
    }

    public static void ShowPopup(String message)
    {
        // 1000 is passed as the duration; Toast uses the long delay only for LENGTH_LONG (1), so
        // any other value shows the short toast.
        Toast.makeText(m_instance, message, 1000).show();
    }

    public static boolean CheckAndroidVersionM() {
        // True from API 23 upward, the first level after LOLLIPOP_MR1 (22).
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static void SetListKillApp(String listApp) {
        // Saves the raw string and refreshes the parsed array, so a registered screen-off receiver
        // uses the new list at once; for example "a.b,c.d" becomes two names.
        mSharedPref.edit().putString("ListAutoKillApp",listApp).commit();
        _listKillApp = ConvertToStringArray(listApp);
    }

    public static void TurnonAutoKillApp() {
        // Unregisters any earlier receiver first, so repeated calls never leave two receivers
        // registered.
        TurnoffAutoKillApp();
        mSharedPref.edit().putBoolean("AutoKillApp",true).commit();
        isAutoKillApp = true;

        autoKillAppReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {

                // Runs on every screen-off broadcast; the flag check keeps it idle if the flag is
                // cleared while the receiver is still registered.
                if(isAutoKillApp && _listKillApp != null){
                    for(int i = 0; i < _listKillApp.length;i++) {
                        // Asks the system to kill each listed package's background processes,
                        // which needs KILL_BACKGROUND_PROCESSES; apps in the foreground are not
                        // affected.
                        mActivityManager.killBackgroundProcesses(_listKillApp[i]);
                    }
                }
            }
        };

        // ACTION_SCREEN_OFF reaches only receivers registered in code, which is why the receiver
        // is registered here and not declared in a manifest.
        IntentFilter appKillAppFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        m_instance.registerReceiver(autoKillAppReceiver, appKillAppFilter);
    }

    public static void TurnoffAutoKillApp() {
        mSharedPref.edit().putBoolean("AutoKillApp",false).commit();
        isAutoKillApp = false;
        // The null check lets this run when nothing is registered, which TurnonAutoKillApp relies
        // on when it calls this first.
        if(autoKillAppReceiver != null) {
            m_instance.unregisterReceiver(autoKillAppReceiver);
            autoKillAppReceiver = null;
        }
    }

    public static int GetStatusAutoKillApp() {
        return isAutoKillApp ? 1 : 0;
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
     * the last broadcast without subscribing. The percent is level over scale times 100,
     * truncated: level 37 of scale 50 gives 74.
     */
    public static int GetBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = m_instance.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale * 100;
        return (int)batteryPct;
    }

    public static void TurnonWifi() {
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public static void TurnoffWifi() {
        if(wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * 1 for enabled and 0 otherwise; the other status getters use the same int convention.
     */
    public static int GetWifiStatus() {
        return wifiManager.isWifiEnabled() ?  1 :  0;
    }

    /**
     * TurnonGPS and TurnoffGPS both open the same location settings screen and leave the change to
     * the user.
     */
    public static void TurnonGPS() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        m_instance.startActivity(intent);
    }

    public static void TurnoffGPS() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        m_instance.startActivity(intent);
    }

    public static int GetGPSStatus() {
        // Reads the comma-separated list of allowed providers and reports 1 when it contains gps;
        // for example "network,gps" gives 1.
        String provider = Settings.Secure.getString(m_instance.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return provider.contains("gps") ?  1 :  0;
    }

    /**
     * enable() starts the change and returns before the adapter is on, so GetBluetoothStatus
     * called right after may still read 0.
     */
    public static void TurnonBluetooth() {
        if(!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    public static void TurnoffBluetooth() {
        if(mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    public static int GetBluetoothStatus() {
        return mBluetoothAdapter.isEnabled() ?  1 :  0;
    }

    /**
     * Maps 0 to normal, 1 to silent, 2 to vibrate and any other value to normal, the same codes
     * GetStatusSilentMode returns. From API 23, without Do Not Disturb access it only opens the
     * access settings screen and changes nothing, so the caller has to call again after the user
     * grants access.
     */
    public static void SettingSilentMode(int status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mNotificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            m_instance.startActivity(intent);

        }
        else {
            switch(status) {
                case 0:
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
                case 1:
                    // On API 23 and up, silent also sets the interruption filter to alarms only,
                    // which needs the policy access checked above.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
                case 2:
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                default:
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
            }
        }
    }

    public static int GetStatusSilentMode() {
        // Turns the platform ringer constants back into the 0/1/2 codes that SettingSilentMode
        // accepts, so a saved code can be replayed by TurnoffEmergency.
        int type = mAudioManager.getRingerMode();
        switch(type) {
            case AudioManager.RINGER_MODE_NORMAL:
                type = 0;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                type = 1;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                type = 2;
                break;
            default:
                type = 0;
                break;
        }

        return type;
    }

    /**
     * Music stream volume as a fraction of its maximum; 7 of a maximum of 15 gives about 0.467.
     */
    public static float GetVolumeLevel() {
        return (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static void ChangeVolumeSetting(float value) {
        // value is a fraction of the maximum, truncated: 0.5 of 15 sets 7. Flag 0 shows no volume
        // UI. The saved value is read back after setting, so it is 7/15 rather than 0.5.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value), 0);
        mSharedPref.edit().putFloat("volumeValue", GetVolumeLevel()).commit();
    }

    /**
     * Converts the 0 to 255 system brightness into 0 to 1; 128 gives about 0.502. Returns 0 when
     * the setting is missing.
     */
    public static float GetBrightness() {
        float brightnessValue = 0;
        try {
            float value = Settings.System.getFloat(m_instance.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            brightnessValue = value /255 ;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return brightnessValue;
    }

    /**
     * Returns SCREEN_BRIGHTNESS_MODE, 1 for automatic and 0 for manual, or 0 when the setting is
     * missing.
     */
    public static int GetAutoBrightnessStatus() {
        int status = 0;
        try {
            status = Settings.System.getInt(m_instance.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Writes the system setting, which needs WRITE_SETTINGS, as 255 times value truncated, so 0.5
     * stores 127. It also sets this window's brightness override so the change shows at once while
     * the activity is in front.
     */
    public static void ChangeBrightness(float value) {
        Settings.System.putInt(m_instance
                .getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, (int) (255 * value));

        WindowManager.LayoutParams lp = m_instance.getWindow().getAttributes();
        lp.screenBrightness = value;
        m_instance.getWindow().setAttributes(lp);
    }

    /**
     * value is the timeout in milliseconds; writing it needs WRITE_SETTINGS.
     */
    public static void SetTimeScreenSleep(int value) {
        Settings.System.putInt(m_instance.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, value);
    }

    public static int GetTimeScreenSleep() {
        // Timeout in milliseconds, or 0 when the setting is missing.
        int sleepValue = 0;
        try {
            sleepValue = Settings.System.getInt(m_instance.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return sleepValue;
    }

    /**
     * Applies the whole power-saving state at once: a 5-second screen timeout, the kill list, a
     * silent ringer and muted music. It saves nothing itself; TurnonEmergencyPowerSaving stores
     * the earlier values that TurnoffEmergency restores.
     */
    public static void TurnonEmergency()
    {
        // screen sleep
        SetTimeScreenSleep(5000);

        // auto kill app
        if(_listKillApp != null){
            for(int i = 0; i < _listKillApp.length;i++) {
                mActivityManager.killBackgroundProcesses(_listKillApp[i]);
            }
        }

        // silent mode
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        // volume
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * Repeated calls do nothing while the receiver is registered. The flag is stored in
     * preferences and read back in onCreate; after a restart with it on, the next call registers
     * the receiver again and keeps the settings saved before the restart.
     */
    public static void TurnonEmergencyPowerSaving(final int percent)
    {
        if(batteryLevelReceiver == null) {
            mSharedPref.edit().putBoolean("TurnOnEmergency", true).commit();
            // Saves the user's settings only when the flag was off; if the emergency settings were
            // already applied, saving now would store the muted values as the ones to restore.
            if(!isTurnOnEmergency) {
                mSharedPref.edit().putFloat("volumeValue", GetVolumeLevel()).commit();
                mSharedPref.edit().putInt("screenOffTimeout", GetTimeScreenSleep()).commit();
                mSharedPref.edit().putInt("setRingerMode", GetStatusSilentMode()).commit();
            }
            isTurnOnEmergency = true;
            batteryLevelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Integer percent from the broadcast; when level or scale is missing it stays
                    // -1, which is below any positive threshold and so triggers TurnonEmergency.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    int batteryLevel = -1;
                    if (level >= 0 && scale > 0) {
                        batteryLevel = (level * 100) / scale;
                    }

                    // Re-applies the emergency settings on every battery broadcast while below the
                    // threshold, not just once; with percent 20, each update at level 19 of 100
                    // fires it.
                    if (batteryLevel < percent) {
                        TurnonEmergency();
                    }
                }
            };

            IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state right
            // away and the threshold check runs at once.
            m_instance.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        }
    }

    /**
     * Restores the values saved by TurnonEmergencyPowerSaving. When the timeout or ringer key is
     * missing, the current value is the default, so that setting stays as it is; a missing volume
     * defaults to 0, which leaves music muted.
     */
    public static void TurnoffEmergency()
    {
        // screen sleep
        SetTimeScreenSleep(mSharedPref.getInt("screenOffTimeout",GetTimeScreenSleep()));

        // silent mode
        SettingSilentMode(mSharedPref.getInt("setRingerMode",GetStatusSilentMode()));

        // volume
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                                                       * mSharedPref.getFloat("volumeValue",0)),0);

    }

    /**
     * Does nothing unless the flag is on. It clears the flag first, restores the settings, then
     * unregisters the receiver so that no later broadcast re-applies emergency mode.
     */
    public static void TurnoffEmergencyPowerSaving()
    {
        if(isTurnOnEmergency) {
            isTurnOnEmergency = false;
            mSharedPref.edit().putBoolean("TurnOnEmergency", false).commit();
            TurnoffEmergency();
            if (batteryLevelReceiver != null) {
                m_instance.unregisterReceiver(batteryLevelReceiver);
                batteryLevelReceiver = null;
            }
        }
    }

    public static int GetEmergencyPowerSavingStatus() {
        return isTurnOnEmergency ? 1 : 0;
    }
    /**
     * Its constant names are the same strings that GetAppUsingTime compares against.
     */
    public static enum AppName{
        PhoneCall,Wifi, _3G4G, Youtube, Video, Game, Music, Camera, VideoRecord, StandBy, VoiceMemo, GPS
    }

    /**
     * Reads the battery.capacity entry of the hidden PowerProfile class by reflection. Any failure
     * is printed and leaves 0; if the constructor fails, powerProfile stays null, the instance
     * invoke throws, and the result is still 0.
     */
    public double getBatteryCapacity() {

        Object powerProfile = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(this);

        } catch (Exception e) {
            e.printStackTrace();

        }

        double batteryCapacity = 0;

        try {
            batteryCapacity = (Double)Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(powerProfile, "battery.capacity");

        } catch (Exception e) {
            e.printStackTrace();

        }

        return batteryCapacity ;

    }

    /**
     * Same reflection path with the bluetooth.on key; the result is 0 on any failure.
     */
    public double getBlueTooth() {

        Object powerProfile = null;

        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            powerProfile = Class.forName(POWER_PROFILE_CLASS)
                    .getConstructor(Context.class).newInstance(this);

        } catch (Exception e) {
            e.printStackTrace();

        }

        double blueToothCapacity = 0;

        try {
            blueToothCapacity = (Double)Class
                    .forName(POWER_PROFILE_CLASS)
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(powerProfile, "bluetooth.on");

        } catch (Exception e) {
            e.printStackTrace();

        }

        return blueToothCapacity ;

    }

    /**
     * Estimates remaining minutes for an activity as battery fraction times a fixed number of
     * hours times 60; at 50% Music gives 0.5*50*60 = 1500. A name that matches no branch returns
     * the bare fraction, for example 0.5.
     */
    public static float GetAppUsingTime(String appName) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = m_instance.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale;

        float remainingMinutes = batteryPct;

        if(appName.equals("PhoneCall")) remainingMinutes = remainingMinutes * 12f * 60f;
        if(appName.equals("Wifi")) remainingMinutes = remainingMinutes * 11f * 60f;
        if(appName.equals("_3G4G")) remainingMinutes = remainingMinutes * 10f * 60f;
        if(appName.equals("Youtube")) remainingMinutes = remainingMinutes * 11f * 60f;
        if(appName.equals("Video")) remainingMinutes = remainingMinutes * 11f * 60f;
        if(appName.equals("Game")) remainingMinutes = remainingMinutes * 10f * 60f;
        if(appName.equals("Music")) remainingMinutes = remainingMinutes * 50f * 60f;
        if(appName.equals("Camera")) remainingMinutes = remainingMinutes * 10f * 60f;
        if(appName.equals("VideoRecord")) remainingMinutes = remainingMinutes * 11f * 60f;
        if(appName.equals("StandBy")) remainingMinutes = remainingMinutes * 240f * 60f;
        if(appName.equals("VoiceMemo")) remainingMinutes = remainingMinutes * 10f * 60f;
        if(appName.equals("GPS")) remainingMinutes = remainingMinutes * 20f * 60f;

        return remainingMinutes;
    }

    /**
     * Uses a fixed ten-hour basis: at 80% this gives 0.8*10*60 = 480 minutes.
     */
    public static float GetRemainingTime() {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = m_instance.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale;

        float remainingMinutes = batteryPct * 10f * 60f;

        return remainingMinutes;
    }

    /**
     * Builds one string of non-system packages. Each record is the package's index in the full
     * list, its label and its package name, joined by the field token and closed by the record
     * token.
     */
    public static String GetInstalledApps(){
        String listApp ="";
        List<PackageInfo> packsinfo = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packsinfo.size() > 0) for (int j = 0; j < packsinfo.size(); j++) {
            PackageInfo p = packsinfo.get(j);
            // A package is skipped when it is already listed.
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !listApp.contains("thanhrk2593" + p.packageName + "thanhnv2593")) { // to filter default apps
                // j indexes the unfiltered list, so indices skip the numbers of dropped system
                // packages; GetIconInstalledApps expects that same unfiltered index.
                listApp += j + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhnv2593";
            }
        }
        return listApp;
    }

    /**
     * Fetches the package list again and takes entry i, so i must come from one of the list
     * methods; an install or uninstall in between can shift it. It draws the icon into an ARGB
     * bitmap at its intrinsic size and returns PNG bytes, where quality 100 has no effect because
     * PNG is lossless.
     */
    public static byte[] GetIconInstalledApps(int i){
        List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        Drawable icon = m_instance.getPackageManager().getApplicationIcon(packs.get(i).applicationInfo);
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] imageInByte = stream.toByteArray();
        return imageInByte;
    }


    /**
     * Returns records in the GetInstalledApps format for installed non-system packages that are in
     * the kill list; names that are not installed are left out, and the result is empty when the
     * list is null.
     */
    public static String GetListKillInstalledApp(){
        String listApp ="";

        if(_listKillApp != null){
            List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
            if (packs.size() > 0) for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);
                for(int j = 0; j < _listKillApp.length;j++) {
                    if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && _listKillApp[j].equals(p.packageName) && !listApp.contains("thanhrk2593" + p.packageName + "thanhnv2593")) { // to filter default apps
                        listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhnv2593";
                    }
                }
            }
        }
        return listApp;
    }

    /**
     * Removes this app's own cache directory, the directory itself included; any exception is
     * swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false and leaving the
     * rest in place. Returns false for null or for a path that is neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Opens the system app-details screen once per package name, where the user can clear cache;
     * nothing is cleared here.
     */
    public static void CleanCache(String strPackageNames) {

        String[] list = ConvertToStringArray(strPackageNames);
        if(list!=null){
            for(int i = 0; i < list.length; i++) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + list[i]));
                m_instance.startActivity(intent);

            }
        }
    }

    /**
     * For a name containing com.android.browser it only runs canClearHistory, which queries and
     * reports. Any other name deletes call log rows. Without WRITE_CALL_LOG it returns at once and
     * skips the remaining names.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void CleanHistory(String strPackageNames) {
            String[] list = ConvertToStringArray(strPackageNames);
            if(list!=null){
                for(int i = 0; i < list.length; i++) {
                    if(list[i].contains("com.android.browser")){
                        canClearHistory(m_instance.getContentResolver());
                    }else{
                        if (ActivityCompat.checkSelfPermission(instance(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // A null selection deletes every call log entry, not just entries tied to
                        // the named package.
                        m_instance.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                                null, null);
                }
            }
        }
    }
    /**
     * Returns true only when the history provider answers with at least one row; a null cursor or
     * an IllegalStateException gives false. The finally block closes the cursor, and other
     * exception types propagate to the caller.
     */
    public static boolean canClearHistory(ContentResolver cr) {
        boolean ret = false;
        String CONTENT_URI = "content://com.android.chrome.browser/history";
        Uri URI = Uri.parse(CONTENT_URI);
        String _ID = "_id";
        String VISITS = "visits";
        Cursor cursor  = null;
        try {
            cursor = cr.query(URI, new String[]{_ID, VISITS}, null, null, null);
            if(cursor!=null){
                if(cursor.getCount() > 0){
                    ret = true;
                }else{
                    ret = false;
                }
            }
        } catch (IllegalStateException e) {
            Log.i("DEBUG_", "canClearHistory IllegalStateException: " + e.getMessage());

        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        Log.i("DEBUG_", "canClearHistory: " + ret);
        return ret;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static String GetListHistoryApp(){
        String listApp ="";
        Cursor csCallLog = m_instance.managedQuery(android.provider.CallLog.Calls.CONTENT_URI,
                null, null, null, null);
        Cursor csHistory = m_instance.managedQuery(Uri.parse("content://browser/bookmarks"), null, "bookmark = 0" , null, null);
        List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packs.size() > 0)
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);

                    if(p.packageName.contains("com.android.browser")){
                        listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhrk2593" + csHistory.getCount() + "thanhnv2593";
                    } else if  (p.packageName.contains("com.android.phone")) {
                        listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhrk2593" + csCallLog.getCount() + "thanhnv2593";
                    }

            }
        return listApp;
    }

    /**
     * Starts one ACTION_DELETE per name, each of which shows the system uninstall prompt; nothing
     * is removed without the user.
     */
    public static void UninstallApps(String strPackageNames){
        String[] list = ConvertToStringArray(strPackageNames);
        if(list!=null){
            for(int i = 0; i < list.length; i++) {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + list[i]));
                m_instance.startActivity(intent);
            }
        }
    }

    /**
     * Matches each task's top-activity package against installed packages. A package is added when
     * its task has running activities, it is not a launcher or this app, and it is not already
     * listed. From API 21, getRunningTasks returns only a limited set of tasks, such as the
     * caller's own.
     */
    public static String GetListRunningApp(){
        String listApp ="";
        ActivityManager am = (ActivityManager)m_instance.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packs.size() > 0)
            for (int j = 0; j < taskInfo.size(); j++)
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);

                // i is the index in the installed-package list, matching the other list methods.
                if(p.packageName.equals(taskInfo.get(j).topActivity.getPackageName()) && !listApp.contains("thanhrk2593" + p.packageName + "thanhnv2593") && !p.packageName.contains("com.android.launcher") && taskInfo.get(j).numRunning > 0 && !p.packageName.equals(m_instance.getPackageName())){
                            listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhnv2593";
                        }
            }
        return listApp;
    }


    /**
     * Kills background processes for each comma-separated name; an empty string parses to null and
     * does nothing.
     */
    public static void CloseListRunningApp(String strPackageNames){
        String[] list = ConvertToStringArray(strPackageNames);
        if(list!=null){
            for(int i = 0; i < list.length; i++) {
                mActivityManager.killBackgroundProcesses(list[i]);
            }
        }
    }

    /**
     * Lists every installed package, system ones included, with a fourth field holding cache size
     * text. It reallocates listCacheSize to the package count before calling GetCacheSize, so
     * index i means the same package in the string and in the array.
     */
    public static String GetListCacheApp(){
        String listApp ="";
        List<PackageInfo> packList = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packList.size() > 0) {
            listCacheSize = new String[packList.size()];
            for (int i = 0; i < packList.size(); i++) {
                PackageInfo p = packList.get(i);
                listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhrk2593" + GetCacheSize(p.packageName, i) + "thanhnv2593";
            }
        }
        return listApp;
    }

    /**
     * Runs for any activity result, including the usage-access screen started with request code 1.
     * It reports load if access is now granted and no otherwise, through the callback saved by
     * CheckAgreeUsageSetting.
     */
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!hasUsageStatsPermission(m_instance)) {
            mCallback.onSuccess("no");
        } else {
            mCallback.onSuccess("load");
        }
    }

    /**
     * Below API 26 it answers yes at once. From API 26 it answers yes when usage access is already
     * granted; otherwise it shows a dialog that cannot be cancelled, whose negative button opens
     * the usage-access settings, leading to onActivityResult, and whose positive button finishes
     * the activity.
     */
    public void CheckAgreeUsageSetting(Activity currentActivity, Callback callback) {
        mCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!hasUsageStatsPermission(m_instance)) {
                new AlertDialog.Builder(m_instance)
                        .setCancelable(false)
                        .setMessage("節電先生の使用状況へのアクセス許可をオンにしてください。")
                        .setNegativeButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // FLAG_ACTIVITY_NO_HISTORY keeps the settings screen off the back
                                // stack once the user leaves it.
                                m_instance.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY), 1);
                            }
                        })
                        .setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                mCallback.onSuccess("yes");
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mCallback.onSuccess("yes");
        }
    }

    /**
     * Below API 26 it calls the hidden getPackageSizeInfo by reflection, and the observer fills
     * listCacheSize[i] asynchronously, so the slot may still be null on return and is reported as
     * 0 Bytes. From API 26 it fills the slot synchronously from getApplicationSize. i must be in
     * range for the array sized by GetListCacheApp.
     */
    public static String GetCacheSize(String packagename,final int i){
        PackageManager packageManager = m_instance.getApplicationContext().getPackageManager();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                Method getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(packageManager, packagename, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {

                        listCacheSize[i] = readableFileSize(stats.cacheSize);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listCacheSize[i]= readableFileSize(getApplicationSize(packagename));
        }
        return listCacheSize[i] != null ? listCacheSize[i] : readableFileSize(0);
    }
    @TargetApi(Build.VERSION_CODES.O)
    public static long getApplicationSize(@NonNull String packageName) {
        StorageStatsManager storageStatsManager = (StorageStatsManager) m_instance.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) m_instance.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        UserHandle user = android.os.Process.myUserHandle();
        // The result is passed through the instance field size, reset here so each call starts
        // from 0.
        instance().size = 0;

        for (StorageVolume storageVolume : storageVolumes) {
            String uuidStr = storageVolume.getUuid();
            if (uuidStr != null) {
                String[] components = uuidStr.split("-");
                if (components.length != 5) {
                    uuidStr = null;
                }
            }
            UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
            try {
                StorageStats storageStats = storageStatsManager.queryStatsForPackage(uuid, packageName, user);
                // Each volume that answers overwrites size, so the last one that answers sets the
                // result. If none answers, 0 is returned.
                instance().size = storageStats.getCacheBytes();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return m_instance.size;
    }

    /**
     * Checks the usage-stats app op for this uid. MODE_DEFAULT falls back to whether
     * PACKAGE_USAGE_STATS is granted; any other mode counts only if it is MODE_ALLOWED. Returns
     * false below API 21.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasUsageStatsPermission(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        }
        return granted;
    }


    /**
     * Sums file lengths recursively and skips directories whose listFiles is null, such as
     * unreadable ones. listFiles is called twice per directory, so the loop walks a second
     * snapshot of the listing.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file != null && file.isDirectory()) {
                    size += getDirSize(file);
                } else if (file != null && file.isFile()) {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Picks the unit from base-1024 digit groups, log10(size)/log10(1024), then formats with
     * grouping and up to two decimals; 1536 gives a ratio of about 1.06, group 1, and "1.5 KB".
     * Sizes of 0 or less give "0 Bytes".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0 Bytes";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024,digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Lists non-system apps installed on internal storage, with the external flag clear and
     * sourceDir under /data/, whose own manifest declares installLocation auto or preferExternal.
     * It reads the manifest through the package's context assets; apps with no installLocation
     * attribute or with internalOnly are left out.
     */
    public static String GetListMovingApp(){
        String listApp ="";
        List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packs.size() > 0)
            for (int i = 0; i < packs.size(); i++) {

                final PackageInfo p = packs.get(i);
                if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {  // to filter default apps
                    if((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0){
                        if(p.applicationInfo.sourceDir.startsWith("/data/")){
                            // read installLocation from the app's own manifest
                            try {
                                AssetManager am = m_instance.createPackageContext(p.packageName, 0).getAssets();
                                try {
                                    XmlResourceParser xmlParser = am.openXmlResourceParser("AndroidManifest.xml");
                                    try {
                                        int eventType = xmlParser.getEventType();
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            switch (eventType) {
                                                case XmlPullParser.START_TAG:
                                                    // matches with a plain word acts as an exact
                                                    // comparison, so only the root manifest tag is
                                                    // inspected.
                                                    if (xmlParser.getName().matches("manifest")) {
                                                        for (int j = 0; j < xmlParser.getAttributeCount(); j++) {
                                                            if (xmlParser.getAttributeName(j).matches("installLocation")) {
                                                                // The attribute value is parsed as an integer and
                                                                // compared with the constants above; 0 or 2 adds the
                                                                // package in the usual index, label, name record.
                                                                switch (Integer.parseInt(xmlParser.getAttributeValue(j))) {
                                                                    case auto:
                                                                        listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhnv2593";
                                                                        break;
                                                                    case preferExternal:
                                                                        listApp += i + "thanhrk2593" + p.applicationInfo.loadLabel(m_instance.getPackageManager()).toString() + "thanhrk2593" + p.packageName + "thanhnv2593";
                                                                        break;
                                                                    case internalOnly:
                                                                    default:
                                                                        break;
                                                                }
                                                                // Stops scanning attributes once installLocation is
                                                                // found.
                                                                break;

                                                            }
                                                        }
                                                    }
                                                    break;
                                            }
                                            // nextToken also reports comments and whitespace
                                            // tokens, which fall through the switch.
                                            eventType = xmlParser.nextToken();
                                        }
                                    } catch (XmlPullParserException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Closes the parser whether parsing ended normally or
                                        // threw.
                                        xmlParser.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }


            }
        return listApp;
    }

    /**
     * Opens each package's app-details screen; moving the app to storage is left to the user
     * there.
     */
    public static void MoveAppToSDCard(String strPackageNames){
        String[] list = ConvertToStringArray(strPackageNames);
        if(list != null){
            for(int i = 0; i < list.length; i++) {
                Intent appInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appInfoIntent.setData(Uri.parse("package:" + list[i]));
                m_instance.startActivity(appInfoIntent);

            }
        }
    }


    /**
     * Used RAM as total minus available, returned in KB; 4,000,000,000 minus 1,500,000,000 bytes
     * gives 2,500,000,000 / 1024 = 2441406 after integer division.
     */
    public static String GetUsingMemory(){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) m_instance.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        long realMemSize = mi.totalMem - mi.availMem;

        return formatSize(realMemSize / 1024);
    }

    /**
     * Total RAM in KB, formatted the same way as GetUsingMemory.
     */
    public static String GetTotalMemory(){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) m_instance.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        long realMemSize = mi.totalMem ;

        return formatSize(realMemSize / 1024);
    }


    /**
     * From API 23 it finds the root of a removable volume by cutting its external cache path
     * before /Android, so /storage/1234-ABCD/Android/data/pkg/cache becomes /storage/1234-ABCD.
     * The last removable entry wins, and none gives an empty string. Below API 23 it returns the
     * canonical primary external storage path.
     */
    public static String sdCardFree_bytes() {
        String temPath ="";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File[] listFile;
            listFile = m_instance.getExternalCacheDirs();
            for (File file : listFile) {
                if (Environment.isExternalStorageRemovable(file)) {
                    String externalSdCardPath = file.getPath().split("/Android")[0];
                    temPath = externalSdCardPath;
                    Log.d("externalSdCardPath", "path  :" + externalSdCardPath);
                }
            }
        } else {
            temPath =  getSdCardPath();
        }
        return temPath;
    }

    /**
     * Formats a whole number with no grouping; because the input is a long, the #.## pattern never
     * shows decimals.
     */
    public static String formatSize(long size) {
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        return twoDecimalForm.format(size);
    }

    /**
     * Total bytes of the removable volume (not KB) as a string, or 0 when none is found; both
     * block figures are held in long, so the product is computed in long.
     */
    public static String TotalExternalMemorySize() {
        long total = 0;
        long blockSize = 0;
        if(externalMemoryAvailable()){

            StatFs stat = new StatFs(sdCardFree_bytes());
            blockSize = stat.getBlockSize();
            total = stat.getBlockCount();
        }

        return formatSize(total * blockSize);
    }

    /**
     * True when sdCardFree_bytes returns a non-empty path; the second test gives the same answer
     * as the first, so it never changes the result.
     */
    public static boolean externalMemoryAvailable() {
        boolean isAvailable = false;
        if(sdCardFree_bytes().length() > 0) isAvailable = true;
        if(sdCardFree_bytes().length() <= 0) isAvailable = false;
        return isAvailable;
    }

    // InternalMemorySize
    public static String getUsedInternalMemorySize() {
        // Used bytes on the data partition are total minus available blocks times block size,
        // returned in KB; 1000 blocks with 400 free at 4096 bytes gives 2457600 bytes, shown as
        // 2400.
        long size = 0;

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        size += (totalBlocks - availableBlocks) * blockSize;

        return formatSize(size / 1024);
    }

    /**
     * Total size of the data partition in KB.
     */
    public static String getTotalInternalMemorySize() {
        long blockSize = 0;
        long totalBlocks = 0;
        long size = 0;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();

        size += totalBlocks * blockSize;

        return formatSize(size / 1024);
    }

    // ExternalMemorySize
    public static String getUsedExternalMemorySize() {
        // Used space of the removable volume in KB, or 0 when none is found.
        long blockSize = 0;
        long availableBlocks = 0;
        long totalBlocks = 0;
        long size = 0;
        if(externalMemoryAvailable()){
            StatFs stat = new StatFs(sdCardFree_bytes());
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            totalBlocks = stat.getBlockCount();

            size += (totalBlocks - availableBlocks) * blockSize;
        }

        return formatSize(size / 1024);
    }

    /**
     * Total size of the removable volume in KB, or 0 when none is found; TotalExternalMemorySize
     * gives the same figure in bytes.
     */
    public static String getTotalExternalMemorySize() {
        long blockSize = 0;
        long totalBlocks = 0;
        long size = 0;
        if(externalMemoryAvailable()){
            StatFs stat = new StatFs(sdCardFree_bytes());
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();

            size += totalBlocks * blockSize;
        }

        return formatSize(size / 1024);
    }

    /**
     * The days are Calendar.DAY_OF_WEEK values, 1 for Sunday to 7 for Saturday.
     */
    public static void AutoRefresh(int[] day,final int hour, final int minute)
    {
        // Schedules one alarm per entry in day, each at the same adjusted hour and minute.
        for(int i = 0; i < day.length;i++) {
            AutoRefreshMemory(day[i], hour, minute);
        }
    }

    /**
     * The request code is the day number, so each weekday keeps its own PendingIntent, and a
     * repeat call for the same day replaces that day's alarm instead of adding one.
     */
    public static void AutoRefreshMemory(int day,final int hour, final int minute)
    {
        AlarmManager alarmMgr = (AlarmManager)m_instance.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(m_instance, AlarmReciever.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_instance, day, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Setting DAY_OF_WEEK moves within the current week, so the time can already be past;
        // AlarmManager fires an alarm set in the past right away.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        // Sets the hour two hours before the one given, wrapping past midnight: 9 becomes 7, 1
        // becomes 23 and 0 becomes 22. The wrapped hours stay on the same calendar day, so they
        // fall later that day.
        if(hour <= 1){
            calendar.set(Calendar.HOUR_OF_DAY, hour + 22);
        }else
        {
            calendar.set(Calendar.HOUR_OF_DAY, hour - 2);
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 00);

        // set schedules a single firing; nothing here schedules the next week's alarm.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        PendingIntent.getService(m_instance, 0, intent, 0);

    }

    /**
     * Only requests finalization and garbage collection in this process; other apps' memory is not
     * touched.
     */
    public static void RefreshMemory(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Queries MediaStore for files whose media type is NONE, meaning files not classed as images,
     * audio, video or playlists, with all columns. The caller owns the returned cursor and must
     * close it.
     */
    public static Cursor GetFileCursor()
    {
        ContentResolver cr = m_instance.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");

        String[] projection = null;
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        String[] selectionArgs = null;   // there is no ? in selection so null here

        String sortOrder = null; // unordered

        Cursor allNonMediaFiles = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        return allNonMediaFiles;
    }

    /**
     * Sums File.length for every path from getRealPathFromURI and returns a byte count as a
     * string; a path that no longer exists adds 0.
     */
    public static String GetMediaSize()
    {
        long allLength = 0;
        List<String> paths = getRealPathFromURI();
        if(paths.size() > 0){
            for(int i = 0; i < paths.size();i++)
            {
                File file = new File(paths.get(i));
                long length = file.length();
                allLength += length;
            }
        }
        return formatSize(allLength);
    }


    /**
     * Collects the DATA path column of every row; getColumnIndexOrThrow throws if the column is
     * absent, and the finally block still closes the cursor.
     */
    public static List<String> getRealPathFromURI() {
        Cursor cursor = null;
        ArrayList<String> paths = new ArrayList<String>();
        try{
            cursor = GetFileCursor();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while(cursor.moveToNext()) {
                paths.add(cursor.getString(column_index));
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return paths ;
    }

    /**
     * Starts the home screen in a new task, which sends this activity to the background without
     * finishing it.
     */
    public static void GoToBackground(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_instance.startActivity(startMain);
    }

    /**
     * Walks /system recursively; subdirectories that cannot be listed count as 0.
     */
    public static long getSystemSizeInternal(){
        File f = new File("/system");
        return getDirSize(f);
    }


    /**
     * Sums the Android folder under primary external storage.
     */
    public static long getSystemSizeExternal(){
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android");
        return getDirSize(f);
    }

    /**
     * CardFree_bytes tests the same removable-volume condition as externalMemoryAvailable, so f is
     * set whenever this branch runs.
     */
    public static long getPictureAndMovieSizeExternal(){
        long systemSize = 0;
        if(externalMemoryAvailable()){
            File f = CardFree_bytes();
            systemSize += getPhotoMovieSize(f);
        }

        return systemSize ;
    }

    /**
     * Scans the data directory and primary external storage for image and video files by name;
     * directories that cannot be listed add nothing.
     */
    public static long getPictureAndMovieSizeInternal(){
        long systemSize = 0;
        File f = Environment.getDataDirectory();
        systemSize += getPhotoMovieSize(f);
        f = Environment.getExternalStorageDirectory();
        systemSize += getPhotoMovieSize(f);
        return systemSize ;
    }



    /**
     * Resets the total, then asks the hidden getPackageSizeInfo for the sizes of each package
     * flagged as on external storage; the observers add code plus data under the class lock as
     * their results arrive. The return value is only the total so far, and onCreate stores it back
     * into the same field, which the observers keep adding to afterwards.
     */
    private static long getAppSizeExternal(){
        appSizeExternal = 0;
        List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packs.size() > 0) for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                try {
                    Method getPackageSizeInfo = m_instance.getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    getPackageSizeInfo.invoke(m_instance.getPackageManager(), p.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
                            synchronized (MainActivity.class) {
                                appSizeExternal += stats.codeSize + stats.dataSize;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return appSizeExternal;
    }

    /**
     * Same scheme as getAppSizeExternal for packages without the external-storage flag, adding
     * into appSizeInternal.
     */
    private static long getAppSizeInternal(){
        appSizeInternal = 0;
        List<PackageInfo> packs = m_instance.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        if (packs.size() > 0) for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0) {
                try {
                    Method getPackageSizeInfo = m_instance.getPackageManager().getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    getPackageSizeInfo.invoke(m_instance.getPackageManager(), p.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
                            synchronized (MainActivity.class) {
                                appSizeInternal += stats.codeSize + stats.dataSize;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return appSizeInternal;
    }

    /**
     * Used bytes on the data partition minus the system, app and photo-and-movie estimates,
     * clamped at 0; 10 GB used minus 3, 4 and 1 GB leaves 2 GB.
     */
    public static long getOtherSizeInternal(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        long size = ((totalBlocks - availableBlocks) * blockSize) -
                getSystemSizeInternal() - appSizeInternal - getPictureAndMovieSizeInternal();
        return size >= 0 ? size : 0;
    }

    /**
     * Used bytes on the removable volume minus app and photo-and-movie sizes; unlike the internal
     * version, the result is not clamped at 0.
     */
    public static long getOtherSizeExternal(){
        long size = 0;
        if(externalMemoryAvailable()){
            StatFs stat = new StatFs(sdCardFree_bytes());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long totalBlocks = stat.getBlockCount();
            size += (totalBlocks - availableBlocks) * blockSize;

            size = size - appSizeExternal - getPictureAndMovieSizeExternal();
        }
        return size;
    }

    /**
     * Matches by substring, not suffix, so a name like a.jpg.txt also counts; only the listed
     * spellings match, so x.Jpg does not.
     */
    public static long getPhotoMovieSize(File dir) {
        long size = 0;
        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file != null && file.isDirectory()) {
                    size += getPhotoMovieSize(file);
                } else if (file != null && file.isFile() &&
                        (file.getName().contains(".jpg") || file.getName().contains(".JPG") ||
                                file.getName().contains(".jpeg") || file.getName().contains(".JPEG") ||
                                file.getName().contains(".png") || file.getName().contains(".PNG") ||
                                file.getName().contains(".gif") || file.getName().contains(".GIF") ||
                                file.getName().contains(".bmp") || file.getName().contains(".BMP") ||
                                file.getName().contains(".3gp") || file.getName().contains(".mp4"))) {

                    size += file.length();
                }
            }
        }
        return  size;
    }


    /**
     * Returns six comma-separated byte counts: system, which is 0 here, then apps, photos and
     * movies, other, free and total. All six are 0 when no removable volume is found.
     */
    public static String GetDataSDCardStorage()
    {
        long blockSize = 0;
        long availableBlocks = 0;
        long totalBlocks = 0;
        String arr = "" + 0 + "," + 0 +
                "," + 0 + "," + 0 + "," + 0 + "," + 0 ;

        if(externalMemoryAvailable()) {
            StatFs stat = new StatFs(sdCardFree_bytes());
            blockSize += stat.getBlockSize();
            availableBlocks += stat.getAvailableBlocks();
            totalBlocks += stat.getBlockCount();
            arr = "" + 0 + "," + appSizeExternal +
                    "," + getPictureAndMovieSizeExternal() + "," + getOtherSizeExternal() +
                    "," + availableBlocks * blockSize + "," +totalBlocks * blockSize;
        }
        return arr;
    }



    /**
     * Same volume search as sdCardFree_bytes but returns a File. From API 23 it is null when no
     * volume is removable; below that it is the primary external storage directory.
     */
    public static File CardFree_bytes() {
        File ret = null;
        String externalSdCardPath ;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File[] listFile;
            listFile = m_instance.getExternalCacheDirs();
            for (File file : listFile) {
                if (Environment.isExternalStorageRemovable(file)){
                    externalSdCardPath = file.getPath().split("/Android")[0];
                    ret = new File(externalSdCardPath);
                }
            }
        } else {
            ret = Environment.getExternalStorageDirectory().getAbsoluteFile();
        }
        return ret;
    }

    @NonNull
    public static String getSdCardPath() {
        String sdCardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            sdCardDirectory = new File(sdCardDirectory).getCanonicalPath();
            Log.d("Find card sd", sdCardDirectory);
        } catch (IOException ioe) {
            Log.e(TAG, "Could not get SD directory", ioe);
        }
        return sdCardDirectory;
    }


    /**
     * Six comma-separated byte counts for the data partition, in the order system, apps, photos
     * and movies, other, free and total. The /system walk and the media scans run again on every
     * call.
     */
    public static String GetDataDeviceStorage()
    {
        long blockSize = 0;
        long totalBlocks = 0;
        long availableBlocks = 0;
        String arr = "" + 0 + "," + 0 +
                "," + 0 + "," + 0 + "," + 0 + "," + 0 ;

        File path = Environment.getDataDirectory().getAbsoluteFile();
        if(path.exists()) {
            StatFs stat = new StatFs(path.getPath());
            blockSize += stat.getBlockSize();
            totalBlocks += stat.getBlockCount();
            availableBlocks += stat.getAvailableBlocks();

            arr = "" + getSystemSizeInternal() + "," + appSizeInternal +
                    "," + getPictureAndMovieSizeInternal() + "," + getOtherSizeInternal() +
                    "," + availableBlocks * blockSize + "," +totalBlocks * blockSize;

            Log.d("GetDataDeviceStorage", "arr: " + arr);
        }
        return arr;
    }
    /**
     * An empty string gives null, a string without commas gives one element, and anything else is
     * split on commas, so "a,b" gives two. String.split drops trailing empty strings, so "a,b,"
     * also gives two. A null argument throws on contains.
     */
    public static String[] ConvertToStringArray(String listApp)
    {
        String[] list;
        if(!"".equals(listApp)){
            if(listApp.contains(","))
                list = listApp.split(",");
            else
                list = new String[] {listApp};
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Replaces any earlier watcher. On each battery broadcast whose percent differs from
     * batteryLevel, it stores the percent text and reposts notification id with that text; at
     * exactly batteryLevel nothing happens.
     */
    public static void BatteryEmergency(final int batteryLevel, final int id, final long delayMs, final String title, final String ticker, final int sound, final int vibrate, final int lights, final String largeIconResource, final String smallIconResource, final int bgColor, final int executeMode, final String unityClass)
    {
        TurnoffBatteryEmergency();
        isTurnOnBatteryEmergency = true;
        batteryLevelEmergencyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                int batteryLevelCurrent = -1;
                if (level >= 0 && scale > 0) {
                    batteryLevelCurrent = (level * 100) / scale;
                }

                // The two comparisons together mean "not equal": with batteryLevel 20, a reading
                // of 50 reposts and a reading of 20 does not.
                if (batteryLevelCurrent < batteryLevel || batteryLevelCurrent > batteryLevel) {
                    mSharedPref.edit().putString("MessageNotification",String.valueOf(batteryLevelCurrent)+"%").commit();
                    UnityNotificationManager.CancelNotification(id);
                    UnityNotificationManager.SetNotification(id,delayMs,title,String.valueOf(batteryLevelCurrent)+"%",ticker,sound,vibrate,lights,largeIconResource,smallIconResource,bgColor,executeMode,unityClass);
                }
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        m_instance.registerReceiver(batteryLevelEmergencyReceiver, batteryLevelFilter);
    }

    /**
     * Clears the flag and unregisters the watcher if one is registered, so it can also run when
     * none is.
     */
    public static void TurnoffBatteryEmergency() {
        isTurnOnBatteryEmergency = false;
        if (batteryLevelEmergencyReceiver != null) {
            m_instance.unregisterReceiver(batteryLevelEmergencyReceiver);
            batteryLevelEmergencyReceiver = null;
        }
    }

    /**
     * Replaces any earlier watcher and posts one notification when the percent reaches exactly
     * 100, using the fixed title and text below.
     */
    public static void FullPowerAlert(final int batteryLevel, final int id, final long delayMs, final String title, final String ticker, final int sound, final int vibrate, final int lights, final String largeIconResource, final String smallIconResource, final int bgColor, final int executeMode, final String unityClass)
    {
        FullPowerAlertCancel();
        batteryFullPowerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                int batteryLevelCurrent = -1;
                if (level >= 0 && scale > 0) {
                    batteryLevelCurrent = (level * 100) / scale;
                }

	            if (batteryLevelCurrent == 100) {
                    mSharedPref.edit().putString("MessageNotification","端末本体から充電器を外してください。").commit();
                    UnityNotificationManager.SetNotification(id,delayMs,"完全に充電されました（100%）","端末本体から充電器を外してください。",ticker,sound,vibrate,lights,largeIconResource,smallIconResource,bgColor,executeMode,unityClass);
                    // Unregisters from inside onReceive so the alert fires once; a new
                    // FullPowerAlert call is needed to arm it again.
                    m_instance.unregisterReceiver(batteryFullPowerReceiver);
                    batteryFullPowerReceiver = null;
                }

            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        m_instance.registerReceiver(batteryFullPowerReceiver, batteryLevelFilter);
    }

    /**
     * Unregisters the full-charge watcher if one is still registered, so it can also run after the
     * alert has fired.
     */
    public static void FullPowerAlertCancel() {
        if (batteryFullPowerReceiver != null) {
            m_instance.unregisterReceiver(batteryFullPowerReceiver);
            batteryFullPowerReceiver = null;
        }
    }

    /**
     * Replaces any earlier watcher and posts one notification when the percent is 30 or below,
     * then unregisters. Because the broadcast is sticky, it fires at registration if the battery
     * is already that low.
     */
    public static void LowPowerAlert(final int batteryLevel, final int id, final long delayMs, final String title, final String ticker, final int sound, final int vibrate, final int lights, final String largeIconResource, final String smallIconResource, final int bgColor, final int executeMode, final String unityClass)
    {
        LowPowerAlertCancel();
        batteryLowPowerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                int batteryLevelCurrent = -1;
                if (level >= 0 && scale > 0) {
                    batteryLevelCurrent = (level * 100) / scale;
                }

                // A missing level or scale leaves -1, which also passes this test and fires the
                // alert.
                if (batteryLevelCurrent <= 30) {
                    mSharedPref.edit().putString("MessageNotification","残りのバッテリーが少なくなっています。").commit();
                    UnityNotificationManager.SetNotification(id,delayMs,"充電してください。","残りのバッテリーが少なくなっています。",ticker,sound,vibrate,lights,largeIconResource,smallIconResource,bgColor,executeMode,unityClass);
                    m_instance.unregisterReceiver(batteryLowPowerReceiver);
                    batteryLowPowerReceiver = null;
                }

            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        m_instance.registerReceiver(batteryLowPowerReceiver, batteryLevelFilter);
    }

    /**
     * Unregisters the low-battery watcher if one is still registered, so it can also run after the
     * alert has fired.
     */
    public static void LowPowerAlertCancel() {
        if (batteryLowPowerReceiver != null) {
            m_instance.unregisterReceiver(batteryLowPowerReceiver);
            batteryLowPowerReceiver = null;
        }
    }

}
