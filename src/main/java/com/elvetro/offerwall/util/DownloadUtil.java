package com.elvetro.offerwall.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Open the store page of a game.
 * 
 */
public class DownloadUtil {

	/**
	 * Open the store page of the game, with the ad's referrer.
	 * 
	 * @param activity
	 *            Activity instance
	 * @param gamePackage
	 *            Game's package name
	 * @param referrer
	 *            Referrer
	 */
	public static void Download(Activity activity, String gamePackage, String referrer) {
		// Only the referrer is encoded, because it may hold '&' or '='. For example, "a=1&b"
		// becomes "a%3D1%26b". The package name goes in unencoded.
		Uri uri = Uri.parse("market://details?id=" + gamePackage + "&referrer="
				+ Uri.encode(referrer));
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

}
