package com.evvolia.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.evvolia.brick.R;

/** Device checks for the game's Java side. BrickActivity hands it the activity in onCreate. */
public class JniMethods {
	private static Activity activity = null;

	public static void setActivity(Activity a) {
		activity = a;
	}

	/** Whether the device has a connected network. */
	public static boolean checkNetSilent() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** As checkNetSilent, and tells the player when the device is offline. */
	public static boolean checkNet() {
		if (checkNetSilent()) {
			return true;
		}
		Toast.makeText(activity, R.string.network_offline, Toast.LENGTH_LONG).show();
		return false;
	}
}
