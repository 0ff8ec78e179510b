/*
 * Robolectric tests of MainActivity's storage figures. Sizes come from ShadowStatFs stats
 * registered per path, and with the shadow's 4096-byte blocks the expected values follow: for
 * example, 1000 total blocks with 300 available give 4000 KB total and 700 × 4096 / 1024 = 2800 KB
 * used. A removable card is imitated by marking the activity's external cache folder as removable
 * and giving it stats. Installed packages come with PackageStats, whose code size plus the fixed
 * data size of 24 forms the apps figure in the breakdowns. The media test reads file paths from a
 * provider that the test registers.
 */
package vn.vellavel.batteryplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;

import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Writes the given number of zero bytes, so the file length equals the given size; the folder
     * is created first if it is missing.
     */
    static File file(File dir, String name, int bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** The removable card that the device mounts, with its StatFs figures. */
    private static File mountCard(MainActivity game) {
        File card = game.getExternalCacheDir();
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        // 500 total, 200 free and 100 available blocks: 2048000 bytes in total, and 400 blocks
        // used once the available blocks are taken off.
        ShadowStatFs.registerStats(card, 500, 200, 100);
        return card;
    }

    private static void installWithStats(String name, int flags, long codeSize) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        // FLAG_EXTERNAL_STORAGE puts the package on the card's side of the breakdown; each app
        // counts as codeSize plus 24 bytes of data.
        p.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | flags;
        PackageStats stats = new PackageStats(name);
        stats.codeSize = codeSize;
        stats.dataSize = 24;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(p, stats);
    }

    @Test
    public void storageFiguresForDataPartitionAndCard() {
        MainActivity game = StartTest.start(50);
        assertFalse(MainActivity.externalMemoryAvailable());
        // No removable card is mounted yet, so the card is reported unavailable and its total as
        // "0".
        assertEquals("0", MainActivity.TotalExternalMemorySize());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        assertEquals("2800", MainActivity.getUsedInternalMemorySize());
        assertEquals("4000", MainActivity.getTotalInternalMemorySize());

        File card = mountCard(game);
        assertTrue(MainActivity.externalMemoryAvailable());
        // The test expects this call to return the card's path.
        assertEquals(card.getPath(), MainActivity.sdCardFree_bytes());
        assertEquals("2048000", MainActivity.TotalExternalMemorySize());
        assertEquals("2000", MainActivity.getTotalExternalMemorySize());
        assertEquals("1600", MainActivity.getUsedExternalMemorySize());
    }

    @Test
    public void storageBreakdownSumsAppsPicturesAndOther() throws IOException {
        File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data");
        data.mkdirs();
        // Points Environment's private data-folder field at a writable temporary folder, so the
        // stats and files registered here are the ones MainActivity reads.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        ShadowStatFs.registerStats(data, 1000, 400, 300);
        installWithStats("com.in", 0, 1000);
        installWithStats("com.out", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 3000);
        MainActivity game = StartTest.start(50);
        // Lets work posted while the activity started run before any figures are read.
        ShadowLooper.idleMainLooper();
        File card = mountCard(game);
        file(data, "a.jpg", 100);
        file(data, "b.txt", 50);
        file(card, "c.png", 200);

        long used = 700 * 4096L;
        // Used space is total minus available blocks; the apps field is 1000 + 24 = 1024, and the
        // remainder after apps and pictures forms the fourth field.
        assertEquals("0,1024,300," + (used - 1024 - 300) + ",1228800,4096000", MainActivity.GetDataDeviceStorage());
        used = 400 * 4096L;
        // The card: (500 − 100) blocks used, 3000 + 24 for the app on external storage, 100 × 4096
        // available and 500 × 4096 in total.
        assertEquals("0,3024,200," + (used - 3024 - 200) + ",409600,2048000", MainActivity.GetDataSDCardStorage());
    }

    @Test
    public void mediaSizeCountsEveryRow() throws IOException {
        StartTest.start(50);
        RowsProvider media = RowsProvider.register("media", MediaStore.Files.FileColumns.DATA);
        File dir = Environment.getExternalStorageDirectory();
        for (int bytes : new int[]{100, 200, 300}) {
            media.rows.add(new Object[]{file(dir, bytes + ".txt", bytes).getPath()});
        }
        // Each row's path points to a real file, so the expected result is the sum 100 + 200 +
        // 300.
        assertEquals("600", MainActivity.GetMediaSize());
    }
}
