/*
 * On API 23 and later, checks whether the app may change system settings and, if it may not, shows
 * a dialog asking to let the app reach the battery, whose Ok button opens the system screen where
 * the user grants that to this package. Older versions skip the check and show nothing.
 */
package androidplugin.com.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

public class Permission
{
	public static void checkSystemWritePermission(final Activity context)
	{
		Log.d("Permission", "start");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(context))
			{	
				Log.d("Permission", "open");
				// Building and showing the dialog is posted to the activity's UI thread;
				// runOnUiThread runs it at once if the caller is already there.
				context.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, GetTheme()));
						alertDialogBuilder.setMessage("このアプリがバッテリにアクセスできるようにします");
						alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI makes the settings screen open on this app's
								// entry rather than the full list.
								intent.setData(Uri.parse("package:" + context.getPackageName()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
								Log.d("Permission", "done");
							}
						});
						alertDialogBuilder.show();
					}
				});
			} 
			else
				Log.d("Permission", "dont");
		}
	}
	
	@SuppressLint("InlinedApi")
	private static int GetTheme()
	{
		int theme;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			theme = android.R.style.Theme_Material_Light_Dialog;
		else
			theme = android.R.style.Theme_Holo_Dialog;
		return theme;
	}
}
