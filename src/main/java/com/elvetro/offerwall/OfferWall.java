package com.elvetro.offerwall;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.elvetro.offerwall.ad.AdList;
import com.elvetro.offerwall.ad.AdManager;
import com.elvetro.offerwall.ad.AdRewardMulti;
import com.elvetro.offerwall.ad.AdVersion;
import com.elvetro.offerwall.util.DownloadUtil;

import java.util.List;

/**
 * Offer wall
 * 
 */
public class OfferWall {
	
	/**
	 * Created once per process; later calls to getInstance return it and ignore their context
	 * argument.
	 */
	private static OfferWall instance;
	private final Context context;

	/**
	 * Get instance of offer wall
	 * 
	 * @param context
	 *            Application information
	 * @return The shared instance, created on first call
	 */
	public static OfferWall getInstance(Context context) {
		if (instance == null) {
			synchronized (OfferWall.class) {
				if (instance == null) {
					instance = new OfferWall(context);
				}
			}
		}
		return instance;
	}
	
	private OfferWall(Context context) {
		this.context = context;
		// Starts the background version check as soon as the wall exists, so hasNewData can report
		// a result on a later call.
		AdVersion.getInstance(this.context).getVersionPre();
	}

	/**
	 * Get Ad data
	 * 
	 * @param userid
	 *            User's id
	 * @return AdData object or null
	 */
	public AdData getAd(String userid) {
		// An empty id is rejected as well as null.
		if (userid == null || userid.length() == 0) {
			throw new IllegalArgumentException(
					"Method getAdList doesn't accept null argument");
		}
		return AdList.getInstance(userid, context).getAd();
	}
	
	/**
	 * Accept an Ad, download it
	 * 
	 * @param userid
	 *            User's id
	 * @param activity
	 * 		      Activity instance
	 * @param ad
	 * 		      AdData
	 */
	public void acceptAd(String userid, Activity activity, AdData ad) {
		// Record the accepted ad
        boolean isSuccess = AdManager.getInstance(userid, activity.getApplicationContext()).acceptAd(ad);
        // When acceptAd returns false, no hint is shown and no download starts. An ad accepted
        // earlier still returns true, so the hint and download happen again.
        if (isSuccess) {
        	Toast.makeText(activity.getApplicationContext(), R.string.offerwall_accept_hint, Toast.LENGTH_SHORT).show();
        		DownloadUtil.Download(activity, ad.getGamePackage(), ad.getReferrer());
        }
	}

	/**
	 * Get reward
	 * 
	 * @param callback
	 *            RewardCallback
	 * @param userids
	 *            Users' ids
	 */
	public void getAdReward(RewardCallback callback, List<String> userids) {
		if (callback == null || userids == null || userids.size() == 0) {
			throw new IllegalArgumentException(
					"Method getAdReward doesn't accept empty argument");
		}
		// Get reward from Ad manager
		AdRewardMulti adReward = AdRewardMulti.getInstance(this.context, userids);
		// Returns at once. The callback runs on a background thread, and only when at least one
		// reward came back.
		adReward.getRewardPre(callback);
	}

	/**
	 * whether has new data
	 * @return true or false
	 */
	public boolean hasNewData() {
		// Reading the flag clears it, so only the first call after a newer version returns true.
		return AdVersion.getInstance(this.context).hasNewData();
	}
	
}
