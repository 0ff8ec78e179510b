/*
 * Tests MainActivity's static app tools against Robolectric fakes of the package manager, storage,
 * app-ops, activity manager and content providers. Most list methods return one string of records,
 * with fields joined by SEP and each record ended by a fixed marker. The first field is the app's
 * position in getInstalledPackages(GET_META_DATA), which indexOf recomputes, so the asserts follow
 * the package manager's own order. Actions on apps take a comma-separated list of package names
 * and open one system screen per package, which startedData collects.
 */
package vn.vellavel.batteryplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Field separator inside each record of the returned list strings.
     */
    private static final String SEP = "thanhrk2593";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity game = StartTest.start(50);

    /**
     * A bare package: name, flags and a source path, enough for the list methods. The PackageInfo
     * is returned so callers can set more, such as publicSourceDir.
     */
    static PackageInfo install(String name, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.flags = flags;
        p.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        return p;
    }

    private int indexOf(String name) {
        List<PackageInfo> packs = app.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        // Returns -1 when the package is not installed.
        for (int i = 0; i < packs.size(); i++) if (packs.get(i).packageName.equals(name)) return i;
        return -1;
    }

    private List<String> startedData(String action, int count) {
        List<String> data = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(action, intent.getAction());
            data.add(intent.getDataString());
        }
        // Sorted so the assert doesn't depend on the order the screens were opened in.
        Collections.sort(data);
        return data;
    }

    @Test
    public void timeLeft() {
        // A name the method doesn't know still returns 0.5; the values here hold for the game from
        // start(50).
        assertEquals(1500, MainActivity.GetAppUsingTime("Music"), 1e-3);
        assertEquals(0.5, MainActivity.GetAppUsingTime("Unknown"), 1e-6);
        assertEquals(300, MainActivity.GetRemainingTime(), 1e-3);
    }

    @Test
    public void installedAppsLeaveSystemAppsOutAndGiveIcons() {
        install("com.game", 0);
        install("com.sys", ApplicationInfo.FLAG_SYSTEM);
        // The FLAG_SYSTEM app is left out of the list.
        String list = MainActivity.GetInstalledApps();
        assertTrue(list.contains(indexOf("com.game") + SEP + "com.game" + SEP + "com.game" + "thanhnv2593"));
        assertFalse(list.contains("com.sys"));
        byte[] png = MainActivity.GetIconInstalledApps(indexOf("com.game"));
        // The icon comes back as PNG bytes, checked by the four-byte PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        // The kill list keeps only names that pass the same filter, so com.sys is dropped even
        // though it was named.
        MainActivity.SetListKillApp("com.game,com.sys");
        assertEquals(indexOf("com.game") + SEP + "com.game" + SEP + "com.game" + "thanhnv2593", MainActivity.GetListKillInstalledApp());
    }

    @Test
    public void deleteCacheEmptiesOwnCache() throws Exception {
        File nested = StorageTest.file(new File(game.getCacheDir(), "sub"), "a.tmp", 10);
        MainActivity.deleteCache(game);
        // Deleting the cache removes nested folders too; deleteDir on a path that no longer exists
        // returns false.
        assertFalse(nested.exists());
        assertFalse(MainActivity.deleteDir(nested));
    }

    @Test
    public void cacheListReadsStorageStatsAndCleanCacheOpensDetails() {
        install("com.game", 0);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("internal", new File("/data"), "Internal", Process.myUserHandle(), "mounted").setFsUuid("1234-ABCD").build());
        StorageStats stats = new StorageStats();
        // 5 << 29 bytes = 5 × 536,870,912 = 2,684,354,560, which shows as 2.5 GB, so sizes step by
        // 1024.
        stats.cacheBytes = 5L << 29;
        shadowOf(game.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, "com.game", Process.myUserHandle(), stats);
        assertTrue(MainActivity.GetListCacheApp().contains(indexOf("com.game") + SEP + "com.game" + SEP + "com.game" + SEP + "2.5 GB" + "thanhnv2593"));

        MainActivity.CleanCache("com.a,com.b");
        // One app-details screen per comma-separated name, each named by a package URI.
        assertEquals(Arrays.asList("package:com.a", "package:com.b"), startedData(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 2));
    }

    @Test
    public void usageAccessDialogAndResult() {
        List<String> got = new ArrayList<>();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With usage access not allowed, the check shows a dialog.
        shadowOf(appOps).setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity.instance().CheckAgreeUsageSetting(game, got::add);
        // The negative button is the one that opens usage-access settings, for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        shadowOf(game).receiveResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0, null);
        shadowOf(appOps).setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Settings returns twice, first still without access and then with it. Together with the
        // second check, the callback gets no, load and yes in that order.
        shadowOf(game).receiveResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0, null);
        MainActivity.instance().CheckAgreeUsageSetting(game, got::add);
        assertEquals(Arrays.asList("no", "load", "yes"), got);
    }

    @Test
    public void usageAccessCancelFinishes() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity.instance().CheckAgreeUsageSetting(game, message -> { });
        // The positive button finishes the game instead of opening settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(game.isFinishing());
    }

    @Test
    public void historyCountsAndCleansCallLogWithPermission() {
        install("com.android.browser", 0);
        install("com.android.phone", ApplicationInfo.FLAG_SYSTEM);
        // Fake providers: call_log rows count for the phone app and browser rows for the browser
        // app, while the chrome provider starts empty.
        RowsProvider calls = RowsProvider.register("call_log", "_id");
        calls.rows.add(new Object[]{1});
        calls.rows.add(new Object[]{2});
        RowsProvider.register("browser", "_id").rows.add(new Object[]{1});
        RowsProvider chrome = RowsProvider.register("com.android.chrome.browser", "_id", "visits");
        String list = MainActivity.GetListHistoryApp();
        assertTrue(list.contains("com.android.browser" + SEP + "1" + "thanhnv2593"));
        // The phone app is listed even though it carries FLAG_SYSTEM, with the call-log row count,
        // 2.
        assertTrue(list.contains("com.android.phone" + SEP + "2" + "thanhnv2593"));

        // canClearHistory stays false while the chrome provider is empty and turns true once it
        // has a row.
        assertFalse(MainActivity.canClearHistory(app.getContentResolver()));
        chrome.rows.add(new Object[]{1, 3});
        assertTrue(MainActivity.canClearHistory(app.getContentResolver()));

        MainActivity.CleanHistory("com.android.browser,com.android.phone");
        // Without WRITE_CALL_LOG the call rows stay; once it is granted they are deleted, while
        // the chrome row is left in place.
        assertEquals(2, calls.rows.size());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        MainActivity.CleanHistory("com.android.browser,com.android.phone");
        assertEquals(0, calls.rows.size());
        assertEquals(1, chrome.rows.size());
    }

    /** Installs an app whose own APK, built with aapt as the build does, sets installLocation. */
    private void installWithLocation(String name, String location) throws Exception {
        File dir = new File(game.getCacheDir(), name);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + name
                + "\"" + location + "/>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "base.apk");
        // Needs aapt on the PATH and the framework resources at that path; a nonzero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        // Points publicSourceDir at the built APK, so its manifest is the one this app's entry
        // refers to.
        install(name, 0).applicationInfo.publicSourceDir = apk.getPath();
    }

    @Test
    public void movableAppsReadTheirOwnManifest() throws Exception {
        installWithLocation("com.auto", " android:installLocation=\"auto\"");
        installWithLocation("com.external", " android:installLocation=\"preferExternal\"");
        installWithLocation("com.internal", " android:installLocation=\"internalOnly\"");
        installWithLocation("com.none", "");
        // Only auto and preferExternal are listed, in installed order; internalOnly or a missing
        // attribute leaves an app out.
        assertEquals(indexOf("com.auto") + SEP + "com.auto" + SEP + "com.auto" + "thanhnv2593"
                + indexOf("com.external") + SEP + "com.external" + SEP + "com.external" + "thanhnv2593", MainActivity.GetListMovingApp());
    }

    @Test
    public void uninstallAndMoveOpenTheirScreens() {
        MainActivity.UninstallApps("com.a,com.b");
        // Uninstall opens one ACTION_DELETE screen per package.
        assertEquals(Arrays.asList("package:com.a", "package:com.b"), startedData(Intent.ACTION_DELETE, 2));
        MainActivity.MoveAppToSDCard("com.c");
        // Moving opens the app-details screen rather than moving the app directly.
        assertEquals(Arrays.asList("package:com.c"), startedData(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 1));
    }

    @Test
    public void runningAppsListOthersAndClose() {
        install("com.game", 0);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // One task for another app and one for this app; this app is left out of the running list.
        for (String name : new String[]{"com.game", app.getPackageName()}) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(name, name + ".Main");
            task.numRunning = 1;
            tasks.add(task);
        }
        shadowOf(am).setTasks(tasks);
        assertEquals(indexOf("com.game") + SEP + "com.game" + SEP + "com.game" + "thanhnv2593", MainActivity.GetListRunningApp());
        MainActivity.CloseListRunningApp("com.game");
        // Closing hands the package to killBackgroundProcesses, which the shadow records.
        assertEquals("com.game", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void memoryInKilobytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4 << 30 bytes is 4 GiB, or 4,194,304 KiB. 3 << 29 is 1.5 GiB free, so used is 2.5 GiB,
        // or 2,621,440 KiB.
        info.totalMem = 4L << 30;
        info.availMem = 3L << 29;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals("2621440", MainActivity.GetUsingMemory());
        assertEquals("4194304", MainActivity.GetTotalMemory());
    }
}
