/*
 * Three static checks, each built on the one before: storage mount state, network state, and both
 * together for downloads.
 */
package com.mivorio.dev663676.app705449;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks that take no Context, as AudioCacheService and the screens call them.
 * isConnected() asks the ConnectivityManager of the running application, which it finds through
 * ActivityThread.currentApplication() (not part of the SDK, hence the reflection). When no
 * application can be found, the device counts as connected, so the download is simply tried.
 * Cached files live on external storage (AudioCacheMap.getFolder()), so storage is ready when it
 * is mounted, and a download is allowed when storage is ready and the device is connected.
 */
public final class ConnectivityUtil {

	private ConnectivityUtil() {
	}

	public static boolean isConnected() {
		Context context = getApplication();
		if (context == null) {
			return true;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isDownloadAllowed() {
		// Storage is checked first, so the network is not queried when storage is not mounted.
		return isStorageReady() && isConnected();
	}

	private static Context getApplication() {
		try {
			// invoke gets a null receiver because currentApplication is static. Any failure in
			// lookup, call or cast yields null.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
