package com.elvetro.offerwall.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Offer wall data kept in the application's preferences.
 * 
 */
public class DataPreferences {

	private static final String NAME = "offerwall";
	private static final String ACCEPT_AD = "accept_ad_";
	private static final String DATA_VERSION = "data_version";

	/**
	 * Set only by init. Every other method reads it, so calling one before init throws
	 * NullPointerException.
	 */
	private static SharedPreferences preferences;

	/**
	 * Open the preferences.
	 * 
	 * @param context
	 *            Application information
	 */
	public static void init(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Get the user's accepted ads.
	 * 
	 * @param userid
	 *            User id
	 * @return accepted ads json string, or null if none
	 */
	public static String getAcceptAd(String userid) {
		// There is one entry per user, under "accept_ad_" plus the user id, e.g. "accept_ad_u1".
		return preferences.getString(ACCEPT_AD + userid, null);
	}

	public static void setAcceptAd(String userid, String acceptAds) {
		// apply writes to disk in the background, but the next get in this process already sees
		// the new value.
		preferences.edit().putString(ACCEPT_AD + userid, acceptAds).apply();
	}

	/**
	 * Get the stored data version.
	 * 
	 * @return data version, 0 if none
	 */
	public static int getOfferWallDataVersion() {
		// 0 means no version has been stored yet.
		return preferences.getInt(DATA_VERSION, 0);
	}

	public static void setOfferWallDataVersion(int version) {
		preferences.edit().putInt(DATA_VERSION, version).apply();
	}

}
