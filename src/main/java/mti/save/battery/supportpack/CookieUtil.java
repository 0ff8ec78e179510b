/*
 * Flushes or wipes the web view's cookie store, with a branch for each side of Lollipop. Newer
 * versions use CookieManager alone; older ones need a CookieSyncManager created with a Context.
 */
package mti.save.battery.supportpack;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtil {

    /**
     * Writes the web view's cookies to storage now.
     */
    public static void flushCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    /**
     * Removes every cookie the web view holds, then writes that to storage.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            // On these older versions the sync manager must exist before CookieManager is used.
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
        }
        flushCookies(context);
    }
}
