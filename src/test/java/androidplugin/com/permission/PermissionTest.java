/*
 * Checks Permission.checkSystemWritePermission against the write-settings app-op. With access
 * denied, it shows a dialog whose positive button opens the write-settings screen. With access
 * granted, it shows no dialog. Each case sets the mode, calls the check, then runs the main looper
 * so any dialog appears.
 */
package androidplugin.com.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import vn.vellavel.batteryplugin.MainActivity;
import vn.vellavel.batteryplugin.StartTest;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started game.
     */
    private final MainActivity game = StartTest.start(50);

    /** The user's write-settings switch for this app. */
    private void writeSettingsAccess(int mode) {
        shadowOf(game.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), game.getPackageName(), mode);
    }

    @Test
    public void withoutAccessOkOpensThisAppsWriteSettings() {
        writeSettingsAccess(AppOpsManager.MODE_ERRORED);
        Permission.checkSystemWritePermission(game);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The screen is opened for this app only, named by a package URI.
        assertEquals("package:" + game.getPackageName(), intent.getDataString());
    }

    @Test
    public void withAccessShowsNothing() {
        writeSettingsAccess(AppOpsManager.MODE_ALLOWED);
        Permission.checkSystemWritePermission(game);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
