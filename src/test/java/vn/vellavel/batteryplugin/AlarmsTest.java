/*
 * Tests MainActivity's battery notifications end to end on Robolectric. An alert is registered
 * with a threshold, a battery broadcast crosses it, and the scheduled alarm is fired by hand. The
 * resulting notification, id 7, is then read back. Each alert is registered twice but cancelled
 * once, and then no alarm may be scheduled at the same level, so a repeat registration must leave
 * nothing behind.
 */
package vn.vellavel.batteryplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** The shown notification with id 7, or null. */
    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
    }

    /** Lets the delay pass: fires the next alarm, then returns notification id 7. */
    private Notification fireAndGet() {
        // The first idle runs scheduling still queued. Firing sends the alarm's broadcast, and the
        // second idle delivers it so the notification gets posted.
        ShadowLooper.idleMainLooper();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        return shown();
    }

    private void level(int level) {
        // Sticky, so a receiver registered later still gets this level; idling delivers it to
        // receivers already registered.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
    }

    /** After a cancel, no receiver is left to schedule a notification at this level. */
    private void quietAt(int level) {
        level(level);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private static String text(Notification n) {
        // Title and body joined by a bar, so one assert compares both.
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void lowPowerAlertNotifiesAfterDelayAndCancelIsQuietAfterwards() {
        StartTest.start(50);
        MainActivity.LowPowerAlert(30, 7, 60000, "t", "tick", 1, 1, 1, "", "notify_icon_small", 0xff2196f3, 1, MainActivity.class.getName());
        MainActivity.LowPowerAlert(30, 7, 60000, "t", "tick", 1, 1, 1, "", "notify_icon_small", 0xff2196f3, 1, MainActivity.class.getName());
        // 20 is under the threshold 30, so an alarm is set, but with a 60000 ms delay nothing
        // shows until it fires.
        level(20);
        assertNull(shown());
        Notification n = fireAndGet();
        // The shown title and text are fixed ones, not the t passed in; the bgColor argument
        // reaches Notification.color.
        assertEquals("充電してください。|残りのバッテリーが少なくなっています。", text(n));
        assertEquals(0xff2196f3, n.color);
        MainActivity.LowPowerAlertCancel();
        quietAt(20);
    }

    @Test
    public void fullPowerAlertAtHundred() {
        StartTest.start(90);
        // Threshold 100 and delay 0; the level has to reach 100.
        MainActivity.FullPowerAlert(100, 7, 0, "t", "tick", 0, 0, 0, "", "notify_icon_small", 0, 0, MainActivity.class.getName());
        MainActivity.FullPowerAlert(100, 7, 0, "t", "tick", 0, 0, 0, "", "notify_icon_small", 0, 0, MainActivity.class.getName());
        level(100);
        assertEquals("完全に充電されました（100%）|端末本体から充電器を外してください。", text(fireAndGet()));
        MainActivity.FullPowerAlertCancel();
        quietAt(100);
    }

    @Test
    public void batteryEmergencyFollowsLevelAndCancelRemovesIt() {
        StartTest.start(20);
        MainActivity.BatteryEmergency(50, 7, 0, "Battery", "tick", 0, 0, 0, "", "notify_icon_small", 0, 2, MainActivity.class.getName());
        MainActivity.BatteryEmergency(50, 7, 0, "Battery", "tick", 0, 0, 0, "", "notify_icon_small", 0, 2, MainActivity.class.getName());
        // No broadcast is sent first. The level from start, 20, already lies under 50 and is what
        // the text shows, with the passed Battery as title.
        assertEquals("Battery|20%", text(fireAndGet()));
        level(15);
        // A new level gives a new notification under the same id with the new percentage.
        assertEquals("Battery|15%", text(fireAndGet()));
        MainActivity.TurnoffBatteryEmergency();
        // TurnoffBatteryEmergency and CancelNotification together leave nothing shown and no alarm
        // set at a lower level.
        UnityNotificationManager.CancelNotification(7);
        assertNull(shown());
        quietAt(10);
    }

    @Test
    public void autoRefreshSetsAnAlarmForEachDayReachingAlarmReciever() {
        StartTest.start(50);
        // Days use Calendar's DAY_OF_WEEK numbering, where Sunday is 1, so 2, 4 and 6 are Monday,
        // Wednesday and Friday.
        MainActivity.AutoRefresh(new int[]{2, 4, 6}, 5, 0);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        int days = 0;
        for (ScheduledAlarm alarm : scheduled) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // With 5 and 0 passed in, each alarm lands at 03:00 in the default time zone.
            assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // One bit per weekday: three alarms giving bits 2, 4 and 6, 4 + 16 + 64 = 84, cover
            // each requested day exactly once.
            days |= 1 << at.get(Calendar.DAY_OF_WEEK);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The receiver must be declared so the platform can deliver the alarm to it.
            assertFalse(app.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty());
            assertEquals(AlarmReciever.class.getName(), intent.getComponent().getClassName());
        }
        assertEquals((1 << 2) | (1 << 4) | (1 << 6), days);
    }

    @Test
    public void goToBackgroundStartsHome() {
        StartTest.start(50);
        MainActivity.GoToBackground();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertEquals(true, home.hasCategory(Intent.CATEGORY_HOME));
    }
}
