/*
 * Drives the membership page from the game's side. openAuthPage calls ShowWebview, which starts
 * AuthWebViewActivity, and the test builds that activity from the captured intent. URLs and load
 * errors then go straight to the WebViewClient on its web view. Results are read from the callback
 * messages in got, the cookie store and the saved activation time.
 */
package mti.save.battery.supportpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import vn.vellavel.batteryplugin.StartTest;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    private static final String SITE = "https://portal.example";
    /**
     * Every message the Callback receives, in arrival order, so tests can check both the messages
     * and their sequence.
     */
    private final List<String> got = new ArrayList<>();
    private final Activity game = StartTest.start(50);

    private AuthWebViewActivity openAuthPage() {
        SplashActivity.Instance().ShowWebview(game, got::add);
        // Gets a null intent unless ShowWebview started an activity from game.
        return Robolectric.buildActivity(AuthWebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static WebViewClient client(AuthWebViewActivity auth) {
        return shadowOf((WebView) auth.findViewById(R.id.webview)).getWebViewClient();
    }

    /** A failed load of the page itself, or of an image on it. */
    private static WebResourceRequest request(final boolean mainFrame) {
        // Only getUrl and isForMainFrame carry meaning here; the other answers are fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(mainFrame ? SITE : SITE + "/logo.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
    }

    @Test
    public void activeOkReportsSuccessAndSavesTime() {
        AuthWebViewActivity auth = openAuthPage();
        WebView webView = auth.findViewById(R.id.webview);
        // The page opens at a fixed path under SITE, with a progress bar on screen.
        assertEquals(SITE + "/MemoryCleaner/NewActive", shadowOf(webView).getLastLoadedUrl());
        assertTrue(auth.findViewById(R.id.webview_loading_progressbar) != null);

        // True means the client handled the URL and the web view loads nothing. The ActiveOk link
        // reports success, stores a nonzero activation time and closes the page.
        assertTrue(client(auth).shouldOverrideUrlLoading(webView, SITE + "/ActiveOk"));
        assertEquals(Arrays.asList("success"), got);
        assertTrue(DefaultSharedPreferencesUtil.LastActivedAt(auth) > 0);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void notMemberClearsCookiesAndDialogOpensSite() {
        // Seeded so the test can see NotMember clear both the cookie and the saved time, which
        // goes back to 0.
        CookieManager.getInstance().setCookie(SITE, "member=1");
        DefaultSharedPreferencesUtil.SaveLastActivedAt(game, 5L);
        AuthWebViewActivity auth = openAuthPage();

        assertTrue(client(auth).shouldOverrideUrlLoading(auth.findViewById(R.id.webview), SITE + "/NotMember"));
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals(0, DefaultSharedPreferencesUtil.LastActivedAt(auth));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens SITE itself outside the web view.
        assertEquals(SITE, shadowOf(auth).getNextStartedActivity().getDataString());
        // Order matters: fail arrives before exit, and the page then closes.
        assertEquals(Arrays.asList("fail", "exit"), got);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void otherLinksErrorsAndBack() {
        AuthWebViewActivity auth = openAuthPage();
        WebView webView = auth.findViewById(R.id.webview);
        WebViewClient client = client(auth);

        // A link with a custom scheme is handed to another app through a started activity, and the
        // web view doesn't load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "auonemkt://open"));
        assertEquals("auonemkt://open", shadowOf(auth).getNextStartedActivity().getDataString());
        // From here startActivity fails when nothing can handle the intent. The next link still
        // returns true without an exception reaching the test.
        shadowOf(auth.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "ast-servicestart://open"));
        // An ordinary link on the site returns false, so the web view loads it itself.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, SITE + "/Other"));

        client.onReceivedError(webView, request(false), error());
        // A failed image leaves the page as it is.
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        client.onReceivedError(webView, request(true), error());
        // A failed main-frame load replaces the page with a fixed error text through
        // loadDataWithBaseURL.
        assertEquals("接続エラー", shadowOf(webView).getLastLoadDataWithBaseURL().data);

        auth.onBackPressed();
        // Backing out reports only exit, with no success or fail.
        assertEquals(Arrays.asList("exit"), got);
    }

    @Test
    public void logoutClearsCookiesAndTime() {
        CookieManager.getInstance().setCookie(SITE, "member=1");
        DefaultSharedPreferencesUtil.SaveLastActivedAt(game, 5L);
        // Logout works without opening the page: it clears the cookie and the stored time and
        // reports logout.
        SplashActivity.Instance().Logout(game, got::add);
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals(0, DefaultSharedPreferencesUtil.LastActivedAt(game));
        assertEquals(Arrays.asList("logout"), got);
    }

    @Test
    public void checkDayReopensAuthPageOnlyOnANewTokyoDay() {
        // With the current time stored, CheckDay does nothing: no message and no page.
        DefaultSharedPreferencesUtil.SaveLastActivedAt(game, TimeUtil.now());
        SplashActivity.Instance().CheckDay(game, got::add);
        assertTrue(got.isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());

        // 24 * 3600 * 1000 = 86,400,000 ms, a full day back, so the stored time falls on an
        // earlier day.
        DefaultSharedPreferencesUtil.SaveLastActivedAt(game, TimeUtil.now() - 24 * 3600 * 1000L);
        SplashActivity.Instance().CheckDay(game, got::add);
        assertEquals(Arrays.asList("day"), got);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The flags equal exactly FLAG_ACTIVITY_CLEAR_TOP, nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }
}
