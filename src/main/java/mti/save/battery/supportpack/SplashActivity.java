/*
 * Entry points for the host app. Each method first stores the given callback in the static
 * mCallback, which AuthWebViewActivity also reads for its results, then either opens the web
 * check, logs out, or reopens the check when the last activation fell on an earlier calendar day
 * in Tokyo time. Instance() lazily creates one shared object.
 */
package mti.save.battery.supportpack;

import android.app.Activity;
import android.content.Intent;

import java.util.Calendar;

public class SplashActivity
{
    public static Callback mCallback;
    private static SplashActivity _instance = null;

    public static SplashActivity Instance()
    {
        if (_instance == null)
        {
            _instance = new SplashActivity();
        }

        return _instance;

    }

    public void ShowWebview(final Activity currentActivity, Callback callback) {
        mCallback =callback;

        Intent intent = new Intent(currentActivity, AuthWebViewActivity.class);
        currentActivity.startActivity(intent);
    }

    public void Logout(final Activity currentActivity, Callback callback) {
        mCallback =callback;

        CookieUtil.clearCookies(currentActivity);
        DefaultSharedPreferencesUtil.SaveLastActivedAt(currentActivity, 0l);
        // Logout reports its result at once; no page is shown.
        mCallback.onSuccess("logout");
    }

    public void CheckDay(final Activity currentActivity, Callback callback) {
        mCallback =callback;

        // Year and day-of-year are compared in Tokyo time: an activation at 23:50 and a check at
        // 00:10 the next day differ, so the page opens again; a stored 0 falls in 1970 and so
        // always differs.
        Calendar calLastActive = TimeUtil.jstCalendar(DefaultSharedPreferencesUtil.LastActivedAt(currentActivity));
        Calendar calNow = TimeUtil.jstCalendar(TimeUtil.now());
        if (calLastActive.get(Calendar.YEAR) != calNow.get(Calendar.YEAR)
                || calLastActive.get(Calendar.DAY_OF_YEAR) != calNow.get(Calendar.DAY_OF_YEAR)) {
            callback.onSuccess("day");

            // AuthWebViewActivity を再度起動
            Intent intent = new Intent(currentActivity, AuthWebViewActivity.class);
            // CLEAR_TOP closes activities above an existing AuthWebViewActivity instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(intent);
        }
    }
}
