package vn.vellavel.batteryplugin;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    static File file(File dir, String name, int bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void mediaSizeCountsEveryRow() throws IOException {
        StartTest.start(50);
        RowsProvider media = RowsProvider.register("media", MediaStore.Files.FileColumns.DATA);
        File dir = Environment.getExternalStorageDirectory();
        for (int bytes : new int[]{100, 200, 300}) {
            media.rows.add(new Object[]{file(dir, bytes + ".txt", bytes).getPath()});
        }
        assertEquals("600", MainActivity.GetMediaSize());
    }
}
