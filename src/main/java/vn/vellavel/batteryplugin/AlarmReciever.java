/*
 * On each received broadcast, calls the static MainActivity.RefreshMemory and ignores the given
 * context and intent.
 */
package vn.vellavel.batteryplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity.RefreshMemory();
	}
}
